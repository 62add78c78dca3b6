/*
 * Base dialog that dismisses itself on a tap outside an anchor view. Each down event records the
 * touch point and clears a moved flag. A move of more than 10 pixels marks the gesture as a drag.
 * On release the dialog dismisses only when there was no drag and the raw release point lies
 * outside the anchor's global visible rectangle.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchDismissDialog extends Dialog {

	/**
	 * While this is null, dispatchTouchEvent does no tap tracking.
	 */
	private View anchorView;
	private Point downPoint = new Point();
	private boolean moved;

	/**
	 * Package-private, so only subclasses in this package can call it.
	 */
	TouchDismissDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public void setAnchorView(View anchorView) {
		this.anchorView = anchorView;
	}

	// Dismisses on a tap (not a drag) outside the anchor view
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (anchorView != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					moved = false;
					downPoint.set((int) event.getX(), (int) event.getY());

					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					moved = false;
					downPoint.set((int) event.getX(), (int) event.getY());

					break;
				case MotionEvent.ACTION_MOVE:
					// Straight-line distance. From a down at (0,0), a move to (6,8) is exactly 10
					// and still counts as a tap, while (6,9) gives about 10.8 and counts as a
					// drag.
					double distance = Math.sqrt(Math.pow(downPoint.x - event.getX(), 2) + Math.pow(downPoint.y - event.getY(), 2));
					if (distance > 10) {
						moved = true;
					}

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					if (!moved) {
						Rect rect = new Rect();
						anchorView.getGlobalVisibleRect(rect);
						if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
							this.dismiss();
						}
					}

					break;
			}
		}
		// Every event still reaches the normal dispatch, including the one that dismissed the
		// dialog.
		return super.dispatchTouchEvent(event);
	}
}
