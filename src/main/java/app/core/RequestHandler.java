/*
 * Runs handle on a server context and completes the given future with null in finally, even when
 * handle throws.
 */
package app.core;

import java.util.concurrent.CompletableFuture;

public interface RequestHandler {

    default void runAndComplete(ServerContext context, CompletableFuture future) throws Throwable {
        try {
            handle(context);
        } finally {
            future.complete(null);
        }
    }

    void handle(RequestContext context) throws Throwable;

    default void onIdle(ServerContext channel) {
    }

}
