package app.core;

import lombok.Getter;

/**
 * Business failure with a code.
 */
public class BusinessException extends RuntimeException {
    @Getter
    private final int code;

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }
}
