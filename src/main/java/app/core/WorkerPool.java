/*
 * Recycles ByteBuffers. take hands out a cleared buffer of at least the requested capacity,
 * reusing a queued one when it is large enough. give puts buffers back, but only up to the size
 * limit.
 */
package app.core;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool of socket buffers: keeps at most size free buffers, heap or direct.
 */
public final class WorkerPool {
    private final Queue<ByteBuffer> free = new ConcurrentLinkedQueue<>();
    private final int size;
    private final boolean direct;

    public WorkerPool(int size, boolean direct) {
        this.size = size;
        this.direct = direct;
    }

    /**
     * A pooled buffer smaller than capacity is dropped and a new one is allocated. For example,
     * with a pooled 1024 buffer, take(2048) returns a fresh 2048 buffer.
     */
    ByteBuffer take(int capacity) {
        ByteBuffer buffer = free.poll();
        if (buffer == null || buffer.capacity() < capacity) {
            buffer = direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
        }
        // clear resets position and limit, so a reused buffer starts empty.
        return buffer.clear();
    }

    void give(ByteBuffer buffer) {
        // Once size buffers are free, further returned buffers are not kept.
        if (free.size() < size) {
            free.offer(buffer);
        }
    }

    /**
     * Drops the free buffers.
     */
    public void clean() {
        free.clear();
    }
}
