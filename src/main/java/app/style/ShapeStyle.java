/*
 * Holds drawing state for one shape: a reusable path and region, colors, texts and a width. Opaque
 * white (0xFFFFFFFF) marks the override and dark colors as unset, so their getters fall back to
 * the base color or derive one from it. setColor also keeps the color's alpha byte in a separate
 * field.
 */
package app.style;

import android.graphics.Path;
import android.graphics.Region;

public class ShapeStyle {

    private final Path path = new Path();
    private final Region region = new Region();

    private int color = 0xFF33B5E5;
    private int overrideColor = 0xFFFFFFFF;
    private int darkColor = 0xFFFFFFFF;
    private int textColor = 0xFFFFFFFF;
    private int alpha = 0xFF;

    private String label = null;
    private String text = null;
    private String subtitle = null;
    private String hint = null;

    private float width;
    public int flags = 0;

    public int getColor() {
        return color;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getEffectiveColor() {
        // With no override set, this returns color; after setOverrideColor(0xFF00FF00) it returns
        // that green.
        return (this.overrideColor == 0xFFFFFFFF) ? this.color : this.overrideColor;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public Path getPath() {
        return path;
    }

    public Region getRegion() {
        return region;
    }

    public int getDarkColor() {
        if(0xFFFFFFFF == darkColor)
        {
            // Computed from the base color on the first call and kept in the field, so later calls
            // return the stored value.
            darkColor = ColorUtil.darken(this.color);
        }
        return darkColor;
    }

    public float getWidth() {
        return width;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getText() {
        return text != null ? text : String.valueOf(width);
    }

    public void setColor(int color) {
        this.color = color;
        // The shift keeps the sign, so the mask is needed: 0x8033B5E5 >> 24 is 0xFFFFFF80, and the
        // mask turns it into 0x80 = 128.
        this.alpha = 0xFF & (color >> 24);
    }

    public void setOverrideColor(int overrideColor) {
        this.overrideColor = overrideColor;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setText(String text) {
        this.text = text;
    }
}
