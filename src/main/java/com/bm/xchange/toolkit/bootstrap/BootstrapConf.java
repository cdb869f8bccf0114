package com.bm.xchange.toolkit.bootstrap;

import java.nio.file.Path;

/**
 * Locates the toolkit's property files in its configuration directory, and names the OAuth file
 * that this run uses ("oauth" for the default site, "eu.oauth" for the site eu).
 */
public class BootstrapConf {

    private static final String PROPERTIES_EXTENSION = ".properties";

    private final Path confFileDirectory;
    /**
     * Starts as the default site's base name; getConfFileLocation adds ".properties" to it, which
     * gives oauth.properties.
     */
    private String oauthFile = "oauth";

    public BootstrapConf(Path confFileDirectory) {
        this.confFileDirectory = confFileDirectory;
    }

    public Path getConfFileDirectory() {
        return confFileDirectory;
    }

    public String getOAuthFile() {
        return oauthFile;
    }

    /**
     * Takes a base name without the extension, such as "eu.oauth". Later reads and writes of the
     * OAuth file follow it.
     */
    public void setOAuth(String oauthFile) {
        this.oauthFile = oauthFile;
    }

    /**
     * The path of the property file with the given base name, e.g. "eu.oauth" gives
     * "eu.oauth.properties" in the configuration directory.
     */
    public Path getConfFileLocation(String fileName) {
        return confFileDirectory.resolve(fileName + PROPERTIES_EXTENSION);
    }
}
