package com.bm.xchange.toolkit.site.cli;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManager;
import com.bm.xchange.toolkit.cli.remote.http.auth.oauth.TokenManager;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientService;
import com.bm.xchange.toolkit.cli.spi.AbstractToolCLI;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.site.SiteClient;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * Command Line Interface Implementation for Register/Deregister the site with
 * host name with provided name.
 */
public class SiteCLI extends AbstractToolCLI {

    /**
     * Suffix stripped from file names when listing sites.
     */
    public static final String SITE_PROPERTIES_EXTENSION = "oauth.properties";

    private static final String NAME_LABEL = "Name";
    private static final String HOST_LABEL = "Host";
    private static final String SPACE = " ";
    private static final String SEPERATOR = "-";
    private static final String DEFAULT_SITE_NAME = "_default";

    private final SiteClient siteClient;
    private final ClientService clientService;
    private final HttpParamManager httpParamManager;
    private final TokenManager tokenManager;

    public SiteCLI(BootstrapConfLoader bootstrapConfLoader, WorkspaceLoader workspaceLoader,
                   FileSystem fileSystem, HttpParamManager httpParamManager,
                   SiteClient siteClient, ClientService clientService, TokenManager tokenManager) {

        super(bootstrapConfLoader, workspaceLoader, fileSystem);

        this.siteClient = Objects.requireNonNull(siteClient);
        this.httpParamManager = Objects.requireNonNull(httpParamManager);
        this.clientService = Objects.requireNonNull(clientService);
        this.tokenManager = Objects.requireNonNull(tokenManager);
    }

    @Override
    public Set<String> getAliases() {
        return Set.of("cpq-site-tool", "site");
    }

    @Override
    public Set<String> getValidOptionNames() {
        // Adds the inherited options and the HTTP options, so connection options are accepted
        // alongside the site options.
        Set<String> validOptionNames = new HashSet<>(super.getValidOptionNames());
        validOptionNames.addAll(httpParamManager.getValidOptionNames());
        validOptionNames.add("--force-update");
        validOptionNames.add("-f");
        validOptionNames.add("--register");
        validOptionNames.add("-r");
        validOptionNames.add("--name");
        validOptionNames.add("-n");
        validOptionNames.add("--verbose");
        validOptionNames.add("-v");
        validOptionNames.add("--list");
        validOptionNames.add("-l");
        validOptionNames.add("--deregister");
        validOptionNames.add("-d");

        return Collections.unmodifiableSet(validOptionNames);
    }

    @Override
    public void printUsage(PrintWriter pw, String prefix) {
        pw.printf("%sCPQ Site Tool%n", prefix);
        pw.printf("%s    Aliases: %s, %s%n", prefix, "cpq-site-tool", "site");
        pw.printf("%s    Description: Register/Deregister the site with provided host and name.%n", prefix);
        pw.printf("%s    Usage:%n", prefix);
        pw.printf("%s        %s [-n=<site_name> --host=<hostName> -r] %n", prefix, "cpq-site-tool");
        pw.printf("%s                Register the site and configure OAuth properties with the given name and host.%n", prefix);
        pw.printf("%s        %s [-n=<site_name> --host=<hostName> -f -r] %n", prefix, "cpq-site-tool");
        pw.printf("%s                Overrides the existing site property file with given host and name. Register a new site if the site with the given name doesn't exist.%n", prefix);
        pw.printf("%s        %s [-n=<site_name> -d] %n", prefix, "cpq-site-tool");
        pw.printf("%s                Deregister the site and remove the OAuth properties file for the given site.%n", prefix);
        pw.printf("%s        %s [-l] %n", prefix, "cpq-site-tool");
        pw.printf("%s                List all the registered sites.%n", prefix);
        printHelpSyntax(pw, prefix + "        ", "cpq-site-tool");

        pw.printf("%s    Options:%n", prefix);
        printHelpOption(pw, prefix + "        ");
        pw.printf("%s        %s, %s%n", prefix, "-h", "--host");
        pw.printf("%s            The host name needs to be registered/overridden.%n", prefix);
        pw.printf("%s                NOTE: value should not include protocol. e.g. --host=abcd.com..%n", prefix);
        pw.printf("%s        %s, %s%n", prefix, "-f", "--force-update");
        pw.printf("%s            Only if the site has already registered and needs to be overridden.%n", prefix);
        pw.printf("%s        %s, %s%n", prefix, "-r", "--register");
        pw.printf("%s            Register the site specified by %s or %s option.%n", prefix, "--host", "-h");
        pw.printf("%s                Cannot be combined with %s.%n", prefix, "--deregister");
        pw.printf("%s        %s, %s%n", prefix, "-n", "--name");
        pw.printf("%s            Name for your site. It is mandatory value for site command.%n", prefix);
        pw.printf("%s        %s, %s%n", prefix, "-d", "--deregister");
        pw.printf("%s            Deregister the site specified by %s or %s option.%n", prefix, "-n", "--name");
        pw.printf("%s                Cannot be combined with %s.%n", prefix, "--register");
        pw.printf("%s        %s, %s%n", prefix, "-l", "--list");
        pw.printf("%s            List all the registered sites.%n", prefix);
    }

