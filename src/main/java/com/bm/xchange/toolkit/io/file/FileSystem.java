/*
 * Routes the toolkit's file access through one shared object, delegating directly to
 * java.nio.file.Files and to Properties' load and store. Failures come back as IOException.
 */
package com.bm.xchange.toolkit.io.file;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * The file operations of the toolkit.
 */
public class FileSystem {

    /**
     * The returned stream holds the directory open, so the caller must close it, for example with
     * try-with-resources.
     */
    public Stream<Path> list(Path directory) throws IOException {
        return Files.list(directory);
    }

    /**
     * A missing file fails with NoSuchFileException, which is an IOException.
     */
    public Properties readPropertiesFile(Path file, Charset charset) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, charset)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Creates the file or truncates an existing one. store also writes a timestamp comment line
     * even when the comment is null.
     */
    public void writePropertiesFile(Path file, Properties properties, Charset charset) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file, charset)) {
            properties.store(writer, null);
        }
    }

    /**
     * Fails when the file does not exist.
     */
    public void delete(Path file) throws IOException {
        Files.delete(file);
    }

    public void deleteIfExists(Path file) throws IOException {
        Files.deleteIfExists(file);
    }

    /**
     * Creates any missing parent directories and does nothing if the directory already exists.
     */
    public void createDirectories(Path directory) throws IOException {
        Files.createDirectories(directory);
    }

    /**
     * exists and notExists can both be false when the file's existence cannot be determined, for
     * example for lack of access.
     */
    public boolean exists(Path file) {
        return Files.exists(file);
    }

    public boolean notExists(Path file) {
        return Files.notExists(file);
    }
}
