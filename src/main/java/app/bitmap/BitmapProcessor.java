/*
 * Declares one callback that gets a loaded bitmap, the image target to show it in, and its load
 * origin.
 */
package app.bitmap;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public interface BitmapProcessor {
    void process(Bitmap bitmap, ImageAware helper, LoadedFrom client);
}
