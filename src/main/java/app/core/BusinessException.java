package app.core;

/**
 * Business failure; the code is not kept.
 */
public class BusinessException extends RuntimeException {

    /**
     * code is not stored, so callers cannot read it back.
     */
    public BusinessException(int code, String message) {
        super(message);
    }
}
