package app.image;

import android.opengl.GLES10;

import d2.a_2;
import y1.e_2;
import y1.h_2;

public final class BitmapSampler {

    private static e_2 maxSize;

    static {
        int maxTextureSize[] = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // 2048 is a floor, not a cap: a reported 0 becomes 2048 and 4096 stays 4096.
        int size = Math.max(maxTextureSize[0], 2048);
        maxSize = new e_2(size, size);
    }

    /**
     * Returns at least 1, then increases the result until the source fits within maxSize.
     */
    public static int calculateInSampleSize(e_2 srcSize, e_2 targetSize,
                                            h_2 scaleType, boolean powerOf2Scale) {
        final int srcWidth = srcSize.b();
        final int srcHeight = srcSize.a();
        final int targetWidth = targetSize.b();
        final int targetHeight = targetSize.a();

        int scale = 1;
        switch (scaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    // Doubles while either half side exceeds the target. For example, source
                    // 4000x3000 with target 1000x1000 gives 2, which decodes to 2000x1500.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // Integer division gives 0 when the source is smaller than the target, and a
                    // target side of 0 throws ArithmeticException.
                    scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight); // max
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    // CROP uses &&, so doubling stops once either side reaches the target.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight); // min
                }
                break;
        }

        // Clamp the zero from integer division above.
        if (scale < 1) {
            scale = 1;
        }

        scale = computeSampleSize(srcWidth, srcHeight, scale, powerOf2Scale);

        return scale;
    }

    /**
     * For example, FIT_INSIDE with source 4000x3000 and target 1000x1000 gives a destination of
     * 1000x750 and a scale of 0.25.
     */
    public static float calculateScale(e_2 srcSize, e_2 targetSize, h_2 scaleType, boolean powerOf2Scale) {
        final int srcWidth = srcSize.b();
        final int srcHeight = srcSize.a();
        final int targetWidth = targetSize.b();
        final int targetHeight = targetSize.a();

        final float widthScale = (float) srcWidth / targetWidth;
        final float heightScale = (float) srcHeight / targetHeight;

        int destWidth;
        int destHeight;
        if ((scaleType == h_2.FIT_INSIDE && widthScale >= heightScale) || (scaleType == h_2.CROP && widthScale < heightScale)) {
            destWidth = targetWidth;
            destHeight = (int) (srcHeight / widthScale);
        } else {
            destWidth = (int) (srcWidth / heightScale);
            destHeight = targetHeight;
        }
        float scale = 1;
        // Without powerOf2Scale only a shrink in both sides changes the scale. With it, any
        // change, including enlargement, does.
        if ((!powerOf2Scale && destWidth < srcWidth && destHeight < srcHeight) || (powerOf2Scale && destWidth != srcWidth && destHeight != srcHeight)) {
            scale = (float) destWidth / srcWidth;
        }
        return scale;
    }

    public static int calculateMaxSampleSize(e_2 srcSize) {
        final int srcWidth = srcSize.b();
        final int srcHeight = srcSize.a();
        final int destWidth = maxSize.b();
        final int destHeight = maxSize.a();

        // Rounds up, so a 5000-pixel side against 2048 gives 3.
        final int widthScale = (int) Math.ceil((float) srcWidth / destWidth);
        final int heightScale = (int) Math.ceil((float) srcHeight / destHeight);

        return Math.max(widthScale, heightScale);
    }

    private static int computeSampleSize(int srcWidth, int srcHeight, int scale, boolean powerOf2Scale) {
        final int destWidth = maxSize.b();
        final int destHeight = maxSize.a();
        while ((srcWidth / scale) > destWidth || (srcHeight / scale) > destHeight) {
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale++;
            }
        }
        return scale;
    }

    /**
     * A non-positive option dimension falls back to the image's own dimension.
     */
    public static e_2 resolveTargetSize(a_2 options, e_2 imageSize) {
        int width = options.e();
        if (width <= 0) {
            width = imageSize.b();
        }
        int height = options.c();
        if (height <= 0) {
            height = imageSize.a();
        }
        return new e_2(width, height);
    }
}
