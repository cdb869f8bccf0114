/*
 * Every tool's command passes through the final run method in this order: reject unknown options,
 * answer --help, load the bootstrap configuration, load the workspace of the current directory if
 * the tool requires one, and refuse tools that need OAuth until it is configured. Only after all
 * that does it hand over to the subclass's runInternal. Subclasses say what they need through
 * isWorkspaceRequired, isOAuthConfigNeeded and isOauthAlreadyConfigured, and they add options by
 * widening getValidOptionNames.
 */
package com.bm.xchange.toolkit.cli.spi;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Runs a tool's command: checks the options, answers help, loads the bootstrap configuration and,
 * where the tool needs them, the workspace and the OAuth configuration, then calls runInternal.
 */
public abstract class AbstractToolCLI implements ToolCLI {

    private static final String HELP_OPTION = "--help";

    private final BootstrapConfLoader bootstrapConfLoader;
    private final WorkspaceLoader workspaceLoader;
    protected final FileSystem fileSystem;

    /**
     * Null dependencies fail at construction rather than in the middle of a command.
     */
    protected AbstractToolCLI(BootstrapConfLoader bootstrapConfLoader, WorkspaceLoader workspaceLoader, FileSystem fileSystem) {
        this.bootstrapConfLoader = Objects.requireNonNull(bootstrapConfLoader);
        this.workspaceLoader = Objects.requireNonNull(workspaceLoader);
        this.fileSystem = Objects.requireNonNull(fileSystem);
    }

    @Override
    public Set<String> getValidOptionNames() {
        return Set.of(HELP_OPTION);
    }

    @Override
    public final ReturnCode run(SystemConsole console, ProgramInput input) {
        Set<String> validOptionNames = getValidOptionNames();
        // Keys are option names without values, so "-n=eu" is checked as "-n". The first unknown
        // option stops the run, even if --help was also given.
        for (String option : input.getOptions().keySet()) {
            if (!validOptionNames.contains(option)) {
                console.error("Unknown option: %s%n", option);
                return printUsageForError(console);
            }
        }
        // Help is answered before load(), so --help neither creates the configuration directory
        // nor needs a workspace.
        if (input.isOptionEnabled(HELP_OPTION)) {
            printUsage(console.writer(), "");
            console.writer().flush();
            return ReturnCode.NO_ERROR;
        }
        try {
            BootstrapConf bootstrapConf = bootstrapConfLoader.load();
            // Path.of("") is the current working directory. If it has no workspace.properties, the
            // IOException is reported below as a configuration failure.
            Optional<Workspace> workspace = isWorkspaceRequired()
                    ? Optional.of(workspaceLoader.load(Path.of(""))) : Optional.empty();
            // The workspace has already been loaded at this point, so a tool that needs both fails
            // on a missing workspace before the OAuth check.
            if (isOAuthConfigNeeded() && !isOauthAlreadyConfigured(bootstrapConf)) {
                console.error("Access Denied.%n");
                console.error("You will be able to use this toolkit once OAuth configuration is initialized.%n");
                return ReturnCode.RESOURCE_ERROR;
            }
            return runInternal(console, input, bootstrapConf, workspace);
        } catch (IOException e) {
            console.error("Cannot load configuration: %s%n", e);
            return ReturnCode.RESOURCE_ERROR;
        }
    }

    /**
     * workspace is present exactly when isWorkspaceRequired returned true.
     */
    protected abstract ReturnCode runInternal(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace);

    protected abstract boolean isWorkspaceRequired();

    protected abstract boolean isOAuthConfigNeeded();

    /**
     * True when the OAuth property file that the bootstrap configuration names holds a client.
     */
    protected abstract boolean isOauthAlreadyConfigured(BootstrapConf bootstrapConf) throws IOException;

    /**
     * Prints the usage for a command that was given wrongly.
     */
    protected ReturnCode printUsageForError(SystemConsole console) {
        // The usage goes to the output writer while the error line goes to the error writer. It is
        // flushed here because printUsage writes to the writer directly, without the console's
        // automatic flush.
        printUsage(console.writer(), "");
        console.writer().flush();
        return ReturnCode.USER_ERROR;
    }

    protected void printHelpSyntax(PrintWriter pw, String prefix, String alias) {
        // Example: prefix "  " and alias "site" print "  site [--help] " and then the help text,
        // indented by the prefix plus eight spaces.
        pw.printf("%s%s [%s] %n", prefix, alias, HELP_OPTION);
        pw.printf("%s        Print this help.%n", prefix);
    }

    protected void printHelpOption(PrintWriter pw, String prefix) {
        pw.printf("%s%s%n", prefix, HELP_OPTION);
        pw.printf("%s    Print this help.%n", prefix);
    }

    /**
     * Prints each option given, with its value where it has one.
     */
    protected void outputValues(SystemConsole console, ProgramInput input) {
        // The order follows the command line: "--host=a.com -r" prints "--host=a.com" and then
        // "-r". An option with an empty value, as in "--host=", prints as a bare name.
        input.getOptions().forEach((option, value) -> console.printf("%s%n", value.isEmpty() ? option : option + "=" + value));
    }
}
