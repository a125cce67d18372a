/*
 * Gives the application its view of one request: accessors over the decoded Request and its
 * Session, the Response it writes to, and two ways to take over the connection. Event streams and
 * WebSocket upgrades both commit the response headers at once and then register themselves on the
 * Session, which stops TcpServer from decoding further HTTP requests on that connection.
 */
package app.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One request on its connection, with its response.
 */
public final class ServerContext implements RequestContext {
    private final Session session;
    private final Request request;
    private final Response response;

    ServerContext(Session session, Request request, Response response) {
        this.session = session;
        this.request = request;
        this.response = response;
    }

    Response getResponse() {
        return response;
    }

    /**
     * Returns the server's read pool, the same WorkerPool that supplies each connection's read
     * buffer.
     */
    public WorkerPool getPool() {
        return session.server.readPool;
    }

    @Override
    public HttpResponse getHttpResponse() {
        return response;
    }

    @Override
    public String getHeader(String name) {
        return request.headers.get(name);
    }

    @Override
    public RequestBody getBody() {
        return new RequestBody(request.body);
    }

    @Override
    public String getMethod() {
        return request.method;
    }

    @Override
    public String getPath() {
        return request.path;
    }

    @Override
    public String getQuery() {
        return request.query;
    }

    @Override
    public String getRemoteAddress() {
        return session.getRemoteAddress();
    }

    @Override
    public String getContentType() {
        return getHeader(HeaderName.i.getName());
    }

    @Override
    public String getParameter(String name) {
        // request.params must already be filled by the decoder; for a name with several values,
        // only the first is returned.
        String[] values = request.params.get(name);
        return values == null ? null : values[0];
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return request.params;
    }

    @Override
    public List<FormPart> listFilesBy(PartFilter filter) {
        // Multipart parts are parsed from the body only on the first call and kept on the Request,
        // so later filters reuse the same list.
        if (request.parts == null) {
            request.parts = BodyReader.parts(request);
        }
        return request.parts.stream().filter(filter::accept).collect(Collectors.toList());
    }

    @Override
    public String getProtocol() {
        return request.protocol;
    }

    @Override
    public void writeResponse(ResponseData data) throws IOException {
        data.writeTo(response);
    }

    @Override
    public void startSse(SseListener listener) throws IOException {
        listener.onOpen(this, response);
        // The stream ends when the connection closes.
        response.setHeader(HeaderName.f, "close");
        // Committing sends the status and headers with no Content-Length, so the later finish()
        // does nothing and events go straight to the socket.
        response.commit();
        session.sse = listener;
        listener.onReady(new SseChannel(session));
    }

    @Override
    public void startWebSocket(WebSocketListener listener) throws IOException {
        String key = getHeader(HeaderName.q.getName());
        // Without the client key the upgrade is refused, and TcpServer then sends a normal 400
        // response.
        if (key == null) {
            response.setHeaders(HttpConstants.BAD_REQUEST);
            return;
        }
        byte[] sha1;
        try {
            // Accept value as RFC 6455 defines it: the SHA-1 of the trimmed client key joined with
            // the fixed GUID, Base64-encoded below.
            sha1 = MessageDigest.getInstance("SHA-1").digest((key.trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        response.setHeaders(HttpConstants.SWITCHING);
        response.setHeader(HeaderName.u, "websocket");
        response.setHeader(HeaderName.f, "Upgrade");
        response.setHeader("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(sha1));
        response.commit();
        session.ws = new WebSocketChannel(session, listener, new WebSocketSession());
    }
}
