package app.core;

import java.io.IOException;

/**
 * A prepared response that writes itself.
 */
public interface ResponseData {

    /**
     * Sets status, headers and body through the given response.
     */
    void writeTo(HttpResponse response) throws IOException;
}
