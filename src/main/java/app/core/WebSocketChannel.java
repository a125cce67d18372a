/*
 * Wraps outgoing text in single unmasked server frames and parses client frames directly from the
 * session's data, consuming a frame only once all its bytes have arrived. TcpServer calls decode
 * after each read, and the pong and close replies use the same frame builder as send.
 */
package app.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An upgraded WebSocket connection (RFC 6455): decodes client frames, sends text frames.
 */
public final class WebSocketChannel {
    private final Session session;
    private final WebSocketListener listener;
    private final WebSocketSession wss;

    WebSocketChannel(Session session, WebSocketListener listener, WebSocketSession wss) {
        this.session = session;
        this.listener = listener;
        this.wss = wss;
    }

    public void send(String text) {
        frame(0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    private void frame(int opcode, byte[] payload) {
        int n = payload.length;
        // The header size follows the length encoding: a 7-bit length up to 125, a 16-bit length
        // below 65536, otherwise a 64-bit length; e.g. a 300-byte payload gets a 4-byte header of
        // 126 followed by 0x01 0x2C.
        int head = n < 126 ? 2 : n < 65536 ? 4 : 10;
        byte[] frame = new byte[head + n];
        frame[0] = (byte) (0x80 | opcode);
        if (head == 2) {
            frame[1] = (byte) n;
        } else {
            frame[1] = (byte) (head == 4 ? 126 : 127);
            // Writes the length big-endian from the last header byte backwards; an int fills only
            // the low four bytes of the 64-bit field, and the upper bytes stay zero.
            for (int i = head - 1, v = n; i >= 2; i--, v >>>= 8) {
                frame[i] = (byte) v;
            }
        }
        System.arraycopy(payload, 0, frame, head, n);
        try {
            session.output.write(frame);
        } catch (IOException e) {
            // A failed write closes the session and is rethrown unchecked, so callers of send see
            // the failure.
            session.close();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Handles every complete frame in the session's data. Close is answered and ends the
     * connection, ping gets a pong, text and binary frames go to the listener.
     */
    void decode() {
        while (!session.isClosed()) {
            byte[] d = session.data;
            int size = session.size;
            if (size < 2) {
                return;
            }
            long len = d[1] & 0x7f;
            int pos = len == 126 ? 4 : len == 127 ? 10 : 2;
            if (size < pos) {
                return;
            }
            if (pos > 2) {
                len = 0;
                for (int i = 2; i < pos; i++) {
                    len = len << 8 | (d[i] & 0xff);
                }
            }
            // mask marks where the 4-byte masking key starts; when the mask bit is clear, pos
            // stays equal to it and the payload is copied without unmasking.
            int mask = pos;
            if ((d[1] & 0x80) != 0) {
                pos += 4;
            }
            if (size < pos + len) {
                return;
            }
            byte[] payload = Arrays.copyOfRange(d, pos, pos + (int) len);
            if (mask != pos) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= d[mask + (i & 3)];
                }
            }
            int opcode = d[0] & 0x0f;
            session.consume(pos + (int) len);
            if (opcode == 0x8) {
                frame(0x8, payload);
                session.close();
            } else if (opcode == 0x9) {
                frame(0xA, payload);
            } else if (opcode != 0xA) {
                listener.onMessage(wss, this, payload);
            }
        }
    }
}
