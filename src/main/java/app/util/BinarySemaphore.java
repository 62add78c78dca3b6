/*
 * Wraps a java.util.concurrent Semaphore so that repeated release() calls cannot raise the count
 * above one. This lets it work as a signal or lock that several threads may free.
 */
package app.util;

import java.util.concurrent.Semaphore;

/**
 * A semaphore holding at most one permit.
 */
public class BinarySemaphore {
    private final Semaphore semaphore;

    public BinarySemaphore() {
        this(true);
    }

    public BinarySemaphore(boolean available) {
        semaphore = new Semaphore(available ? 1 : 0);
    }

    /** Waits, without being interruptible, until the permit is free and takes it. */
    public void acquire() {
        semaphore.acquireUninterruptibly();
    }

    /** Takes the permit if it is free. */
    public boolean tryAcquire() {
        return semaphore.tryAcquire();
    }

    /** Frees the permit; it never holds more than one. */
    public synchronized void release() {
        // The check and the release run under the object's lock. Two concurrent release calls on
        // an empty semaphore therefore add one permit, not two.
        if (semaphore.availablePermits() == 0)
            semaphore.release();
    }
}
