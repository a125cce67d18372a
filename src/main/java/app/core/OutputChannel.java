/*
 * Sends a byte range over the session's channel in buffer-sized chunks, blocking on each
 * asynchronous write, and per chunk updates the session's activity time and notifies the router.
 */
package app.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

/**
 * Writes bytes to the connection through a pooled buffer, one writer at a time; a write returns
 * when the bytes have been handed to the socket.
 */
public final class OutputChannel {
    private final Session session;

    OutputChannel(Session session) {
        this.session = session;
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    /**
     * Synchronized per channel so concurrent writers cannot interleave chunks. Example: 10000
     * bytes with a 4096-byte buffer go out as 4096, 4096 and 1808.
     */
    public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
        TcpServer server = session.server;
        ByteBuffer buffer = server.writePool.take(server.writeSize);
        try {
            while (length > 0) {
                int n = Math.min(length, buffer.capacity());
                buffer.clear();
                buffer.put(bytes, offset, n).flip();
                // A single write may send only part of the buffer, so it repeats until the buffer
                // is empty.
                while (buffer.hasRemaining()) {
                    session.channel.write(buffer).get();
                }
                offset += n;
                length -= n;
                session.lastActive = System.currentTimeMillis();
                server.router.dispatchPostHandle(session, n);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (ExecutionException e) {
            // The socket failure is unwrapped so callers see the original IOException.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } finally {
            server.writePool.give(buffer);
        }
    }
}
