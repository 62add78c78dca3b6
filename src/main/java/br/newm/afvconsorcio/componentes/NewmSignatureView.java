/*
 * Signature view that clears its drawing once after the device turns to landscape. It defers the
 * reset to the next layout pass that has a non-empty size.
 */
package br.newm.afvconsorcio.componentes;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import signature.BaseSignatureView;

public class NewmSignatureView extends BaseSignatureView {
    private boolean needsReset;

    public NewmSignatureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            needsReset = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Passes with zero width or height are skipped entirely, including the super layout, so a
        // pending reset waits for real dimensions.
        if (((r - l) > 0) && ((b - t) > 0)) {
            super.onLayout(changed, l, t, r, b);

            if (needsReset) {
                needsReset = false;

                reset();
            }
        }
    }
}
