// Stand-in for the Android support library's FragmentManager: hands on to the framework's
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {

    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** The fragment with the given view id (as placed in a layout), or null. */
    public android.app.Fragment c(int id) {
        return manager.findFragmentById(id);
    }
}
