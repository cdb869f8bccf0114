/*
 * Runs the site command, which lists, registers and deregisters sites, each kept as an OAuth
 * properties file in the configuration directory. runInternal rejects positional arguments and
 * handles listing first. It then reads the mandatory site name and points the bootstrap
 * configuration at that site's OAuth file before choosing register or deregister. Registration
 * checks for existing configuration and duplicate hosts, builds and registers a client, clears
 * token stores under force, and writes the new properties. Fatal errors from any of these steps
 * are caught in runInternal, which prints the message and then a cancellation line for the chosen
 * action.
 */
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
     * This suffix is stripped from file names when listing. It is also compared with whole file
     * names to recognise the default site's file, which has no name prefix.
     */
    public static final String SITE_PROPERTIES_EXTENSION = "oauth.properties";

    private static final String NAME_LABEL = "Name";
    private static final String HOST_LABEL = "Host";
    private static final String SPACE = " ";
    private static final String SEPERATOR = "-";
    /**
     * Reserved name: it cannot be passed as the site name, and it is shown for files whose
     * client.name is missing or blank.
     */
    private static final String DEFAULT_SITE_NAME = "_default";

    private final SiteClient siteClient;
    private final ClientService clientService;
    private final HttpParamManager httpParamManager;
    private final TokenManager tokenManager;

    /**
     * Any null collaborator fails here at construction rather than during the first command.
     */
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
        return Set.of(SiteConstants.SITE_PRIMARY_ALIAS, SiteConstants.SITE_SECONDARY_ALIAS);
    }

    @Override
    public Set<String> getValidOptionNames() {
        // Starts from the base options and the HTTP options, so this command accepts those plus
        // its own. The copy is returned unmodifiable.
        Set<String> validOptionNames = new HashSet<>(super.getValidOptionNames());
        validOptionNames.addAll(httpParamManager.getValidOptionNames());
        validOptionNames.add(SiteConstants.FORCE_OPTION);
        validOptionNames.add(SiteConstants.FORCE_OPTION_SHORT);
        validOptionNames.add(SiteConstants.REGISTER_OPTION);
        validOptionNames.add(SiteConstants.REGISTER_OPTION_SHORT);
        validOptionNames.add(SiteConstants.NAME_OPTION);
        validOptionNames.add(SiteConstants.NAME_OPTION_SHORT);
        validOptionNames.add("--verbose");
        validOptionNames.add("-v");
        validOptionNames.add(SiteConstants.LIST_OPTION);
        validOptionNames.add(SiteConstants.LIST_OPTION_SHORT);
        validOptionNames.add(SiteConstants.DEREGISTER_OPTION);
        validOptionNames.add(SiteConstants.DEREGISTER_OPTION_SHORT);

        return Collections.unmodifiableSet(validOptionNames);
    }

    @Override
    public void printUsage(PrintWriter pw, String prefix) {
        // Every line begins with the caller's prefix so the text can nest inside a larger help
        // listing.
        pw.printf("%sCPQ Site Tool%n", prefix);
        pw.printf("%s    Aliases: %s, %s%n", prefix, SiteConstants.SITE_PRIMARY_ALIAS, SiteConstants.SITE_SECONDARY_ALIAS);
        pw.printf("%s    Description: Register/Deregister the site with provided host and name.%n", prefix);
        pw.printf("%s    Usage:%n", prefix);
        pw.printf("%s        %s [-n=<site_name> --host=<hostName> -r] %n", prefix, SiteConstants.SITE_PRIMARY_ALIAS);
        pw.printf("%s                Register the site and configure OAuth properties with the given name and host.%n", prefix);
        pw.printf("%s        %s [-n=<site_name> --host=<hostName> -f -r] %n", prefix, SiteConstants.SITE_PRIMARY_ALIAS);
        pw.printf("%s                Overrides the existing site property file with given host and name. Register a new site if the site with the given name doesn't exist.%n", prefix);
        pw.printf("%s        %s [-n=<site_name> -d] %n", prefix, SiteConstants.SITE_PRIMARY_ALIAS);
        pw.printf("%s                Deregister the site and remove the OAuth properties file for the given site.%n", prefix);
        pw.printf("%s        %s [-l] %n", prefix, SiteConstants.SITE_PRIMARY_ALIAS);
        pw.printf("%s                List all the registered sites.%n", prefix);
        printHelpSyntax(pw, prefix + "        ", SiteConstants.SITE_PRIMARY_ALIAS);

        pw.printf("%s    Options:%n", prefix);
        printHelpOption(pw, prefix + "        ");
        pw.printf("%s        %s, %s%n", prefix, "-h", "--host");
        pw.printf("%s            The host name needs to be registered/overridden.%n", prefix);
        pw.printf("%s                NOTE: value should not include protocol. e.g. --host=abcd.com..%n", prefix);
        pw.printf("%s        %s, %s%n", prefix, SiteConstants.FORCE_OPTION_SHORT, SiteConstants.FORCE_OPTION);
        pw.printf("%s            Only if the site has already registered and needs to be overridden.%n", prefix);
        pw.printf("%s        %s, %s%n", prefix, SiteConstants.REGISTER_OPTION_SHORT, SiteConstants.REGISTER_OPTION);
        pw.printf("%s            Register the site specified by %s or %s option.%n", prefix, "--host", "-h");
        pw.printf("%s                Cannot be combined with %s.%n", prefix, SiteConstants.DEREGISTER_OPTION);
        pw.printf("%s        %s, %s%n", prefix, SiteConstants.NAME_OPTION_SHORT, SiteConstants.NAME_OPTION);
        pw.printf("%s            Name for your site. It is mandatory value for site command.%n", prefix);
        pw.printf("%s        %s, %s%n", prefix, SiteConstants.DEREGISTER_OPTION_SHORT, SiteConstants.DEREGISTER_OPTION);
        pw.printf("%s            Deregister the site specified by %s or %s option.%n", prefix, SiteConstants.NAME_OPTION_SHORT, SiteConstants.NAME_OPTION);
        pw.printf("%s                Cannot be combined with %s.%n", prefix, SiteConstants.REGISTER_OPTION);
        pw.printf("%s        %s, %s%n", prefix, SiteConstants.LIST_OPTION_SHORT, SiteConstants.LIST_OPTION);
        pw.printf("%s            List all the registered sites.%n", prefix);
    }

    @Override
    protected ReturnCode runInternal(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace) {

        // Verbose output comes before validation, so the given options are echoed even when the
        // command then fails.
        if (isVerbose(input)) {
            outputValues(console, input);
        }

        // The command takes options only; any positional argument prints usage as an error.
        if (input.getNumArguments() > 0) {
            return printUsageForError(console);
        }

        // Listing takes priority over every other option and needs no name, so -l combined with -r
        // still only lists.
        if (input.isOptionEnabled(SiteConstants.LIST_OPTION) || input.isOptionEnabled(SiteConstants.LIST_OPTION_SHORT)) {
            return registeredSiteList(console, bootstrapConf);
        }

        boolean register = input.isOptionEnabled(SiteConstants.REGISTER_OPTION_SHORT) || input.isOptionEnabled(SiteConstants.REGISTER_OPTION);
        boolean deregister = input.isOptionEnabled(SiteConstants.DEREGISTER_OPTION_SHORT) || input.isOptionEnabled(SiteConstants.DEREGISTER_OPTION);
        // This default cancellation text applies when a failure occurs before an action is chosen,
        // for example a missing name.
        String actionTemplate = SiteConstants.EXECUTION_CANCELLED;

        try {
            // The name is read before the mixed-option check, so -r -d without a name reports the
            // missing name first. setOAuth must run before register or deregister, because both
            // resolve the site's file through getOAuthFile.
            final String name = getNamePropertyValue(input);
            bootstrapConf.setOAuth(name + ".oauth");
            if (deregister && register) {
                console.error(SiteConstants.MIXED_OPTIONS, SiteConstants.REGISTER_OPTION, SiteConstants.DEREGISTER_OPTION);
                return ReturnCode.USER_ERROR;
            } else if (register) {
                actionTemplate = SiteConstants.REGISTRATION_CANCELLED;
                return register(console, input, bootstrapConf, workspace, name);
            } else if (deregister) {
                actionTemplate = SiteConstants.DEREGISTRATION_CANCELLED;
                return deregister(console, bootstrapConf);
            } else {
                // With neither action given, usage is printed as an error.
                return printUsageForError(console);
            }
        } catch (FatalCommandException e) {
            e.printUserMessage(console);
            console.printf(actionTemplate);
            return e.getReturnCode();
        }
    }

    /**
     * Local checks run before anything is sent to the remote service: existing configuration,
     * option values, presence of a host, and duplicate hosts. Under force, the duplicate check may
     * already have deleted another site's file before the client is generated.
     */
    private ReturnCode register(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace, String name) throws FatalCommandException {
        checkOathConfig(input, bootstrapConf);
        Map<String, String> props = siteClient.readPropertiesFromOptions(input);
        // The host must arrive through --host or -h; without it, registration stops with a user
        // error.
        if (!props.containsKey("host.name")) {
            throw new FatalCommandException(ReturnCode.USER_ERROR, SiteConstants.MISSING_HOST);
        }
        checkHostAlreadyRegistered(console, input, bootstrapConf, props.get("host.name"));
        ClientBean client = clientService.generateClient(props, false);
        RemoteConf remoteConf;
        try {
            // Settings errors of any of the three kinds are reported as one user error that
            // carries the original message.
            remoteConf = httpParamManager.createRemoteConf(console, input, workspace, bootstrapConf);
        } catch (InvalidSettingValueException | InvalidInputException | IOException e) {
            throw new FatalCommandException(ReturnCode.USER_ERROR, "Cannot process settings: %s%n", e.getMessage());
        }

        ClientBean newClient = clientService.registerNewClient(client, remoteConf);
        // The protocol is applied to the returned client after the remote call and just before the
        // properties are written.
        if (props.containsKey("remote.protocol")) {
            newClient.setRemoteProtocol(props.get("remote.protocol"));
        }
        // Under force, the token stores for the new host and scope, and for the file being
        // replaced, are removed before writing. deleteExistingTokenStore reads the old host and
        // scope from that file, so it must run before the file is overwritten.
        if (isForceOverride(input)) {
            clearTokenStores(bootstrapConf, remoteConf.getHost(), newClient.getScope());
        }

        clientService.writeOauthProperties(newClient, remoteConf.getHost(), bootstrapConf);
        console.printf(SiteConstants.REGISTRATION_SUCCESSFUL);
        console.printf(SiteConstants.CONFIGURATION_COMPLETED);

        return ReturnCode.NO_ERROR;
    }

    /**
     * Scans every OAuth file for the same host.name, skipping the file of the site being
     * registered. Under force, another named site's file with that host is deleted; otherwise a
     * duplicate throws with the owning site's name. Unreadable files are skipped, while a failure
     * to list the directory is reported as missing configuration.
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
                            // The bare default file is never deleted here, so a host it holds
                            // blocks registration even with force.
                            if (isForceOverride(input) && !SITE_PROPERTIES_EXTENSION.equals(fileName)) {
                                //Actual deletion needed if host exist with other site name.
                                fileSystem.delete(path);
                                console.printf(SiteConstants.DELETED_SITE, properties.get("client.name"));
                            } else {
                                String siteName = (String) properties.get("client.name");
                                // A file without client.name belongs to the default site.
                                if (null == siteName || siteName.isBlank()) {
                                    siteName = DEFAULT_SITE_NAME;
                                }
                                throw new FatalCommandException(ReturnCode.USER_ERROR, SiteConstants.DUPLICATE_HOST,siteName);
                            }
                        }
                    } catch (IOException e) {
                        continue;
                    }
                }
            }
        } catch (IOException e) {
            throw new FatalCommandException(ReturnCode.USER_ERROR, SiteConstants.CONFIGURATION_NOT_FOUND);
        }
    }

    /**
     * Refuses to replace a site whose file already holds properties unless force is given. An I/O
     * failure during the check becomes a resource error rather than a user error.
     */
    private void checkOathConfig(ProgramInput input, BootstrapConf bootstrapConf) throws FatalCommandException {
        try {
            if (isOauthAlreadyConfigured(bootstrapConf) && !isForceOverride(input)) {
                throw new FatalCommandException(ReturnCode.USER_ERROR, (console) -> {
                    console.printf(SiteConstants.CONFIGURATION_EXISTS_MESSAGE);
                    console.printf(SiteConstants.SITE_HELP);
                });
            }
        } catch (IOException ex) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, (console) -> {
                console.printf("Access Denied.%n");
                console.printf("You will be able to use this toolkit once OAuth configuration is initialized.%n");
            });
        }   
    }

    protected boolean isOauthAlreadyConfigured(BootstrapConf bootStrapConf) throws IOException {
        // A blank OAuth file name falls back to oauth. The file counts as configured only if it
        // exists and has at least one property, so an empty file can be overwritten without force.
        String fileName = bootStrapConf.getOAuthFile().isBlank() ? "oauth" : bootStrapConf.getOAuthFile();
        Path oauth = bootStrapConf.getConfFileLocation(fileName);

        if (fileSystem.notExists(oauth)) {
            return false;
        }

        Properties properties = fileSystem.readPropertiesFile(oauth, StandardCharsets.UTF_8);
        return properties.size() > 0;
    }

    /**
     * Deletes the token store for the newly registered host and scopes, then the one recorded in
     * the current site file. An I/O failure in either step becomes an access-denied resource
     * error.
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
     * Reads host.name and scope from this site's current file and deletes the matching token
     * store. Nothing is removed when the file is absent, and missing keys pass null to the token
     * manager.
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
        return input.isOptionEnabled(SiteConstants.FORCE_OPTION, SiteConstants.FORCE_OPTION_SHORT);
    }

    private boolean isVerbose(ProgramInput input) {
        return input.isOptionEnabled("--verbose", "-v");
    }

    /**
     * Neither a workspace nor prior OAuth configuration is required, because this command writes
     * that configuration itself.
     */
    @Override
    protected boolean isWorkspaceRequired() {
        return false;
    }

    @Override
    protected boolean isOAuthConfigNeeded() {
        return false;
    }

    /**
     * The name is accepted from either option. No name or a blank value gives MISSING_NAME, and
     * the reserved default name is refused, so it can never be registered or deregistered by name.
     */
    private String getNamePropertyValue(ProgramInput input) throws FatalCommandException {
        if (input.isOptionEnabled(SiteConstants.NAME_OPTION) || input.isOptionEnabled(SiteConstants.NAME_OPTION_SHORT))  {
            Optional<String> name = input.getOptionValue(SiteConstants.NAME_OPTION, SiteConstants.NAME_OPTION_SHORT);
            if(name.isPresent() && !name.get().isBlank()) {
                String siteName = name.get();
                if (!DEFAULT_SITE_NAME.equals(siteName)) {
                    return name.get();
                }
                throw new FatalCommandException(ReturnCode.USER_ERROR, SiteConstants.ACTION_NOT_ALLOWED);
            }
        }
        throw new FatalCommandException(ReturnCode.USER_ERROR, SiteConstants.MISSING_NAME);
    }

    /**
     * Prints a two-column table of site names and hosts. The name column is as wide as the longest
     * file-name prefix or the default name, whichever is longer, plus two. For example, files
     * prod.oauth.properties and oauth.properties give the prefixes prod and an empty string, so
     * the width is 8 + 2 = 10.
     */
    private ReturnCode registeredSiteList(SystemConsole console, BootstrapConf bootstrapConf) {

        try {

            List<Path> authFileList = siteClient.getAuthFileList(bootstrapConf);
            if (authFileList.size() > 0) {
                String maxName = authFileList.stream().map(file -> file.getFileName().toString()
                        .replace(SITE_PROPERTIES_EXTENSION, "")).max(Comparator.comparingInt(String::length)).get();
                int maxLength = maxName.length() >= DEFAULT_SITE_NAME.length() ? maxName.length() + 2
                        : DEFAULT_SITE_NAME.length() + 2;
                PrintWriter pw = console.writer();
                pw.printf("%s", NAME_LABEL);
                pw.printf("%s", SPACE.repeat(maxLength - NAME_LABEL.length()));
                pw.printf("%s%n", HOST_LABEL);
                // The dashed rule spans the column width plus both label lengths, for example 10 +
                // 4 + 4 = 18.
                pw.printf("%s%n", SEPERATOR.repeat((maxLength + NAME_LABEL.length() + HOST_LABEL.length())));
                for (Path path : authFileList) {
                    try {
                        // Unreadable files produce no row, and a missing host prints as null.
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

                // The rows went straight to the console's writer, so it is flushed before
                // returning.
                pw.flush();
            } else {
                // Having no OAuth files at all is a resource error that tells the user to register
                // a site.
                console.printf(SiteConstants.SITE_REGISTRATION_REQUIRED);
                return ReturnCode.RESOURCE_ERROR;
            }

        } catch (IOException e) {
            console.printf(SiteConstants.CONFIGURATION_NOT_FOUND);
            return ReturnCode.RESOURCE_ERROR;
        }

        return ReturnCode.NO_ERROR;

    }

    /**
     * The token store is removed first because its host and scope are read from the file deleted
     * next. A failed delete is reported as the site not being registered.
     */
    private ReturnCode deregister(SystemConsole console, BootstrapConf bootStrapConf) throws FatalCommandException {
        Path oauth = bootStrapConf.getConfFileLocation(bootStrapConf.getOAuthFile());
        deleteExistingTokenStore(bootStrapConf);
        try {
            fileSystem.delete(oauth);
        } catch (IOException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, SiteConstants.SITE_NOT_REGISTERED);
        }
        console.printf(SiteConstants.DEREGISTRATION_SUCCESSFUL);

        return ReturnCode.NO_ERROR;
    }
}
