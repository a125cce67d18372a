package app.core;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface RequestContext {

    HttpResponse getHttpResponse();

    String getHeader(String name);

    RequestBody getBody() throws IOException;

    String getMethod();

    String getPath();

    String getQuery();

    String getRemoteAddress();

    String getContentType();

    String getParameter(String name);

    Map<String, String[]> getParameterMap();

    /**
     * Lists uploaded parts using a default PartFilter.
     */
    default Collection<FormPart> listFiles() throws IOException {
        return listFilesBy(new PartFilter());
    }

    Collection<FormPart> listFilesBy(PartFilter filter) throws IOException;

    default FormPart findFile(String name) throws IOException {
        // Returns the first part with a matching name, or null.
        return listFiles().stream().filter(part -> name.equals(part.getName())).findFirst().orElse(null);
    }

    String getProtocol();

    void writeResponse(ResponseData response) throws IOException;

    /**
     * Turns the response into a Server-Sent Events stream.
     */
    void startSse(SseListener listener) throws IOException;

    /**
     * Upgrades the connection to a WebSocket.
     */
    void startWebSocket(WebSocketListener listener) throws IOException;

}
