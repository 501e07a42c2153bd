// Stand-in for the Android support library's ContextCompat: hands on to the framework.
package b.b.c.a;

import android.content.Context;

public class a {

    /** Whether the permission is granted: PackageManager.PERMISSION_GRANTED or _DENIED. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
