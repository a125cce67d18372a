/*
 * Fans connection and request events out to Plugin listeners in the order addListener registered
 * them, then hands the main work to the subclass's handleRequest and handleError. Its dispatch
 * methods are final, so subclasses change only those two steps, while plugins can veto requests or
 * replace channels.
 */
package app.core;

import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDispatcher<T> implements MessageProcessor<T>, NetMonitor {

    private final List<Plugin<T>> listeners = new ArrayList<>();

    @Override
    public final void dispatchPreHandle(Session session, int size) {
        for (var listener : listeners) {
            listener.preHandle(session, size);
        }
    }

    @Override
    public final void dispatchPostHandle(Session session, int size) {
        for (var listener : listeners) {
            listener.postHandle(session, size);
        }
    }

    @Override
    public final void dispatchOpen(Session session) {
        for (var listener : listeners) {
            listener.onOpen(session);
        }
    }

    @Override
    public final void dispatchClose(Session session) {
        for (var listener : listeners) {
            listener.onClose(session);
        }
    }

    @Override
    public final AsynchronousSocketChannel filterChannel(AsynchronousSocketChannel channel) {
        for (var listener : listeners) {
            // Each plugin receives the previous plugin's result; the first null ends the chain and
            // rejects the channel, and with no plugins the input comes back unchanged.
            if ((channel = listener.filterChannel(channel)) == null) {
                return null;
            }
        }
        return channel;
    }

    @Override
    public final void dispatchRequest(Request request, ServerContext context) {
        boolean next = true;
        // Every preProcess runs even after one returns false, so all plugins see the request;
        // handleRequest runs only when none refused, and always when the list is empty.
        for (var listener : listeners) {
            if (!listener.preProcess(request, context)) {
                next = false;
            }
        }
        //全部拦截器通过，就执行主流程
        if (next) {
            handleRequest(request, context);
        }
    }

    public abstract void handleRequest(Request request, ServerContext context);

    @Override
    public final void dispatchError(Request request, Response response, Throwable e) {
        handleError(request, response, e);
    }

    public abstract void handleError(Request request, Response response, Throwable e);

    public final void addListener(Plugin<T> listener) {
        listeners.add(listener);
    }


}
