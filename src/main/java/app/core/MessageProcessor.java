package app.core;

/**
 * Receives decoded requests and the errors raised while handling them.
 */
public interface MessageProcessor<T> {

    void dispatchRequest(Request request, ServerContext context);

    /**
     * Receives the request and response in use when e was raised.
     */
    void dispatchError(Request request, Response response, Throwable e);
}
