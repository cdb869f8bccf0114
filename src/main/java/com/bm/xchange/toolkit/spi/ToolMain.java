package com.bm.xchange.toolkit.spi;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.cli.util.ProgramInput;

import java.io.PrintWriter;

/**
 * A tool's entry point: hands out its command line interface.
 */
public interface ToolMain {

    ToolCLI getCLI();

    /**
     * Runs one command on the process's console and exits with its return code.
     */
    default void runAsMain(String[] args) {
        // SystemConsole flushes every message, so nothing written through it is lost when
        // System.exit ends the process.
        SystemConsole console = new SystemConsole(new PrintWriter(System.out), new PrintWriter(System.err));
        // System.exit ends the JVM, so nothing after runAsMain runs.
        System.exit(getCLI().run(console, new ProgramInput(args)).getCode());
    }
}
