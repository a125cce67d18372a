/*
 * Abstracts an output that accepts strings or byte arrays and closes.
 */
package app.core;

public interface ByteSink {

    void writeString(String text);

    void writeBytes(byte[] content);

    void close();
}
