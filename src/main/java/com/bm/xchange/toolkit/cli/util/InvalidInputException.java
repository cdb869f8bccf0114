package com.bm.xchange.toolkit.cli.util;

/**
 * A value given on the command line that cannot be used.
 */
public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}
