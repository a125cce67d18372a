package app.core;

import java.io.ByteArrayInputStream;

/**
 * The request body as a stream.
 */
public final class RequestBody extends ByteArrayInputStream {

    /**
     * Streams over the given array without copying it.
     */
    RequestBody(byte[] body) {
        super(body);
    }
}
