package com.almetor.sharkagent;

/** Holds the given lock from construction until the first close. */
final class TaskWakeLease implements AutoCloseable {
    interface Lock {
        void acquire(long timeoutMs);
        void release();
    }

    private final Lock lock;
    private boolean closed;

    TaskWakeLease(Lock lock) {
        this.lock = lock;
        // The lock is requested with a 300,000 ms timeout.
        lock.acquire(300_000L);
    }

    /**
     * The synchronized flag ensures release runs at most once, even when close is called
     * repeatedly or concurrently.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        lock.release();
    }
}
