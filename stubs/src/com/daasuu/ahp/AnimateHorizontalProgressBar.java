// Stand-in for com.daasuu.ahp.AnimateHorizontalProgressBar (AnimateHorizontalProgressBar library, not served
// by the build's registry); only what the app calls: the layout constructor, setMaxWithAnim, setAnimDuration,
// cancelAnimation and setProgressWithAnim. Like the library it is a ProgressBar (SyncDialog casts it to one).
package com.daasuu.ahp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A plain horizontal progress bar whose max and progress can move to a new value over a set duration.
 */
public class AnimateHorizontalProgressBar extends ProgressBar {

    private final ValueAnimator maxAnimator = new ValueAnimator();
    private final ValueAnimator progressAnimator = new ValueAnimator();

    public AnimateHorizontalProgressBar(Context context, AttributeSet attrs) {
        // The bar takes the platform horizontal style here, and the library's own color attributes
        // in attrs are not read.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        maxAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setMax((Integer) animation.getAnimatedValue());
            }
        });
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
    }

    /** Duration in milliseconds of the moves started after this call. */
    public void setAnimDuration(long duration) {
        maxAnimator.setDuration(duration);
        progressAnimator.setDuration(duration);
    }

    public void setMaxWithAnim(int max) {
        maxAnimator.cancel();
        maxAnimator.setIntValues(getMax(), max);
        maxAnimator.start();
    }

    public void setProgressWithAnim(int progress) {
        progressAnimator.cancel();
        progressAnimator.setIntValues(getProgress(), progress);
        progressAnimator.start();
    }

    /** Stops any move in progress, leaving the bar where it is. */
    public void cancelAnimation() {
        maxAnimator.cancel();
        progressAnimator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }
}
