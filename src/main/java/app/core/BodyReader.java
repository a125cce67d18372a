/*
 * Parses one HTTP request at a time from the bytes buffered in a Session. decode() finds the blank
 * line that ends the headers, reads the request line and headers, and waits until the
 * Content-Length body has fully arrived. It then consumes exactly those bytes from the session and
 * fills the query and form parameters. Nothing is consumed while a request is incomplete, so
 * decode() can be called again as more bytes arrive. parts() later splits a multipart body already
 * held in a Request into FormParts that point into that body array.
 */
package app.core;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes HTTP/1.1 requests (Content-Length bodies) from a session's bytes, within the
 * configured header and body limits.
 */
public final class BodyReader {
    private static final byte[] HEAD_END = {'\r', '\n', '\r', '\n'};
    final ServerConfig config;

    public BodyReader(ServerConfig config) {
        this.config = config;
    }

    /**
     * The next complete request, or null until more bytes arrive. A malformed or oversized
     * request throws IllegalArgumentException.
     */
    Request decode(Session session) {
        byte[] d = session.data;
        int end = indexOf(d, session.size, HEAD_END, 0);
        // The limit is also checked before the terminator is found: with an 8192-byte limit, 9000
        // buffered bytes without a blank line are rejected instead of buffering further.
        if ((end < 0 ? session.size : end) > config.getMaxHeaderSize()) {
            throw new IllegalArgumentException("header too large");
        }
        if (end < 0) {
            return null;
        }
        String[] lines = new String(d, 0, end, StandardCharsets.UTF_8).split("\r\n");
        // The request line must split into exactly three tokens on single spaces; a doubled space
        // or a missing protocol is rejected.
        String[] first = lines[0].split(" ");
        if (first.length != 3) {
            throw new IllegalArgumentException("bad request line");
        }
        Request request = new Request();
        request.method = config.getValueCache().intern(first[0]);
        request.protocol = config.getValueCache().intern(first[2]);
        int q = first[1].indexOf('?');
        request.path = q < 0 ? first[1] : first[1].substring(0, q);
        request.query = q < 0 ? null : first[1].substring(q + 1);
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            // Header lines with no colon, or starting with one, are skipped rather than rejected.
            if (c > 0) {
                request.headers.put(config.getHeaderNameCache().intern(lines[i].substring(0, c).trim()),
                        config.getValueCache().intern(lines[i].substring(c + 1).trim()));
            }
        }
        String value = request.headers.get(HeaderName.h.getName());
        // No Content-Length means an empty body; a non-numeric value throws NumberFormatException,
        // which is itself an IllegalArgumentException.
        long length = value == null ? 0 : Long.parseLong(value);
        if (length < 0 || length > config.getMaxBodySize()) {
            throw new IllegalArgumentException("bad body size");
        }
        // Example: headers ending at offset 100 with Content-Length 20 need 124 bytes; with 110
        // buffered, decode() returns null and parses the headers again on the next call.
        int total = end + HEAD_END.length + (int) length;
        if (session.size < total) {
            return null;
        }
        request.body = Arrays.copyOfRange(d, end + HEAD_END.length, total);
        // The body already sits in its own array before the session drops these bytes.
        session.consume(total);
        value = request.headers.get(HeaderName.f.getName());
        // Keep-alive first requires server support. When the protocol matches Protocol.a, the
        // connection stays open unless Connection is close; otherwise it stays open only when
        // Connection is keep-alive. Both are compared ignoring case.
        request.keepAlive = config.isKeepAlive() && (Protocol.a.getName().equals(request.protocol)
                ? !"close".equalsIgnoreCase(value) : "keep-alive".equalsIgnoreCase(value));
        request.params = new LinkedHashMap<>();
        // Query parameters go in first and form fields after, so for a repeated name the query
        // values come first in the array.
        parseParams(request.query, request.params);
        value = request.headers.get(HeaderName.i.getName());
        if (value != null && value.startsWith("application/x-www-form-urlencoded")) {
            parseParams(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void parseParams(String text, Map<String, String[]> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int e = pair.indexOf('=');
            String name = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8);
            String value = e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8);
            // Example: a=1&a=2&b decodes to a=[1, 2] and b=[""], since repeated names grow the
            // array and a name without = gets an empty value.
            params.merge(name, new String[]{value}, (a, b) -> {
                String[] c = Arrays.copyOf(a, a.length + 1);
                c[a.length] = b[0];
                return c;
            });
        }
    }

    /**
     * Splits a multipart/form-data body into its parts.
     */
    static List<FormPart> parts(Request request) {
        List<FormPart> parts = new ArrayList<>();
        String type = request.headers.get(HeaderName.i.getName());
        int b;
        if (type == null || !type.startsWith("multipart/") || (b = type.indexOf("boundary=")) < 0) {
            return parts;
        }
        // Example: boundary="X"; charset=x yields X, with the quotes and everything after the
        // semicolon dropped.
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int pos = indexOf(body, body.length, dash, 0);
        // Stops at the closing boundary, which has - right after it, or when fewer than two bytes
        // follow.
        while (pos >= 0 && pos + dash.length + 2 <= body.length && body[pos + dash.length] != '-') {
            // Skips the CRLF after the boundary. Example: for --X\r\nH\r\n\r\nabc\r\n--X-- the
            // part headers start at 5 and the data at 10 with length 3, and pos moves to 15, where
            // --X-- ends the loop.
            int start = pos + dash.length + 2;
            int headEnd = indexOf(body, body.length, HEAD_END, start);
            int next = headEnd < 0 ? -1 : indexOf(body, body.length, delimiter, headEnd + 4);
            // A part missing its blank line or its following delimiter ends parsing; the parts
            // already found are still returned.
            if (next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            parts.add(new FormPart(attribute(head, "name"), attribute(head, "filename"), body, headEnd + 4, next - headEnd - 4));
            pos = next + 2;
        }
        return parts;
    }

    private static String attribute(String head, String name) {
        // The required ; or space before the name keeps name from matching inside filename=, and
        // only quoted values are found.
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, int size, byte[] target, int from) {
        outer:
        for (int i = from; i <= size - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
