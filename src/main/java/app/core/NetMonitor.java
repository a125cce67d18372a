package app.core;

import java.nio.channels.AsynchronousSocketChannel;

/**
 * Connection events: accept, open, close, and bytes read (pre) or written (post).
 */
public interface NetMonitor {

    AsynchronousSocketChannel filterChannel(AsynchronousSocketChannel channel);

    void dispatchOpen(Session session);

    void dispatchClose(Session session);

    /**
     * size is the byte count of one read. For writes it is one buffer-sized chunk.
     */
    void dispatchPreHandle(Session session, int size);

    void dispatchPostHandle(Session session, int size);
}
