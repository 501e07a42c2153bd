package app.common;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An enum with no constants cannot be instantiated, so only the static helpers are usable.
 */
public enum ColorParser {
    ;

    /**
     * Captures the function name and up to four numbers, each optionally signed, decimal or
     * percent. Group 5 holds the fourth number, which is used as alpha.
     */
    private static final Pattern FUNCTIONAL_COLOR_PATTERN =
            Pattern.compile(
                    "(rgba?|hsla?)"
                            + " *\\("
                            + " *([+-]?\\d+(?:\\.\\d+)?%?) *"
                            + "(?:, *([+-]?\\d+(?:\\.\\d+)?%?) *)?"
                            + "(?:, *([+-]?\\d+(?:\\.\\d+)?%?) *)?"
                            + "(?:, *([+-]?\\d+(?:\\.\\d+)?%?) *)?"
                            + "\\)");


    /**
     * Converts HSL (saturation and lightness from 0 to 1) to HSV. For lightness 0.25 and
     * saturation 1: brightness becomes 0.5, saturation 0.5, then the sum is 1.0, giving S=1 and
     * V=0.5.
     */
    static float[] hslToHsv(float hue, float saturation, float lightness) {
        float[] hsv = new float[3];
        hsv[0] = hue;

        float brightness = 2 * lightness;
        saturation *= (brightness <= 1) ? brightness : 2 - brightness;

        brightness += saturation;
        // A zero sum means black, so saturation is set to 0 rather than dividing by zero.
        hsv[1] = (brightness != 0) ? ((2 * saturation) / brightness) : 0;
        hsv[2] = (brightness / 2);

        return hsv;
    }

    /**
     * Returns the CSS validated alpha value scaled to 0-255. If previous is negative, returns it
     * unchanged. If the alpha is missing, returns the maximum (255). If it is malformed, returns -1.
     */
    static int parseAlpha(String alpha, int previous) {
        // A negative value is an earlier error code passed straight through, so the caller needs
        // only one check at the end.
        if (previous < 0) {
            return previous;
        } else if (alpha == null) {
            return 255;
        } else {
            double alphaDouble = -1;
            try {
                alphaDouble = Double.parseDouble(alpha);
                // Alpha must be between 0 and 1 inclusive.
                if (alphaDouble < 0 || alphaDouble > 1) {
                    return -1;
                }
            } catch (NumberFormatException nfe) {
                return -1;
            }

            // For example, "0.5" gives round(127.5) = 128.
            return (int) Math.round(alphaDouble * 255.0);
        }
    }

    static class ColorFactory {
        /**
         * Color calls go through this object so that parseColorWithFactory can be given a
         * different factory.
         */
        static ColorFactory INSTANCE = new ColorFactory();

        int hsvToColor(int alpha, float[] hsv) {
            return Color.HSVToColor(alpha, hsv);
        }

        int toArgb(int alpha, int red, int green, int blue) {
            return Color.argb(alpha, red, green, blue);
        }

        int parseColor(String color) {
            return Color.parseColor(color);
        }
    }

    public static Integer parseColor(String color) {
        return parseColorWithFactory(color, ColorFactory.INSTANCE);
    }

    static Integer parseColorWithFactory(String color, ColorFactory colorFactory) {
        // No accepted form is shorter than 3 characters. The shortest hex form, "#abc", has 4.
        if (color == null || color.length() < 3) {
            return null;
        }

        // Handle hex values
        if (color.startsWith("#")) {
            // Support both 3 and 6 digit hex
            if (color.length() != 4 && color.length() != 7) {
                return null;
            }
            // Also make sure the rest are hex characters
            if (!color.matches("^#[0-9A-Fa-f]*$")) {
                return null;
            }
            // If this is a 3 digit hex, convert it to 6 digit
            if (color.length() == 4) {
                // Doubles each digit, so "#f0a" becomes "#ff00aa".
                StringBuilder sb = new StringBuilder(7);
                sb.append('#');
                for (int i = 1; i <= 3; ++i) {
                    char chr = color.charAt(i);
                    sb.append(chr);
                    sb.append(chr);
                }
                color = sb.toString();
            }
            return colorFactory.parseColor(color);
        }

        // Handle Functional colors: rgb, rgba, hsl, hsla
        Matcher colorMatcher = FUNCTIONAL_COLOR_PATTERN.matcher(color);
        if (colorMatcher.matches()) {
            String fn = colorMatcher.group(1); // rgb, rgba, hsl, or hsla
            boolean hsl = fn.charAt(0) == 'h'; // If this is not hsl, its rgb
            boolean hasAlpha = colorMatcher.group(5) != null; // group 5 is the alpha value (opacity)
            // The XOR rejects a mismatch. A 3-letter name must have no fourth value, and a
            // 4-letter name must have one.
            if (fn.length() == 3 ^ !hasAlpha || colorMatcher.group(4) == null) { // Must have 3 for an rgb or hsl and 4 for an rgba or
                // hsla
                return null;
            }

            if (hsl) {
                return parseHslColor(
                        colorMatcher.group(2),
                        colorMatcher.group(3),
                        colorMatcher.group(4),
                        colorMatcher.group(5),
                        colorFactory);
            } else {
                return parseRgbColor(
                        colorMatcher.group(2),
                        colorMatcher.group(3),
                        colorMatcher.group(4),
                        colorMatcher.group(5),
                        colorFactory);
            }
        }

        // If this is not a hex value, or a functional color, only "transparent" is recognized
        if (color.equals("transparent")) {
            // Returned directly, not through the factory.
            return Color.TRANSPARENT;
        }
        return null;
    }

