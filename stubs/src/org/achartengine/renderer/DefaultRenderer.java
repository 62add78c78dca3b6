// Stand-in for AChartEngine's org.achartengine.renderer.DefaultRenderer (AChartEngine is served by
// no registry): the chart-wide drawing settings and one SimpleSeriesRenderer per slice. Defaults
// follow AChartEngine's.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private int backgroundColor;
    private boolean applyBackgroundColor;
    private int labelsColor = Color.LTGRAY;
    private float labelsTextSize = 10;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        labelsTextSize = textSize;
    }

    // The app turns the legend, the value labels and zoom off, and the pie draws none of them.
    public void setShowLegend(boolean showLegend) {
    }

    public void setDisplayValues(boolean display) {
    }

    public void setZoomEnabled(boolean enabled) {
    }
}