    @Override
    protected ReturnCode runInternal(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace) {

        if (isVerbose(input)) {
            outputValues(console, input);
        }

        if (input.getNumArguments() > 0) {
            return printUsageForError(console);
        }

        if (input.isOptionEnabled("--list") || input.isOptionEnabled("-l")) {
            return registeredSiteList(console, bootstrapConf);
        }

        boolean register = input.isOptionEnabled("-r") || input.isOptionEnabled("--register");
        boolean deregister = input.isOptionEnabled("-d") || input.isOptionEnabled("--deregister");
        // Replaced once the action is known, so a failure message names the cancelled action.
        String actionTemplate = "Command Execution cancelled.%n";

        try {
            final String name = getNamePropertyValue(input);
            // Every later file lookup in this run resolves the OAuth file for this site name.
            bootstrapConf.setOAuth(name + ".oauth");
            // Checked after the name is read, so a missing name is reported before the conflicting
            // flags are.
            if (deregister && register) {
                console.error("%s and %s cannot be used in the same execution.%n", "--register", "--deregister");
                return ReturnCode.USER_ERROR;
            } else if (register) {
                actionTemplate = "Registration cancelled.%n";
                return register(console, input, bootstrapConf, workspace, name);
            } else if (deregister) {
                actionTemplate = "Deregistration cancelled.%n";
                return deregister(console, bootstrapConf);
            } else {
                return printUsageForError(console);
            }
        } catch (FatalCommandException e) {
            e.printUserMessage(console);
            console.printf(actionTemplate);
            return e.getReturnCode();
        }
    }

    /**
     * Registration order matters: the existing-name check, option parsing, host uniqueness, remote
     * registration, token cleanup, then the property file write.
     */
    private ReturnCode register(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace, String name) throws FatalCommandException {
        checkOathConfig(input, bootstrapConf);
        Map<String, String> props = siteClient.readPropertiesFromOptions(input);
        // A host is mandatory for registration even though the option parser does not enforce it.
        if (!props.containsKey("host.name")) {
            throw new FatalCommandException(ReturnCode.USER_ERROR, "Missing host.%n");
        }
        checkHostAlreadyRegistered(console, input, bootstrapConf, props.get("host.name"));
        ClientBean client = clientService.generateClient(props, false);
        RemoteConf remoteConf;
        try {
            remoteConf = httpParamManager.createRemoteConf(console, input, workspace, bootstrapConf);
        } catch (InvalidSettingValueException | InvalidInputException | IOException e) {
            throw new FatalCommandException(ReturnCode.USER_ERROR, "Cannot process settings: %s%n", e.getMessage());
        }

        ClientBean newClient = clientService.registerNewClient(client, remoteConf);
        if (props.containsKey("remote.protocol")) {
            newClient.setRemoteProtocol(props.get("remote.protocol"));
        }
        // With force, stale tokens for both the new host and the previously configured host are
        // removed before the file is overwritten.
        if (isForceOverride(input)) {
            clearTokenStores(bootstrapConf, remoteConf.getHost(), newClient.getScope());
        }

        // Written last, so any earlier failure leaves the existing property file untouched.
        clientService.writeOauthProperties(newClient, remoteConf.getHost(), bootstrapConf);
        console.printf("Registration Successful.%n");
        console.printf("OAuth Properties configured successfully for the host.%n");

        return ReturnCode.NO_ERROR;
    }

