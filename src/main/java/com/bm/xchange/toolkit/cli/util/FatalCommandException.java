package com.bm.xchange.toolkit.cli.util;

import com.bm.xchange.toolkit.cli.SystemConsole;

import java.util.function.Consumer;

/**
 * Ends a command: carries the return code and the message that the user is shown.
 */
public class FatalCommandException extends Exception {

    private final ReturnCode returnCode;
    private final Consumer<SystemConsole> userMessage;

    public FatalCommandException(ReturnCode returnCode, String format, Object... args) {
        // One format and its arguments build both the exception message and the user message, so
        // both read the same.
        super(String.format(format, args));
        this.returnCode = returnCode;
        this.userMessage = console -> console.printf(format, args);
    }

    /**
     * The message is what the given printer writes to the console.
     */
    public FatalCommandException(ReturnCode returnCode, Consumer<SystemConsole> userMessage) {
        // No exception message is set here, so getMessage returns null.
        this.returnCode = returnCode;
        this.userMessage = userMessage;
    }

    public void printUserMessage(SystemConsole console) {
        userMessage.accept(console);
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
