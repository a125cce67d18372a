package app.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The upgraded connection's handshake request.
 */
@Getter
@AllArgsConstructor
public final class WebSocketSession {
    private final ServerContext context;
}
