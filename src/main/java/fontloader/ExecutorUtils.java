/*
 * Static helpers around a lazily started single-thread pool. createExecutor builds the pool, and
 * callers then either get a result back asynchronously on a Looper thread through
 * executeWithCallback or block for it with executeWithTimeout. The class can't be instantiated.
 */
package fontloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs TypefaceLoader's fetches off the calling thread.
 */
final class ExecutorUtils {

    private ExecutorUtils() {}

    /**
     * A single worker thread named threadName that runs at the given process priority and ends after
     * keepAliveMillis without work; the next task starts a new one.
     */
    static ExecutorService createExecutor(final String threadName, final int priority, int keepAliveMillis) {
        // Core size 0, maximum 1 and an unbounded deque: ThreadPoolExecutor grows past the core
        // size only when the queue refuses a task, which an unbounded deque never does. So tasks
        // queue up and run one at a time, in order, on at most one thread.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                return new Thread(threadName) {
                    @Override
                    public void run() {
                        // Set inside run, on the new thread itself, because
                        // Process.setThreadPriority applies to the calling thread.
                        Process.setThreadPriority(priority);
                        runnable.run();
                    }
                };
            }
        });
        // allowCoreThreadTimeOut throws IllegalArgumentException unless the keep-alive is
        // positive, so keepAliveMillis must be greater than 0.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Runs callable on executor and hands its result (null when it threw) to consumer on the looper of
     * the calling thread, or on the main looper when the caller has none.
     */
    static <T> void executeWithCallback(Executor executor, final Callable<T> callable, final Consumer<T> consumer) {
        // Captured on the caller's thread before submitting; calling Looper.myLooper on the worker
        // would give the worker's looper, not the caller's.
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    // Any Exception, checked or unchecked, becomes a null result, so the consumer
                    // can't tell a failure from a callable that returned null. An Error is not
                    // caught here.
                    result = null;
                }
                // Copied to a final local so the posted Runnable can capture it.
                final T value = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        consumer.accept(value);
                    }
                });
            }
        });
    }

    /**
     * Runs callable on executor and waits up to timeoutMillis for its result. A timeout is reported as
     * an InterruptedException, a failure of the callable as a RuntimeException.
     */
    static <T> T executeWithTimeout(ExecutorService executor, Callable<T> callable, int timeoutMillis)
            throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            // A timeout does not cancel the task here; it keeps running or stays queued on the
            // executor.
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The callable's own exception is the cause of the ExecutionException, which in turn
            // is the cause of this RuntimeException.
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            // The current thread's interrupt flag is not set; only the message "timeout" sets this
            // case apart from a real interruption.
            throw new InterruptedException("timeout");
        }
    }
}
