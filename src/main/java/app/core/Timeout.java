package app.core;

/**
 * A task on the HashedWheelTimer, repeated until cancel().
 */
public final class Timeout {
    final HashedWheelTimer timer;
    Runnable task;
    long deadline;
    TimerBucket bucket;
    Timeout next;
    Timeout prev;
    long remainingRounds;
    /**
     * 0 scheduled, 1 cancelled.
     */
    private volatile int state;

    Timeout(HashedWheelTimer timer, Runnable task, long deadline) {
        this.timer = timer;
        this.task = task;
        this.deadline = deadline;
    }

    public synchronized boolean cancel() {
        // A second cancel returns false; synchronized lets only one of racing callers win.
        if (state == 1) {
            return false;
        }
        state = 1;
        // The timer thread unlinks it on its next tick.
        timer.expiredTasks.add(this);
        return true;
    }

    public boolean isCancelled() {
        return state == 1;
    }

    int state() {
        return state;
    }

    /**
     * Not yet in a bucket: only the pending count drops.
     */
    void remove() {
        if (bucket != null) {
            bucket.remove(this);
        } else {
            timer.pendingCount.decrementAndGet();
        }
    }
}
