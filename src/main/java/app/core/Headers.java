package app.core;

/**
 * Response status: code and reason phrase.
 */
public final class Headers {
    /**
     * Holds only the status line values, not header fields.
     */
    final int code;
    final String reason;

    Headers(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
