/*
 * Darkens a color by scaling its HSV brightness to 80%; the result comes back fully opaque.
 */
package app.style;

import android.graphics.Color;

public class ColorUtil {

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }
}
