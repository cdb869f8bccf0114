package com.bm.xchange.toolkit.cli.util;

/**
 * Outcome of a command; the process exits with its code.
 */
public enum ReturnCode {
    /**
     * The codes 0, 1 and 2 become the process exit status through runAsMain.
     */
    NO_ERROR(0),
    USER_ERROR(1),
    RESOURCE_ERROR(2);

    private final int code;

    ReturnCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
