/*
 * Computes how far to shrink a decoded image so that it suits a target view size and also stays
 * within a square maximum size. That maximum is the larger of the GL texture limit and 2048.
 * calculateInSampleSize picks an integer step from the scale type, then computeSampleSize raises
 * that step until the result also fits the maximum. calculateScale gives a float factor for the
 * same fit or crop, and calculateMaxSampleSize gives the smallest step that satisfies the maximum
 * alone. resolveTargetSize fills in unknown view dimensions, and the methods share only the
 * maxSize field, which the static initializer sets once.
 */
package app.image;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class BitmapSampler {

    /**
     * Set once when the class loads; it is square and its side is never below 2048.
     */
    private static ImageSize maxSize;

    static {
        int maxTextureSize[] = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // The floor of 2048 also covers a queried limit lower than that, including 0 if the query
        // leaves the array unfilled.
        int size = Math.max(maxTextureSize[0], 2048);
        maxSize = new ImageSize(size, size);
    }

    public static int calculateInSampleSize(ImageSize srcSize, ImageSize targetSize,
                                            ViewScaleType scaleType, boolean powerOf2Scale) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        int scale = 1;
        // FIT_INSIDE keeps growing the step while either side is too big, and CROP stops as soon
        // as one side fits, so the image still covers the target. Example with a 4000x3000 source
        // and a 500x1000 target: with power-of-two steps FIT_INSIDE reaches 4 and CROP stops at 2,
        // and without them FIT_INSIDE gives max(8,3)=8 and CROP gives min(8,3)=3.
        switch (scaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    // Testing the halved size leaves the final step as the largest one whose
                    // result is still at least the target size.
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight); // max
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight); // min
                }
                break;
        }

        // A source smaller than the target gives integer quotients of 0, for example 400/500, so
        // the step is clamped to 1.
        if (scale < 1) {
            scale = 1;
        }

        // The view-based step can still be raised here so that the decoded size fits maxSize.
        scale = computeSampleSize(srcWidth, srcHeight, scale, powerOf2Scale);

        return scale;
    }

    public static float calculateScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOf2Scale) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        final float widthScale = (float) srcWidth / targetWidth;
        final float heightScale = (float) srcHeight / targetHeight;

        int destWidth;
        int destHeight;
        // Fit matches the target width when width is the tighter side, and crop matches it when
        // width is the looser side, so the other side overflows. Example, 4000x3000 into 500x500:
        // FIT_INSIDE gives 500x375 and a scale of 0.125, while CROP gives 666x500 and a scale of
        // about 0.1665.
        if ((scaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) || (scaleType == ViewScaleType.CROP && widthScale < heightScale)) {
            destWidth = targetWidth;
            destHeight = (int) (srcHeight / widthScale);
        } else {
            destWidth = (int) (srcWidth / heightScale);
            destHeight = targetHeight;
        }
        float scale = 1;
        // Without power-of-two scaling only a reduction on both sides changes the factor. With it
        // any change counts, so fitting 200x100 into 400x400 returns 2.0.
        if ((!powerOf2Scale && destWidth < srcWidth && destHeight < srcHeight) || (powerOf2Scale && destWidth != srcWidth && destHeight != srcHeight)) {
            scale = (float) destWidth / srcWidth;
        }
        return scale;
    }

    public static int calculateMaxSampleSize(ImageSize srcSize) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        final int destWidth = maxSize.getWidth();
        final int destHeight = maxSize.getHeight();

        // Rounding up keeps the result within maxSize: a 5000x1000 source against 2048 gives
        // max(3,1)=3.
        final int widthScale = (int) Math.ceil((float) srcWidth / destWidth);
        final int heightScale = (int) Math.ceil((float) srcHeight / destHeight);

        return Math.max(widthScale, heightScale);
    }

    private static int computeSampleSize(int srcWidth, int srcHeight, int scale, boolean powerOf2Scale) {
        final int destWidth = maxSize.getWidth();
        final int destHeight = maxSize.getHeight();
        // Example with maxSize 2048 and a 5000-wide source: step 1 becomes 3 when counting up by
        // one, or 4 when doubling.
        while ((srcWidth / scale) > destWidth || (srcHeight / scale) > destHeight) {
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale++;
            }
        }
        return scale;
    }

    public static ImageSize resolveTargetSize(ImageAware options, ImageSize imageSize) {
        int width = options.getWidth();
        // A non-positive view dimension is treated as unknown and replaced by the matching side of
        // imageSize, each side on its own.
        if (width <= 0) {
            width = imageSize.getWidth();
        }
        int height = options.getHeight();
        if (height <= 0) {
            height = imageSize.getHeight();
        }
        return new ImageSize(width, height);
    }
}
