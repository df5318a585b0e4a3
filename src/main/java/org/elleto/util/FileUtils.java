package org.elleto.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Writes the text to the file in UTF-8, replacing what it held.
     */
    public static void saveToFile(File file, String text) throws IOException {
        // Creates the file or truncates it. A missing parent directory makes this throw.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
