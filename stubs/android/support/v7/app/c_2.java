// Stand-in for the Android support library's AppCompatActivity: a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class c_2 extends Activity {

    private FragmentManager fragmentManager;

    /** The manager of the activity's fragments. */
    public FragmentManager o() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(getFragmentManager());
        }
        return fragmentManager;
    }
}
