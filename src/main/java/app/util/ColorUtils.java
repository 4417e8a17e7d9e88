/*
 * Converts packed color ints to HSL to choose black or white text by lightness, or to cap very
 * light colors, and converts HSL back to an opaque RGB int. Both converters use a three-element
 * array ordered hue, saturation, lightness, with hue in degrees from 0 to 360 and the other two
 * from 0 to 1. The alpha byte is ignored on input, and Color.rgb always yields full alpha.
 */
package app.util;

import android.graphics.Color;

/** Shared color helpers. */
public class ColorUtils {

    /**
     * Returns a readable foreground color based on the HSL lightness of {@code colorInt}.
     * Lightness above {@code threshold} → black text; anything else → white text.
     */
    public static int contrastTextColor(int colorInt, float threshold) {
        float[] hsl = new float[3];
        // Shifting and masking each byte drops alpha and any sign bits, so colors with high alpha
        // still give channels from 0 to 255.
        int r = (colorInt >> 16) & 0xFF;
        int g = (colorInt >> 8) & 0xFF;
        int b = colorInt & 0xFF;
        rgbToHsl(r, g, b, hsl);
        return hsl[2] > threshold ? Color.BLACK : Color.WHITE;
    }

    /** Darkens the color to HSL lightness 0.7 only if its lightness exceeds 0.8. */
    public static int clampLightness(int colorInt) {
        float[] hsl = new float[3];
        rgbToHsl(Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt), hsl);
        // For white, lightness 1.0 becomes 0.7 with saturation 0, so each channel is round(0.7 ×
        // 255 = 178.5) = 179.
        if (hsl[2] > 0.8f) {
            hsl[2] = 0.7f;
            return hslToRgb(hsl);
        }
        return colorInt;
    }

    public static int hslToRgb(float[] hsl) {
        // c is the chroma, x is the middle component within the hue's 60-degree sector, and m is
        // added to every channel to reach the target lightness.
        float c = (1 - Math.abs(2 * hsl[2] - 1)) * hsl[1];
        float x = c * (1 - Math.abs((hsl[0] / 60) % 2 - 1));
        float m = hsl[2] - c / 2;
        float r, g, b;
        // Each branch covers one 60-degree hue sector, and hues of 300 or more, including
        // out-of-range values, fall to the last one.
        if (hsl[0] < 60) {
            r = c;
            g = x;
            b = 0;
        } else if (hsl[0] < 120) {
            r = x;
            g = c;
            b = 0;
        } else if (hsl[0] < 180) {
            r = 0;
            g = c;
            b = x;
        } else if (hsl[0] < 240) {
            r = 0;
            g = x;
            b = c;
        } else if (hsl[0] < 300) {
            r = x;
            g = 0;
            b = c;
        } else {
            r = c;
            g = 0;
            b = x;
        }
        return Color.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }

    public static void rgbToHsl(int r, int g, int b, float[] hsl) {
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float delta = max - min;
        if (delta == 0) hsl[0] = 0;
        else if (max == rf) hsl[0] = (gf - bf) / delta % 6;
        else if (max == gf) hsl[0] = (bf - rf) / delta + 2;
        else hsl[0] = (rf - gf) / delta + 4;
        // The red-max branch can yield negative values, and adding 360 wraps them; magenta (255,
        // 0, 255) gives -1, so -60 + 360 = 300.
        hsl[0] = (hsl[0] * 60 + 360) % 360;
        hsl[2] = (max + min) / 2;
        // Grey has zero delta, so saturation is forced to 0 rather than dividing.
        hsl[1] = delta == 0 ? 0 : delta / (1 - Math.abs(2 * hsl[2] - 1));
    }
}
