/*
 * The contract every tool's command line meets: the aliases it answers to, the option names it
 * accepts, its usage printed under a line prefix, and a run that turns parsed input into a
 * ReturnCode.
 */
package com.bm.xchange.toolkit.cli.spi;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;

import java.io.PrintWriter;
import java.util.Set;

/**
 * The command line interface of one tool.
 */
public interface ToolCLI {

    Set<String> getAliases();

    Set<String> getValidOptionNames();

    void printUsage(PrintWriter pw, String prefix);

    ReturnCode run(SystemConsole console, ProgramInput input);
}
