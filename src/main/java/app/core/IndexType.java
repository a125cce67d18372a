/*
 * Enumerates index kinds whose toString gives their numeric code, e.g. Unique prints "3".
 */
package app.core;

public enum IndexType {
    Normal(1), Primary(2), Unique(3);
    private final int code;

    private IndexType(int code) {
        this.code = code;
    }

    @Override
    public final String toString() {
        return "" + this.code;
    }
}
