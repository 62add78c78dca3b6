/*
 * Draws a horizontal bar chart from ShapeStyle bars and highlights the bar under the finger.
 * Measuring gives each row three text heights. Drawing scales every bar against the widest value
 * and writes its rectangle into the bar's Path and Region. Touch handling tests those regions, so
 * a bar can be hit only after a draw.
 */
package br.newm.afvconsorcio.grafico;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.style.ShapeStyle;

import java.util.ArrayList;

/**
 * Horizontal bar chart of ShapeStyle bars: one row per bar, its label above (in the label colour,
 * getEffectiveColor), a bar whose length is its width relative to the widest bar, and its text
 * after the bar end. A touched bar is drawn in its dark colour.
 */
public class BarGraph extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<ShapeStyle> bars = new ArrayList<>();
    /**
     * -1 means no bar is highlighted.
     */
    private int touchedIndex = -1;

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setBars(ArrayList<ShapeStyle> bars) {
        this.bars = bars;
        // Reset because the old index may not exist in the new list.
        touchedIndex = -1;
        requestLayout();
        invalidate();
    }

    /** Each row needs a label line and a bar of the same height, with half-line gaps. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A label line (1), a gap (0.5), a bar (1) and a gap (0.5) make three text sizes per row.
        // With 28 px text a row is 84 px, so five bars need 420 px plus padding.
        float rowHeight = paint.getTextSize() * 3;
        int height = (int) (bars.size() * rowHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bars.isEmpty()) {
            return;
        }
        float textSize = paint.getTextSize();
        float gap = textSize / 2;
        // Uses the height actually given, so rows stretch or shrink away from the measured three
        // text sizes when the parent sets another height.
        float rowHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) bars.size();

        float max = 0;
        float textSpace = 0;
        for (ShapeStyle bar : bars) {
            max = Math.max(max, bar.getWidth());
            textSpace = Math.max(textSpace, paint.measureText(bar.getText()));
        }
        float left = getPaddingLeft();
        // The room left for bar length after padding, the widest value text and one gap. It is
        // clamped to 0 on a very narrow view.
        float available = Math.max(getWidth() - getPaddingRight() - left - textSpace - gap, 0);

        for (int i = 0; i < bars.size(); i++) {
            ShapeStyle bar = bars.get(i);
            float top = getPaddingTop() + i * rowHeight;
            paint.setColor(bar.getEffectiveColor());
            canvas.drawText(bar.getLabel(), left, top + textSize, paint);

            float barTop = top + textSize + gap;
            // In a squeezed row the bar would end above its top; the clamp gives it zero height
            // instead.
            float barBottom = Math.max(top + rowHeight - gap, barTop);
            // Length is proportional to the widest bar: max 200, a bar of 50 and 400 px available
            // give 100 px. When all widths are 0, no bar has any length.
            float right = left + (max > 0 ? bar.getWidth() / max * available : 0);
            Path path = bar.getPath();
            path.reset();
            path.addRect(left, barTop, right, barBottom, Path.Direction.CW);
            // This truncated rectangle is what onTouchEvent tests.
            bar.getRegion().set((int) left, (int) barTop, (int) right, (int) barBottom);
            paint.setColor(i == touchedIndex ? bar.getDarkColor() : bar.getColor());
            canvas.drawPath(path, paint);

            paint.setColor(bar.getTextColor());
            // The baseline sits a third of the text size below the bar's centre, which roughly
            // centres the text vertically on the bar.
            canvas.drawText(bar.getText(), right + gap, (barTop + barBottom) / 2 + textSize / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = -1;
        int action = event.getActionMasked();
        // Up, cancel and every other action leave index at -1, which clears the highlight when the
        // finger lifts.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < bars.size(); i++) {
                // Where regions overlap, the later bar wins, since the loop keeps the last match.
                if (bars.get(i).getRegion().contains((int) event.getX(), (int) event.getY())) {
                    index = i;
                }
            }
        }
        // The view redraws only when the highlighted bar changes, not on every move.
        if (index != touchedIndex) {
            touchedIndex = index;
            invalidate();
        }
        // Returning true keeps the gesture's later move and up events coming to this view.
        return true;
    }
}
