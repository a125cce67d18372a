/*
 * Holds one connection's socket and a growable array, data, whose first size bytes have been read
 * but not yet decoded. append moves each completed read out of the buffer into data, and consume
 * drops a decoded prefix. It also records activity for the idle timer and closes at most once: it
 * cancels the timer, closes the socket, and notifies the router and any event-stream listener.
 */
package app.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One client connection: the socket, the bytes read but not yet decoded, and the upgrade state.
 */
public final class Session {
    final TcpServer server;
    final AsynchronousSocketChannel channel;
    final ByteBuffer buffer;
    final OutputChannel output = new OutputChannel(this);
    byte[] data;
    int size;
    volatile long lastActive = System.currentTimeMillis();
    volatile boolean busy;
    Timeout idleTask;
    /**
     * The context of the latest request, handed to RequestHandler.onIdle.
     */
    volatile ServerContext context;
    volatile SseListener sse;
    volatile WebSocketChannel ws;
    private final AtomicBoolean closed = new AtomicBoolean();

    Session(TcpServer server, AsynchronousSocketChannel channel, ByteBuffer buffer) {
        this.server = server;
        this.channel = channel;
        this.buffer = buffer;
        this.data = new byte[buffer.capacity()];
    }

    /**
     * Moves the bytes just read from the buffer to data.
     */
    void append() {
        buffer.flip();
        int n = buffer.remaining();
        // Grows to double the length, or to exactly enough for a larger read; e.g. 6000 held plus
        // 4000 read on 8192 gives max(16384, 10000) = 16384.
        if (size + n > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + n));
        }
        buffer.get(data, size, n);
        size += n;
        buffer.clear();
    }

    void consume(int n) {
        System.arraycopy(data, n, data, 0, size - n);
        size -= n;
        // Once everything is consumed, a grown array shrinks back to buffer size so one large
        // request does not keep its memory.
        if (size == 0 && data.length > buffer.capacity()) {
            data = new byte[buffer.capacity()];
        }
    }

    public String getRemoteAddress() {
        try {
            return ((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    public void close() {
        // compareAndSet makes close idempotent when the read thread, the timer thread and
        // application code all call it.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        if (idleTask != null) {
            idleTask.cancel();
        }
        try {
            channel.close();
        } catch (IOException ignored) {
        }
        server.router.dispatchClose(this);
        if (sse != null) {
            sse.onClose();
        }
    }
}
