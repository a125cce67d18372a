/*
 * Callback that receives raw message bytes together with their session and channel.
 */
package app.core;

public interface WebSocketListener {

    void onMessage(WebSocketSession session, WebSocketChannel channel, byte[] bytes);
}
