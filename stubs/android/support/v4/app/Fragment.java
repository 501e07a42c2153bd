// Stand-in for the Android support library's Fragment: hands on to the framework's
// android.app.Fragment.
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

public class Fragment extends android.app.Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        U(savedInstanceState);
    }

    /** Called when the fragment is created; subclasses call through to it. */
    public void U(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** The activity the fragment is attached to. */
    public final Activity f() {
        return getActivity();
    }

    /** The string resource, from the attached activity. */
    public final String D(int resId) {
        return getString(resId);
    }

    /** The resources of the attached activity. */
    public final Resources y() {
        return getResources();
    }
}
