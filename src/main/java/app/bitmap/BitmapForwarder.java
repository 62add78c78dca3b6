/*
 * Hands each loaded bitmap straight to its image target, with no change and no use of where it was
 * loaded from.
 */
package app.bitmap;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class BitmapForwarder implements BitmapProcessor {

    @Override
    public void process(Bitmap bitmap, ImageAware helper, LoadedFrom client) {
        helper.setImageBitmap(bitmap);
    }

}
