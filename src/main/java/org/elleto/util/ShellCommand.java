package org.elleto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class ShellCommand {

    public static class SimpleCommandExecutor {

        /**
         * Runs the command and returns its standard output. Past the given seconds the process is
         * destroyed and null is returned; a command that can't start throws IOException.
         */
        public static String execCommand(String[] command, long seconds) throws IOException {
            // stderr goes to this JVM's own stderr, so only stdout needs draining.
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            final InputStream in = process.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Output is drained on its own thread. Otherwise a process that fills the pipe buffer
            // would block and never finish.
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // the process was destroyed
                }
            });
            reader.start();
            try {
                if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    return null;
                }
                // Joining ensures every byte is copied before out is read.
                reader.join();
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                return null;
            }
            // Decoded with the platform default charset.
            return out.toString();
        }
    }
}
