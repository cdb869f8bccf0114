/*
 * Holds a workspace's settings. getSetting returns empty when a name is absent, and it also
 * consults any Properties defaults.
 */
package com.bm.xchange.toolkit.workspace;

import java.util.Optional;
import java.util.Properties;

/**
 * A workspace and its settings.
 */
public class Workspace {

    private final Properties settings;

    public Workspace(Properties settings) {
        this.settings = settings;
    }

    public Optional<String> getSetting(String name) {
        return Optional.ofNullable(settings.getProperty(name));
    }
}
