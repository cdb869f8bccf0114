package com.bm.xchange.toolkit.bootstrap;

import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Finds the configuration directory, named by the system property xchange.toolkit.conf or else
 * .xchange-toolkit in the user's home, and makes it on first use.
 */
public class BootstrapConfLoader {

    public static final String CONF_DIRECTORY_PROPERTY = "xchange.toolkit.conf";

    private final FileSystem fileSystem;

    public BootstrapConfLoader(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public BootstrapConf load() throws IOException {
        Path defaultDirectory = Path.of(System.getProperty("user.home"), ".xchange-toolkit");
        // When the system property is set, it replaces the home default entirely. It is read on
        // every load, so a change between runs takes effect.
        Path directory = Path.of(System.getProperty(CONF_DIRECTORY_PROPERTY, defaultDirectory.toString()));
        // Does nothing when the directory already exists, so every run may call it.
        fileSystem.createDirectories(directory);
        return new BootstrapConf(directory);
    }
}