    /**
     * Fails if another site file already holds this host; with force, that other site's file is
     * deleted instead, except the default site's file.
     */
    private void checkHostAlreadyRegistered(SystemConsole console, ProgramInput input, BootstrapConf bootStrapConf, String host) throws FatalCommandException {
        try {

            List<Path> authFileList =siteClient.getAuthFileList(bootStrapConf);
            if (authFileList.size() > 0) {
                for (Path path : authFileList) {
                    Properties properties;
                    try {
                        properties = fileSystem.readPropertiesFile(path, StandardCharsets.UTF_8);
                        // This site's own file is left for the final write to replace.
                        if (host.equals(properties.get("host.name")) && !path.equals(bootStrapConf.getConfFileLocation(bootStrapConf.getOAuthFile()))) {
                            String fileName = path.getFileName().toString();
                            // The default site's file is never deleted here, even with force; its
                            // owner is reported as an error instead.
                            if (isForceOverride(input) && !"oauth.properties".equals(fileName)) {
                                //Actual deletion needed if host exist with other site name.
                                fileSystem.delete(path);
                                console.printf("Deleted existing site properties with name %s.%n", properties.get("client.name"));
                            } else {
                                String siteName = (String) properties.get("client.name");
                                if (null == siteName || siteName.isBlank()) {
                                    siteName = DEFAULT_SITE_NAME;
                                }
                                throw new FatalCommandException(ReturnCode.USER_ERROR, "Host already registered with name %s.%n",siteName);
                            }
                        }
                    } catch (IOException e) {
                        // Unreadable files are skipped, so they never block registration.
                        continue;
                    }
                }
            }
        } catch (IOException e) {
            // Only a failure to list the configuration directory reaches this point.
            throw new FatalCommandException(ReturnCode.USER_ERROR, "Configuration not found.%n");
        }
    }

