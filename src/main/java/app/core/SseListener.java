package app.core;

import java.io.IOException;

/**
 * Server-Sent Events callbacks: onOpen sets the stream headers, onReady gets the channel, onClose
 * runs once when the connection ends.
 */
public abstract class SseListener {

    /**
     * Overrides that skip super lose these headers; headers can still change because nothing is
     * sent yet.
     */
    public void onOpen(RequestContext request, ResponseWriter writer) throws IOException {
        writer.setContentType("text/event-stream;charset=utf-8");
        writer.setHeader(HeaderName.e, "no-cache");
    }

    public abstract void onReady(SseChannel channel) throws IOException;

    public void onClose() {
    }
}
