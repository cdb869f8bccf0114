/*
 * Drives the site tool end to end through SiteClasses.siteCLI, running a registration server as a
 * child Java process that lives for the whole test class. Each test gets an empty configuration
 * directory. run captures the command's output and errors together with "\n" line endings, and the
 * assertions compare that text and the property and token-store files left behind. Registration
 * tests reach the server over plain http at localhost.
 */
package com.bm.xchange.toolkit.site;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the site tool's commands through SiteClasses.siteCLI, registering against the stand-in
 * registration server in stubs/.
 */
class SiteCLITest {

    /**
     * Started once in startRegistrationServer. host becomes "localhost:<port>", with no protocol,
     * because host.name values containing "://" are rejected.
     */
    private static Process registrationServer;
    private static String host;

    /**
     * JUnit gives each test a fresh empty directory. pointAtConf makes it the configuration
     * directory.
     */
    @TempDir
    Path conf;
    /**
     * Set by each call to run and read by the assertions after it.
     */
    private String output;

    @BeforeAll
    static void startRegistrationServer() throws Exception {
        int port = freePort();
        // The child JVM gets the org.json jar, found from JSONObject's code source, on its
        // classpath, so that it can run the single-file source program
        // stubs/RegistrationServer.java that uses it.
        String jsonJar = Path.of(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Uses the java binary of the running JVM. Merging stderr into stdout means the readLine
        // below also sees an early error line rather than blocking.
        registrationServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", jsonJar, "stubs/RegistrationServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(registrationServer.getInputStream())).readLine();
        host = "localhost:" + port;
    }