    /**
     * Refuses to overwrite an existing non-empty OAuth file for this name unless force is given.
     */
    private void checkOathConfig(ProgramInput input, BootstrapConf bootstrapConf) throws FatalCommandException {
        try {
            if (isOauthAlreadyConfigured(bootstrapConf) && !isForceOverride(input)) {
                throw new FatalCommandException(ReturnCode.USER_ERROR, (console) -> {
                    console.printf("Site already registered with this name. Please use force option [-f] to override.%n");
                    console.printf("Please check site tool help for more details.%n");
                });
            }
        } catch (IOException ex) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, (console) -> {
                console.printf("Access Denied.%n");
                console.printf("You will be able to use this toolkit once OAuth configuration is initialized.%n");
            });
        }   
    }

    /**
     * A missing file or an empty property file counts as not configured; a blank name falls back
     * to "oauth".
     */
    protected boolean isOauthAlreadyConfigured(BootstrapConf bootStrapConf) throws IOException {
        String fileName = bootStrapConf.getOAuthFile().isBlank() ? "oauth" : bootStrapConf.getOAuthFile();
        Path oauth = bootStrapConf.getConfFileLocation(fileName);

        if (fileSystem.notExists(oauth)) {
            return false;
        }

        Properties properties = fileSystem.readPropertiesFile(oauth, StandardCharsets.UTF_8);
        return properties.size() > 0;
    }

    /**
     * Deletes the token store for the new host and scope, then the one recorded in the current
     * OAuth file.
     */
    private void clearTokenStores(BootstrapConf bootStrapConf, String host, String scopes) throws FatalCommandException {
        try {
            tokenManager.deleteTokenStoreFile(bootStrapConf, host, scopes);
            deleteExistingTokenStore(bootStrapConf);
        } catch (IOException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, (console) -> {
                console.printf("Access Denied.%n");
                console.printf("You will be able to use this toolkit once OAuth configuration is initialized.%n");
            });
        }
    }

    /**
     * Reads the host and scope from the current OAuth file, if present, and deletes their token
     * store; no file means nothing is deleted.
     */
    private void deleteExistingTokenStore(BootstrapConf bootStrapConf) throws FatalCommandException {
        Path oauth = bootStrapConf.getConfFileLocation(bootStrapConf.getOAuthFile());
        try {
            if (fileSystem.exists(oauth)) {
                Properties existingConf = fileSystem.readPropertiesFile(oauth, StandardCharsets.UTF_8);
                String existingHost = existingConf.getProperty("host.name");
                String existingScope = existingConf.getProperty("scope");
                tokenManager.deleteTokenStoreFile(bootStrapConf, existingHost, existingScope);
            }
        } catch (IOException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, (console) -> {
                console.printf("Access Denied.%n");
                console.printf("You will be able to use this toolkit once OAuth configuration is initialized.%n");
            });
        }
    }

    private boolean isForceOverride(ProgramInput input) {
        return input.isOptionEnabled("--force-update", "-f");
    }

    private boolean isVerbose(ProgramInput input) {
        return input.isOptionEnabled("--verbose", "-v");
    }

    @Override
    protected boolean isWorkspaceRequired() {
        // Site management runs without a workspace or an existing OAuth setup, since it is the
        // step that creates one.
        return false;
    }

    @Override
    protected boolean isOAuthConfigNeeded() {
        return false;
    }

    /**
     * Requires a non-blank name other than "_default"; the default site cannot be registered or
     * deregistered by name.
     */
    private String getNamePropertyValue(ProgramInput input) throws FatalCommandException {
        if (input.isOptionEnabled("--name") || input.isOptionEnabled("-n"))  {
            Optional<String> name = input.getOptionValue("--name", "-n");
            if(name.isPresent() && !name.get().isBlank()) {
                String siteName = name.get();
                if (!DEFAULT_SITE_NAME.equals(siteName)) {
                    return name.get();
                }
                throw new FatalCommandException(ReturnCode.USER_ERROR, "You cannot perform this action on default site.%n");
            }
        }
        throw new FatalCommandException(ReturnCode.USER_ERROR, "Missing name.%n");
    }

    /**
     * Prints an aligned name/host table. Returns RESOURCE_ERROR when no site files exist.
     */
    private ReturnCode registeredSiteList(SystemConsole console, BootstrapConf bootstrapConf) {

        try {

            List<Path> authFileList = siteClient.getAuthFileList(bootstrapConf);
            if (authFileList.size() > 0) {
                String maxName = authFileList.stream().map(file -> file.getFileName().toString()
                        .replace(SITE_PROPERTIES_EXTENSION, "")).max(Comparator.comparingInt(String::length)).get();
                // The column is two characters wider than the longest name, and at least as wide
                // as "_default". Example: longest "europe" (6) gives width 10, since "_default" is
                // 8.
                int maxLength = maxName.length() >= DEFAULT_SITE_NAME.length() ? maxName.length() + 2
                        : DEFAULT_SITE_NAME.length() + 2;
                PrintWriter pw = console.writer();
                pw.printf("%s", NAME_LABEL);
                pw.printf("%s", SPACE.repeat(maxLength - NAME_LABEL.length()));
                pw.printf("%s%n", HOST_LABEL);
                pw.printf("%s%n", SEPERATOR.repeat((maxLength + NAME_LABEL.length() + HOST_LABEL.length())));
                // Files that cannot be read are skipped, so the table may list fewer rows than
                // files.
                for (Path path : authFileList) {
                    try {
                        Properties properties = fileSystem.readPropertiesFile(path, StandardCharsets.UTF_8);
                        String name = (String) properties.get("client.name");
                        if (null == name || name.isBlank()) {
                            name = DEFAULT_SITE_NAME;
                        }
                        pw.printf("%s", name);
                        int space = maxLength - name.length();
                        pw.printf("%s", SPACE.repeat(space));
                        pw.printf("%s%n", properties.get("host.name"));
                    } catch (IOException e) {
                        continue;
                    }
                }

                pw.flush();
            } else {
                console.printf("No site is registered. Please run 'site' tool to register site.%n");
                return ReturnCode.RESOURCE_ERROR;
            }

        } catch (IOException e) {
            console.printf("Configuration not found.%n");
            return ReturnCode.RESOURCE_ERROR;
        }

        return ReturnCode.NO_ERROR;

    }

    /**
     * Token stores are removed before the property file, because their host and scope are read
     * from that file.
     */
    private ReturnCode deregister(SystemConsole console, BootstrapConf bootStrapConf) throws FatalCommandException {
        Path oauth = bootStrapConf.getConfFileLocation(bootStrapConf.getOAuthFile());
        deleteExistingTokenStore(bootStrapConf);
        try {
            fileSystem.delete(oauth);
        } catch (IOException e) {
            // A failed delete, including a missing file, is reported as an unregistered name.
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "No site is registered with given name.%n");
        }
        console.printf("Site details deregistered succesfully.%n");

        return ReturnCode.NO_ERROR;
    }
}
