package app.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Reports a touch on the end-side compound drawable of the EditText to onDrawableTouch.
 */
public abstract class DrawableTouchListener implements View.OnTouchListener {

    private int slop = 10;

    Drawable endDrawable;

    public DrawableTouchListener(EditText editText) {

        Drawable[] drawables = editText.getCompoundDrawables();

        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
        // drawable.
        if (drawables != null && drawables.length == 4) {
            this.endDrawable = drawables[2];
        }
    }

    public abstract boolean onDrawableTouch(final MotionEvent event);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && endDrawable != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            Rect bounds = endDrawable.getBounds();

            // The hit area is the drawable's width inside the view's right edge, widened by slop
            // on each side. The x test uses getWidth, which is in the view's own coordinates, as
            // is the event's x.
            if (x >= (v.getWidth() - bounds.width() - slop) && x <= (v.getWidth() - v.getPaddingRight() + slop)
                    && y >= (v.getPaddingTop() - slop) && y <= (v.getHeight() - v.getPaddingBottom() + slop)) {

                return onDrawableTouch(event);
            }
        }
        // Touches outside the area and events other than ACTION_DOWN go on to the view's normal
        // handling.
        return false;
    }
}
