// Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine is
// served by no registry): how one series (one pie slice) is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
    private int color = Color.BLUE;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
