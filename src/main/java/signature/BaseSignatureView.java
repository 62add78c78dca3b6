/*
 * One Path collects every stroke. onDraw paints it on screen, and getSignatureBitmap paints it
 * into a new bitmap with the same Paint. Touch events extend the path, with lastX and lastY
 * carrying the previous point from one event to the next. empty tracks whether anything has been
 * drawn since construction or the last reset.
 */
package signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: finger strokes are drawn as smoothed black lines. The signature is taken as a
 * bitmap of the view's size with a transparent background, so the blank border can be cropped by
 * looking for non-zero pixels.
 */
public class BaseSignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private float lastY;
    private boolean empty = true;

    public BaseSignatureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 4 dp converted to pixels: on a screen with density 2.0 that gives 8 px, so the line has
        // the same physical thickness on every screen.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /** Clears the signature. */
    public void reset() {
        path.reset();
        empty = true;
        invalidate();
    }

    public boolean isEmpty() {
        return empty;
    }

    /** The strokes on a transparent bitmap of the view's size, or null when nothing was drawn. */
    public Bitmap getSignatureBitmap() {
        // A view not yet laid out has zero size, and createBitmap rejects zero dimensions, hence
        // the size checks.
        if (empty || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        // A new bitmap starts with every pixel zero, so after drawPath only the pixels under the
        // strokes are non-zero.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture partway through a
                    // signature.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                path.moveTo(x, y);
                // A tap alone leaves a dot.
                path.lineTo(x + 0.1f, y);
                empty = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched into this move event are replayed first, oldest first, so a fast
                // stroke follows the finger and doesn't jump to the latest position.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    quadTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                quadTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Closes the gap between the last curve's midpoint end and the point where the
                // finger lifted.
                path.lineTo(x, y);
                break;
            default:
                // Other actions, such as cancel, are not consumed and leave lastX and lastY
                // unchanged.
                return false;
        }
        // Stored after every handled action so the next quadTo starts from here; after a DOWN this
        // is the stroke's starting point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void quadTo(float x, float y) {
        // Uses the previous point as the control point and ends halfway to the new point, which
        // rounds corners. Example: previous (0,0) and new (10,20) add a curve ending at (5,10).
        path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
        lastX = x;
        lastY = y;
    }
}
