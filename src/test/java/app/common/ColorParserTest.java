/*
 * Each test parses strings with ColorParser.parseColor and compares the packed ARGB int it
 * returns. The last test checks that every malformed input, null included, comes back as null.
 * Robolectric runs the tests.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ColorParser: the colour forms the branding data may use, and the forms it must reject. */
@RunWith(RobolectricTestRunner.class)
public class ColorParserTest {

    @Test
    public void hexAndKeywordForms() {
        assertEquals(0xFF1976D2, (int) ColorParser.parseColor("#1976D2"));
        // Each hex digit is doubled, giving ff, 00 and aa, with full alpha.
        assertEquals(0xFFFF00AA, (int) ColorParser.parseColor("#f0a")); // 3 digits doubled
        assertEquals(0, (int) ColorParser.parseColor("transparent"));
    }

    @Test
    public void rgbForms() {
        assertEquals(0xFFFF8000, (int) ColorParser.parseColor("rgb(255, 128, 0)"));
        // Channels outside 0..255 are clamped: 300 becomes 255 and -5 becomes 0.
        assertEquals(0xFFFF0000, (int) ColorParser.parseColor("rgb(300,-5,0)")); // clamped
        // 50% of 255 rounds to 128 (0x80), and 150% clamps to 255.
        assertEquals(0xFF80FF00, (int) ColorParser.parseColor("rgb(50%, 150%, 0%)")); // percent, clamped
        // An alpha of 0.5 gives 127.5, which rounds to 0x80.
        assertEquals(0x80FF0000, (int) ColorParser.parseColor("rgba(255,0,0,0.5)"));
    }

    @Test
    public void hslForms() {
        assertEquals(0xFFFF0000, (int) ColorParser.parseColor("hsl(0, 100%, 50%)"));
        // A hue of 360 means the same as 0, and 25% lightness halves red to 0x80.
        assertEquals(0xFF800000, (int) ColorParser.parseColor("hsl(360,100%,25%)")); // hue wraps
        // A hue of -180 wraps to 180, which is cyan.
        assertEquals(0xFF00FFFF, (int) ColorParser.parseColor("hsl(-180, 100%, 50%)")); // negative hue
        assertEquals(0xFFFF8080, (int) ColorParser.parseColor("hsl(0,100%,75%)"));
        assertEquals(0xFF000000, (int) ColorParser.parseColor("hsl(0,0%,0%)")); // black, no division by zero
        // An alpha of 0.2 gives 0.2 × 255 = 51, which is 0x33.
        assertEquals(0x33FF0000, (int) ColorParser.parseColor("hsla(0,100%,50%,0.2)"));
    }

    @Test
    public void rejections() {
        // Rejected forms include mixed percent and integer channels, fractional integers, wrong
        // argument counts, and alpha outside 0..1 or given as a percent.
        String[] bad = {
            null, "#f", "#abcd", "#ggg", "red",
            "rgb(1.5, 0, 0)", "rgb(50%, 0, 0)", "rgba(255,0,0)", "rgb(255,0,0,1)",
            "rgba(255,0,0,1.5)", "rgba(255,0,0,50%)", "rgba(50%,0%,0%,1)",
            "hsl(0, 100, 50%)", "hsl(0%, 100%, 50%)", "hsla(0,100%,50%)", "hsla(0,100%,50%,2)",
            "rgb(10, 20)", "hsl(120, 50%)", "rgb(10)",
        };
        for (String s : bad) {
            // The input string is the assertion message, so a failure names the string that was
            // wrongly accepted.
            assertNull(s, ColorParser.parseColor(s));
        }
    }
}
