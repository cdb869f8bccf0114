package com.bm.xchange.toolkit.workspace;

import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Loads the workspace of a directory: the settings in its workspace.properties file.
 */
public class WorkspaceLoader {

    public static final String SETTINGS_FILE = "workspace.properties";

    private final FileSystem fileSystem;

    public WorkspaceLoader(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Fails when the directory holds no settings file.
     */
    public Workspace load(Path directory) throws IOException {
        // Resolved against the given directory, so the empty path reads workspace.properties from
        // the current working directory, as UTF-8.
        return new Workspace(fileSystem.readPropertiesFile(directory.resolve(SETTINGS_FILE), StandardCharsets.UTF_8));
    }
}
