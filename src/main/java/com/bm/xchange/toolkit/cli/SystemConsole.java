package com.bm.xchange.toolkit.cli;

import java.io.PrintWriter;

/**
 * The console a command talks to: messages to the output writer, errors to the error writer.
 */
public class SystemConsole {

    private final PrintWriter out;
    private final PrintWriter err;

    public SystemConsole(PrintWriter out, PrintWriter err) {
        this.out = out;
        this.err = err;
    }

    public void printf(String format, Object... args) {
        // Flushes each message at once, so output and errors keep the order they were written in,
        // even when both go to one writer.
        out.printf(format, args).flush();
    }

    public void error(String format, Object... args) {
        err.printf(format, args).flush();
    }

    public PrintWriter writer() {
        return out;
    }
}