    static Integer parseHslColor(
            String hueStr, String satStr, String lightnessStr, String alphaStr, ColorFactory colorFactory) {
        // Passing 0 means alpha parsing ignores hue and saturation errors. A missing alpha
        // gives 255.
        int builtAlpha = parseAlpha(alphaStr, 0);
        float hue = parseHue(hueStr);
        // Each parse receives the previous result, so a -1 from hue or saturation carries through
        // to lightness and one check covers all three.
        float sat = parseSaturationOrLightness(satStr, hue);
        float lightness = parseSaturationOrLightness(lightnessStr, sat);
        if (lightness < 0 || builtAlpha < 0) {
            // Error parsing lightness or alpha.
            return null;
        }
        return colorFactory.hsvToColor(builtAlpha, hslToHsv(hue, sat, lightness));
    }

    /**
     * Returns hue value from a hue string in degrees, modulo circular rounding.
     *
     * @param hueStr {@link String} that represents hue value in degrees.
     * @return float that is kept within [0, 360) for degrees. Returns -1 if {@code hueStr} cannot be
     * parsed as a float.
     */
    static float parseHue(String hueStr) {
        try {
            // Java's % keeps the sign of the dividend. So "-30" stays -30 and is then shifted to
            // 330, while "400" gives 40.
            float hue = (float) (Double.parseDouble(hueStr) % 360.0);
            // if negative, add 360 to it so it becomes positive.
            return (hue < 0) ? hue + 360.0f : hue;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Parses a saturation or lightness value. Returns it between 0.0-1.0.
     * If the value is not properly formatted, -1.0f is returned.
     *
     * @param satOrLightnessStr string of the lightness or just %
     * @param previous          value if previously parsed properly.
     */
    static float parseSaturationOrLightness(
            String satOrLightnessStr, float previous) {
        if (previous < 0) {
            // Errored out previously, just propagate value.
            return previous;
        } else if (!satOrLightnessStr.endsWith("%")) {
            return -1.0f;
        } else {
            // Clamped to the 0-1 range: "50%" gives 0.5, and "150%" gives 1.0.
            try {
                // Ensure 0.0 <= satOrLightness <= 1.0
                return Math.max(
                        Math.min(
                                Float.parseFloat(
                                        satOrLightnessStr.substring(0, satOrLightnessStr.length() - 1))
                                        / 100.0f,
                                1.0f),
                        0.0f);
            } catch (NumberFormatException nfe) {
                return -1.0f;
            }
        }
    }

    static Integer parseRgbColor(
            String redStr, String greenStr, String blueStr, String alphaStr, ColorFactory colorFactory) {
        boolean redPercent = redStr.endsWith("%");
        if (alphaStr != null && (redPercent || alphaStr.endsWith("%"))) {
            // Alpha cannot have % defined, nor be combined with percent colors.
            return null;
        }
        // All three colors should be exclusively percent or numbers.
        if ((greenStr.endsWith("%") != redPercent)
                || (blueStr.endsWith("%") != redPercent)) {
            return null;
        }

        int red = parseRgbComponent(redStr, redPercent, 0);
        // Each component receives the previous one, so the first failure's -1 carries forward.
        int green = parseRgbComponent(greenStr, redPercent, red);
        int blue = parseRgbComponent(blueStr, redPercent, green);
        // Blue is passed as previous, so an error in any colour component comes out here as
        // a negative alpha.
        int alpha = parseAlpha(alphaStr, blue);
        if (alpha < 0) {
            // Negative value designates an error.
            return null;
        }

        return colorFactory.toArgb(alpha, red, green, blue);
    }

    /**
     * Parses an rgb component into 0-255, scaling percentages. A negative previous value is
     * returned unchanged; a value that is not properly formatted yields -1.
     */
    static int parseRgbComponent(String colorStr, boolean isPercent, int previous)  {
        if (previous < 0) {
            // Errored out previously, just propagate value.
            return previous;
        }

        try {
            if (isPercent) {
                // Percentages are clamped to 0-100 and then scaled, so "50%" gives round(127.5) =
                // 128.
                return (int)
                        Math.round(
                                Math.max(
                                        Math.min(
                                                Double.parseDouble(colorStr.substring(0, colorStr.length() - 1)),
                                                100.0),
                                        0.0)
                                        * 255.0
                                        / 100.0);
            } else if (colorStr.contains(".")) {
                // Integer values cannot have decimal.
                return -1;
            } else {
                // Out-of-range integers are clamped, so "300" gives 255 and "-5" gives 0.
                return (int) Math.round(Math.max(Math.min(Double.parseDouble(colorStr), 255.0), 0));
            }

        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public static void logStackTrace(String TAG, List<StackTraceElement> list) {
        // Skips the loop when ERROR logging is off for this tag. Each frame is logged on its own
        // line.
        if (Log.isLoggable(TAG, Log.ERROR)) {
            for (StackTraceElement e : list) {
                Log.e(TAG, "\tat " + e.toString());
            }
        }
    }

    public static String readRawResource(Resources res, int resource) throws IOException {
        InputStream in = res.openRawResource(resource);
        StringBuilder sb = new StringBuilder();
        // Reads up to 1024 chars at a time until the reader returns -1 at end of stream.
        char[] buffer = new char[1024];
        try {
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            int readCount = r.read(buffer);
            while (readCount != -1) {
                sb.append(buffer, 0, readCount);
                readCount = r.read(buffer);
            }
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this case is treated as unrecoverable.
            throw new Error(ex);
        } finally {
            // The stream is closed even when reading throws.
            in.close();
        }
        return sb.toString();

    }
}
