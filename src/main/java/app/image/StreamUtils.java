/*
 * Stream helpers. copyStream moves bytes in buffer-sized chunks and asks an optional listener
 * after each chunk whether to go on. drain reads a stream to its end and then closes it, and
 * closeQuietly closes anything while swallowing the error.
 */
package app.image;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public static boolean copyStream(InputStream input, OutputStream output, ProgressListener listener, int bufferSize)
            throws IOException {
        // available() is only an estimate, so a value of 0 or less falls back to a 500 KB total
        // that is used just for progress percentages.
        int totalSize = input.available();
        if (totalSize <= 0) totalSize = 500 * 1024; // 500 KB
        int current = 0;
        byte[] buffer = new byte[bufferSize];

        // Checked once before reading so the listener can cancel with zero bytes copied.
        if (shouldAbort(listener, current, totalSize)) {
            return false;
        }

        int c;
        while ((c = input.read(buffer, 0, bufferSize)) != -1) {
            output.write(buffer, 0, c);
            current += c;

            if (shouldAbort(listener, current, totalSize)) {
                return false;
            }
        }
        // The output is flushed only after a full copy; an abort returns false with the output
        // unflushed and both streams left open.
        output.flush();
        return true;
    }

    private static boolean shouldAbort(ProgressListener listener, int current, int totalSize) {
        if (listener != null && !listener.shouldContinue(current, totalSize)) {
            final int percentOfTotal = (current * 100 / totalSize);
            // A cancel request is honoured only below 75 percent: with totalSize 1000 and 800
            // bytes copied, the copy goes on.
            if (percentOfTotal < 75) {
                // aborting download
                return true;
            }
        }
        return false;
    }

    public static void drain(InputStream in) {
        byte[] buffer = new byte[32 * 1024];
        int count;
        try {
            // The bytes read are thrown away; only reaching the end of the stream matters.
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            }
        } catch (IOException e) {
            // ignored, the stream is closed below
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    public interface ProgressListener {
        boolean shouldContinue(int bytesCopied, int totalBytes);
    }
}
