/*
 * Runs the single registered RequestHandler for each request and sends anything it throws to the
 * error path, which logs it and sets the error status. It also arms a timer for each session that
 * calls onIdle and closes the session if it is not busy and has been inactive for the configured
 * timeout.
 */
package app.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Hands each request to the application's handler, after the plugins.
 */
@Slf4j
public final class Router extends AbstractDispatcher<ServerContext> {
    final ServerConfig config;
    private RequestHandler handler;

    public Router(ServerConfig config) {
        this.config = config;
    }

    /**
     * Replaces any earlier handler, so only the last one added runs; with none set, each request
     * goes to dispatchError.
     */
    public void addFilter(RequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void handleRequest(Request request, ServerContext context) {
        try {
            handler.runAndComplete(context, new CompletableFuture<>());
        } catch (Throwable e) {
            dispatchError(request, context.getResponse(), e);
        }
    }

    @Override
    public void handleError(Request request, Response response, Throwable e) {
        log.error("500", e);
        response.setHeaders(HttpConstants.ERROR);
    }

    /**
     * Closes the session once it has been idle for the configured timeout, after the handler's
     * onIdle.
     */
    void watch(Session session) {
        long idle = config.getIdleTimeout();
        session.idleTask = HashedWheelTimer.defaultTimer.newTimeout(() -> {
            if (!session.busy && System.currentTimeMillis() - session.lastActive >= idle) {
                if (session.context != null) {
                    handler.onIdle(session.context);
                }
                session.close();
            }
        }, idle, TimeUnit.MILLISECONDS);
    }
}
