package app.core;

import lombok.extern.slf4j.Slf4j;

/**
 * One slot of the wheel: a linked list of tasks, touched only by the timer thread.
 */
@Slf4j
final class TimerBucket {
    private Timeout head;
    private Timeout tail;

    /**
     * Appends at the tail; not synchronized, so only the timer thread may call it.
     */
    void addTimeout(Timeout timeout) {
        timeout.bucket = this;
        if (head == null) {
            head = tail = timeout;
        } else {
            tail.next = timeout;
            timeout.prev = tail;
            tail = timeout;
        }
    }

    /**
     * Runs the tasks due by deadline; later ones wait for a following turn of the wheel.
     */
    void expireTimeouts(long deadline, long tickDuration) {
        Timeout timeout = head;
        while (timeout != null) {
            // Saved first, because remove clears the links.
            Timeout next = timeout.next;
            // A cancelled task stays until the timer unlinks it from its cancelled queue.
            if (!timeout.isCancelled() && timeout.deadline <= deadline) {
                // Unlinked before it runs, so the task may schedule itself again.
                remove(timeout);
                try {
                    timeout.task.run();
                } catch (Throwable e) {
                    log.warn("timer task failed", e);
                }
            }
            timeout = next;
        }
    }

    void remove(Timeout timeout) {
        if (timeout.prev != null) {
            timeout.prev.next = timeout.next;
        } else {
            head = timeout.next;
        }
        if (timeout.next != null) {
            timeout.next.prev = timeout.prev;
        } else {
            tail = timeout.prev;
        }
        timeout.prev = null;
        timeout.next = null;
        timeout.bucket = null;
        // Every unlink lowers the timer's pending count.
        timeout.timer.pendingCount.decrementAndGet();
    }
}
