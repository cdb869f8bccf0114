package com.bm.xchange.toolkit.workspace;

/**
 * A workspace setting whose value cannot be used.
 */
public class InvalidSettingValueException extends Exception {

    public InvalidSettingValueException(String setting, String value) {
        // For example, remote.protocol with ftp gives "ftp is an invalid value for setting
        // remote.protocol".
        super(value + " is an invalid value for setting " + setting);
    }
}
