// Stand-in for AChartEngine's org.achartengine.ChartFactory (AChartEngine is served by no
// registry): getPieChartView builds a view that draws a CategorySeries as a pie, one slice per
// entry in the colour of the matching SimpleSeriesRenderer, labelled with its category (the app turns the
// legend, value labels and zoom off).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    public static View getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        // Nothing checks that the dataset and renderer match. AChartEngine throws
        // IllegalArgumentException when either one is null or when the item count differs from the
        // renderer count. Here a slice with no renderer fails only when it is drawn, in
        // getSeriesRendererAt.
        return new PieChartView(context, dataset, renderer);
    }

    private static final class PieChartView extends View {
        private final CategorySeries dataset;
        private final DefaultRenderer renderer;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        PieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
            super(context);
            this.dataset = dataset;
            this.renderer = renderer;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (renderer.isApplyBackgroundColor()) {
                canvas.drawColor(renderer.getBackgroundColor());
            }
            int count = dataset.getItemCount();
            double total = 0;
            for (int i = 0; i < count; i++) {
                total += dataset.getValue(i);
            }
            float textSize = renderer.getLabelsTextSize();
            paint.setTextSize(textSize);

            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Room is left around the pie for the slice labels.
            float radius = Math.min(getWidth(), getHeight()) * 0.35f;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

            float start = 0;
            for (int i = 0; i < count && total > 0; i++) {
                float sweep = (float) (dataset.getValue(i) * 360 / total);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(renderer.getSeriesRendererAt(i).getColor());
                canvas.drawArc(oval, start, sweep, true, paint);

                // Label outside the middle of the slice, joined to it by a short line.
                double middle = Math.toRadians(start + sweep / 2f);
                float edgeX = cx + (float) Math.cos(middle) * radius;
                float edgeY = cy + (float) Math.sin(middle) * radius;
                float labelX = cx + (float) Math.cos(middle) * (radius + textSize);
                float labelY = cy + (float) Math.sin(middle) * (radius + textSize);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawLine(edgeX, edgeY, labelX, labelY, paint);
                paint.setTextAlign(Math.cos(middle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(dataset.getCategory(i), labelX, labelY + textSize / 3f, paint);
                start += sweep;
            }
        }
    }
}
