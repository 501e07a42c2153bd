// Stand-in for the Android support library's DialogFragment: hands on to the framework's
// android.app.DialogFragment.
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

public class f extends android.app.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return e1(savedInstanceState);
    }

    /** Builds the dialog to show; subclasses override it. */
    public Dialog e1(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /** Sets the fragment's arguments. */
    public void V0(Bundle args) {
        setArguments(args);
    }

    /** The fragment's arguments. */
    public final Bundle l() {
        return getArguments();
    }

    /** The activity the fragment is attached to. */
    public final Activity f() {
        return getActivity();
    }

    /** Shows the dialog, adding the fragment under the tag. */
    public void h1(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }
}
