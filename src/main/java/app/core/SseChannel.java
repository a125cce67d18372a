package app.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An open event stream. The stream ends with the connection.
 */
public final class SseChannel {
    private final Session session;

    SseChannel(Session session) {
        this.session = session;
    }

    public static PayloadBuilder event() {
        return new PayloadBuilder();
    }

    public void send(MessageBuilder frame) throws IOException {
        // Written straight to the connection, since the response was committed.
        session.output.write(frame.build().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ends the stream after the events sent so far.
     */
    public void complete() {
        // Events already sent were written straight to the connection, so nothing is left to
        // flush.
        session.close();
    }

    public void close() {
        session.close();
    }
}