    /**
     * Port 0 lets the system choose a free port, and closing the socket releases it for the child
     * to bind. failedRegistrationKeepsSite uses the same trick to get a port that nothing listens
     * on.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterAll
    static void stopRegistrationServer() {
        registrationServer.destroy();
    }

    @BeforeEach
    void pointAtConf() {
        // A JVM-wide property that BootstrapConfLoader.load reads on every run, so these tests
        // must not run in parallel.
        System.setProperty(BootstrapConfLoader.CONF_DIRECTORY_PROPERTY, conf.toString());
    }

    private ReturnCode run(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // Messages and errors share one writer, so output keeps them in the order they were
        // written. The console flushes after each message, so the StringWriter is complete.
        ReturnCode code = SiteClasses.siteCLI.run(new SystemConsole(writer, writer), new ProgramInput(args));
        // Normalizing line endings lets the "\n" assertions hold on any platform.
        output = out.toString().replace(System.lineSeparator(), "\n");
        return code;
    }

    private void writeSite(String file, String host, String name) throws Exception {
        // The default site, oauth.properties, is written without client.name, as
        // writeOauthProperties does for a nameless client.
        Files.writeString(conf.resolve(file), "host.name=" + host + "\nscope=toolkit\n" + (name == null ? "" : "client.name=" + name + "\n"));
    }

    private Properties read(String file) throws Exception {
        return SiteClasses.fileSystem.readPropertiesFile(conf.resolve(file), StandardCharsets.UTF_8);
    }

    @Test
    void helpPrintsUsage() {
        assertEquals(ReturnCode.NO_ERROR, run("--help"));
        // --help succeeds before any configuration is read, and the usage begins with the tool's
        // title line.
        assertTrue(output.startsWith("CPQ Site Tool\n"));
    }

    @Test
    void usageErrorsPrintUsage() {
        // An unknown option, -l followed by a bare argument, and -n with no action: the test
        // expects each to fail with USER_ERROR and print the usage.
        for (String[] args : new String[][] {{"-x"}, {"-l", "eu"}, {"-n=eu"}}) {
            assertEquals(ReturnCode.USER_ERROR, run(args));
            assertTrue(output.contains("CPQ Site Tool\n"), String.join(" ", args));
        }
    }

    @Test
    void listsSites() throws Exception {
        // With no site files, listing reports that nothing is registered and returns
        // RESOURCE_ERROR.
        assertEquals(ReturnCode.RESOURCE_ERROR, run("-l"));
        assertEquals("No site is registered. Please run 'site' tool to register site.\n", output);
        writeSite("oauth.properties", "a.com", null);
        writeSite("europe.oauth.properties", "b.com", "europe");
        assertEquals(ReturnCode.NO_ERROR, run("-l", "-v"));
        // -v first echoes the given options, one per line, in command-line order, and then prints
        // the table header.
        assertTrue(output.startsWith("-l\n-v\nName      Host\n------------------\n"), output);
        // Names are padded to ten characters: "_default" gets two spaces and "europe" gets four.
        // The nameless oauth.properties is listed as _default.
        assertTrue(output.contains("\n_default  a.com\n") && output.contains("\neurope    b.com\n"), output);
    }

    @Test
    void deregistersSite() throws Exception {
        writeSite("eu.oauth.properties", "b.com", "eu");
        // b.com with scope toolkit gives this store name, since TokenManager replaces each
        // character other than a letter, digit or dash with "_".
        Files.createFile(conf.resolve("b_com_toolkit.tokens"));
        assertEquals(ReturnCode.NO_ERROR, run("-n=eu", "-d"));
        assertEquals("Site details deregistered succesfully.\n", output);
        // Deregistering removes both the site file and its token store, leaving the directory
        // empty.
        assertEquals(0, Files.list(conf).count());

        assertEquals(ReturnCode.RESOURCE_ERROR, run("-n=eu", "-d"));
        assertEquals("No site is registered with given name.\nDeregistration cancelled.\n", output);
        // The default site cannot be deregistered by name, and that is a user error rather than a
        // resource error.
        assertEquals(ReturnCode.USER_ERROR, run("-n=_default", "-d"));
        assertEquals("You cannot perform this action on default site.\nCommand Execution cancelled.\n", output);
    }

    @Test
    void checksSite() throws Exception {
        BootstrapConf bootstrapConf = new BootstrapConf(conf);
        writeSite("eu.oauth.properties", "b.com", "eu");
        // isValidSite is true only when the named site's file exists: "_default" becomes valid
        // once oauth.properties is written.
        assertTrue(SiteClasses.siteClient.isValidSite("eu", bootstrapConf));
        assertFalse(SiteClasses.siteClient.isValidSite("_default", bootstrapConf));
        writeSite("oauth.properties", "a.com", null);
        assertTrue(SiteClasses.siteClient.isValidSite("_default", bootstrapConf));
    }

    @Test
    void refusesRegistrationBeforeCallingServer() throws Exception {
        // Register and deregister together are refused before any other check.
        assertEquals(ReturnCode.USER_ERROR, run("-n=eu", "-r", "-d"));
        assertEquals("--register and --deregister cannot be used in the same execution.\n", output);
        run("--host=a.com", "-r");
        assertEquals("Missing name.\nCommand Execution cancelled.\n", output);
        run("-n=eu", "-r");
        assertEquals("Missing host.\nRegistration cancelled.\n", output);
        // The %d in the host checks that the value is printed literally and never used as a format
        // pattern. A host that contains "://" is the only error reported here.
        run("-n=eu", "--host=https://a%d.com", "-r");
        assertEquals("Invalid Input.\nhttps://a%d.com is an invalid value for host.name.\nRegistration cancelled.\n", output);
        run("-n=eu", "--host=https://a.com", "--remote-protocol=ftp", "-r");
        // With both values bad, the test expects both listed in property=value form, in this
        // order.
        assertTrue(output.contains("invalid values: [host.name=https://a.com, remote.protocol=ftp]\n"), output);

        writeSite("eu.oauth.properties", "a.com", "eu");
        // Without -f, an existing name is refused whatever the host.
        assertEquals(ReturnCode.USER_ERROR, run("-n=eu", "--host=b.com", "-r"));
        assertTrue(output.startsWith("Site already registered with this name."), output);
        // The same host under a new name is refused, and the message names the site that holds it.
        assertEquals(ReturnCode.USER_ERROR, run("-n=us", "--host=a.com", "-r"));
        assertEquals("Host already registered with name eu.\nRegistration cancelled.\n", output);
    }

    @Test
    void registersSite() throws Exception {
        // A real registration over http. The file must hold the requested name, scope and protocol
        // and a non-blank secret issued by the server.
        assertEquals(ReturnCode.NO_ERROR, run("-n=eu", "--host=" + host, "--remote-protocol=http", "-r"));
        assertEquals("Registration Successful.\nOAuth Properties configured successfully for the host.\n", output);
        Properties site = read("eu.oauth.properties");
        assertEquals(host, site.getProperty("host.name"));
        assertEquals("eu", site.getProperty("client.name"));
        assertEquals("toolkit", site.getProperty("scope"));
        assertEquals("http", site.getProperty("remote.protocol"));
        assertFalse(site.getProperty("client.secret").isBlank());
        run("-l");
        assertTrue(output.contains("\neu        " + host + "\n"), output);

        // -f re-registers the existing name, and the server issues a new client id, so the stored
        // id changes.
        assertEquals(ReturnCode.NO_ERROR, run("-n=eu", "--host=" + host, "--remote-protocol=http", "-f", "-r"));
        assertNotEquals(site.getProperty("client.id"), read("eu.oauth.properties").getProperty("client.id"));
    }

    @Test
    void forceUpdateReplacesSiteAndTokenStores() throws Exception {
        // Example: localhost:8099 gives localhost_8099_toolkit.tokens, the same name TokenManager
        // derives for the host and scope.
        String store = host.replace(':', '_') + "_toolkit.tokens";
        writeSite("eu.oauth.properties", "old.com", "eu");
        writeSite("us.oauth.properties", host, "us");
        Files.createFile(conf.resolve("old_com_toolkit.tokens"));
        Files.createFile(conf.resolve(store));
        // Forcing eu onto a host that us holds is expected to remove us's site file, eu's old
        // token store and the host's store. Only the new eu.oauth.properties remains, so the count
        // is one.
        assertEquals(ReturnCode.NO_ERROR, run("-n=eu", "--host=" + host, "--remote-protocol=http", "-f", "-r"));
        assertTrue(output.startsWith("Deleted existing site properties with name us.\nRegistration Successful.\n"), output);
        assertEquals(host, read("eu.oauth.properties").getProperty("host.name"));
        assertEquals(1, Files.list(conf).count());

        writeSite("oauth.properties", "a.com", null);
        // Even with -f, a host held by the default site is not taken over, and oauth.properties
        // survives.
        assertEquals(ReturnCode.USER_ERROR, run("-n=us", "--host=a.com", "-f", "-r"));
        assertEquals("Host already registered with name _default.\nRegistration cancelled.\n", output);
        assertTrue(Files.exists(conf.resolve("oauth.properties")));
    }

    @Test
    void failedRegistrationKeepsSite() throws Exception {
        // The port is free again once freePort returns, so connecting to it is refused.
        int closedPort = freePort();
        writeSite("eu.oauth.properties", "localhost:" + closedPort, "eu");
        String before = Files.readString(conf.resolve("eu.oauth.properties"));
        assertEquals(ReturnCode.RESOURCE_ERROR, run("-n=eu", "--host=localhost:" + closedPort, "--remote-protocol=http", "-f", "-r"));
        assertTrue(output.startsWith("Registration failed at http://localhost:" + closedPort + "/oauth/register: java.net.ConnectException"), output);
        assertTrue(output.endsWith("Registration cancelled.\n"), output);
        // The existing site file is unchanged byte for byte, so the file is only rewritten after a
        // registration succeeds.
        assertEquals(before, Files.readString(conf.resolve("eu.oauth.properties")));
    }
}
