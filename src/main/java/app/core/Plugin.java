package app.core;

import java.nio.channels.AsynchronousSocketChannel;

/**
 * Server plugin; every method defaults to doing nothing and letting the request through.
 */
public interface Plugin<T> {

    /**
     * size is the byte count just read.
     */
    default void preHandle(Session session, int size) {
    }

    /**
     * size is the byte count of the chunk just written.
     */
    default void postHandle(Session session, int size) {
    }

    default void onOpen(Session session) {
    }

    default void onClose(Session session) {
    }

    /**
     * Returning null refuses the connection.
     */
    default AsynchronousSocketChannel filterChannel(AsynchronousSocketChannel channel) {
        // May return a different channel to use in place of this one.
        return channel;
    }

    /**
     * Returning false stops the request before the handler.
     */
    default boolean preProcess(Request request, ServerContext context) {
        return true;
    }
}
