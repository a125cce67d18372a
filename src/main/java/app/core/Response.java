package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The response to one request. The body is kept until finish(), which writes it with its length;
 * after commit() (event streams, upgrades) every write goes straight to the connection.
 */
public final class Response implements HttpResponse {
    private final Session session;
    private final boolean keepAlive;
    /**
     * Stays OK unless setHeaders replaces it.
     */
    private Headers status = HttpConstants.OK;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean committed;

    Response(Session session, boolean keepAlive) {
        this.session = session;
        this.keepAlive = keepAlive;
    }

    @Override
    public OutputChannel getChannel() {
        return session.output;
    }

    @Override
    public void setHeaders(Headers headers) {
        this.status = headers;
    }

    @Override
    public void setHeader(String name, String value) {
        // Replaces every earlier value of this header; addHeader keeps them.
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(name, values);
    }

    @Override
    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    @Override
    public String getHeaderByName(String name) {
        List<String> values = headers.get(name);
        // Only the first value when the header was added more than once.
        return values == null ? null : values.get(0);
    }

    @Override
    public void setContentLength(long length) {
        setHeader(HeaderName.h, String.valueOf(length));
    }

    @Override
    public void setContentType(String contentType) {
        setHeader(HeaderName.i, contentType);
    }

    @Override
    public void writeBytesRange(byte[] bytes, int offset, int size) throws IOException {
        // Before commit the bytes are only buffered, so finish() can count them for the length.
        if (committed) {
            session.output.write(bytes, offset, size);
        } else {
            body.write(bytes, offset, size);
        }
    }

    @Override
    public void writeBytes(byte[] bytes) throws IOException {
        writeBytesRange(bytes, 0, bytes.length);
    }

    @Override
    public void flush() {
        // Buffered bodies go out in finish(); committed writes are already sent.
    }

    /**
     * Sends the status and headers now, without a length, for a body that follows as a stream.
     */
    void commit() throws IOException {
        // Set before the head is written, so finish() never sends a second head.
        committed = true;
        session.output.write(head());
    }

    /**
     * Sends the whole response, its length taken from the body written.
     */
    void finish() throws IOException {
        // The head already went out in commit() and each body write was sent as it came.
        if (committed) {
            return;
        }
        // A handler-set type is kept; the default applies only when none was set.
        if (!headers.containsKey(HeaderName.i.getName())) {
            setContentType("text/html; charset=utf-8");
        }
        // Taken from the buffered body, e.g. writing "hello" gives a length of 5.
        setContentLength(body.size());
        if (!keepAlive) {
            setHeader(HeaderName.f, "close");
        }
        // Head and body go out in one write; the extra 256 bytes leave room for the head.
        ByteArrayOutputStream all = new ByteArrayOutputStream(body.size() + 256);
        all.write(head());
        body.writeTo(all);
        session.output.write(all.toByteArray());
    }

    private byte[] head() {
        StringBuilder sb = new StringBuilder(Protocol.a.getName()).append(' ').append(status.code).append(' ').append(status.reason).append("\r\n");
        // Each value of a repeated header gets its own line.
        headers.forEach((name, values) -> values.forEach(v -> sb.append(name).append(": ").append(v).append("\r\n")));
        return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
