// Stand-in, core library: where the program keeps its data.
package com.welvitro.ready.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ReadyApiPaths {
    private ReadyApiPaths() {
    }

    /** {@code .readyapi} under {@code user.home}, read at each call and created when missing. */
    public static Path readyApiDataDir() {
        Path dir = Paths.get(System.getProperty("user.home"), ".readyapi");
        if (!Files.isDirectory(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot create data directory " + dir, e);
            }
        }
        return dir;
    }

    public static Path relativeToReadyApiDataDir(String name) {
        return readyApiDataDir().resolve(name);
    }

    /** The directory the program runs from. */
    public static Path readyApiHomeDir() {
        return Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    }
}
