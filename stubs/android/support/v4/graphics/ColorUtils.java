// Stand-in for the Android support library's ColorUtils: hands on to the framework's Color.
package android.support.v4.graphics;

import android.graphics.Color;

public class ColorUtils {

    /** The colour with its alpha replaced by the given alpha (0..255). */
    public static int setAlphaComponent(int color, int alpha) {
        // Unlike the library, which throws IllegalArgumentException, this stub does not reject an
        // alpha outside 0..255.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
