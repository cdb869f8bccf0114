package com.bm.xchange.toolkit.cli.util;

/**
 * Names a property and the invalid value that was given for it.
 */
public class InvalidValueException extends Exception {

    private final String property;
    private final String invalidValue;

    public InvalidValueException(String property, String invalidValue) {
        super(invalidValue + " is an invalid value for " + property);
        this.property = property;
        this.invalidValue = invalidValue;
    }

    public String getProperty() {
        return property;
    }

    public String getInvalidValue() {
        return invalidValue;
    }

    /**
     * Gives, for example, remote.protocol=ftp, the form used when several invalid values are
     * listed together.
     */
    public String formatPropertyValue() {
        return property + "=" + invalidValue;
    }
}
