/*
 * Defines response output: headers, length, type and raw bytes, with default helpers that route
 * HeaderName keys through their names and serialize text or JSON onto writeBytes.
 */
package app.core;

import com.velsavan.kit.JsonKit;

import java.io.IOException;

public interface ResponseWriter {

    OutputChannel getChannel();

    void setHeaders(Headers headers);

    void setHeader(String name, String value);

    default void setHeader(HeaderName name, String value) {
        setHeader(name.getName(), value);
    }

    void addHeader(String name, String value);

    default String getHeaderValue(HeaderName name) {
        return getHeaderByName(name.getName());
    }

    String getHeaderByName(String name);

    void setContentLength(long length);

    void setContentType(String contentType);

    default void writeText(String text) throws IOException {
        // getBytes() uses the platform default charset and sets neither length nor content type.
        writeBytes(text.getBytes());
    }

    default void writeJson(Object object) throws IOException {
        byte[] json = JsonKit.toByte(object);
        // Length and type are set from the serialized bytes before writing, so they match the body
        // exactly.
        setContentLength(json.length);
        setContentType("application/json;charset=utf-8");
        writeBytes(json);
    }


    void writeBytesRange(byte[] bytes, int offset, int size) throws IOException;

    void writeBytes(byte[] bytes) throws IOException;

    void flush();

}
