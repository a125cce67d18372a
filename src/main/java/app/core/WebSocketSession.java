package app.core;

/**
 * The upgraded connection's handshake request.
 */
public final class WebSocketSession {
}
