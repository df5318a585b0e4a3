/*
 * Checks that PageCapture renders a served page to an image file, and that it throws
 * SmartException when its script is missing.
 */
package org.elleto.util.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.elleto.TestServer;
import org.elleto.conf.Configuration;
import org.elleto.core.SmartException;
import org.junit.Test;

/**
 * Runs "phantomjs" from the PATH; the build puts stubs/ first on it.
 */
public class PageCaptureTest {

    @Test
    public void captureWritesPng() throws Exception {
        TestServer server = new TestServer();
        server.page("/page", 200, "<h1>Captured</h1>".getBytes(), "Content-Type", "text/html");
        File output = File.createTempFile("capture", ".png");
        try {
            // capture returns the output path it was given, and the file's first four bytes must
            // match the start of the PNG signature.
            assertEquals(output.getPath(), new PageCapture(new Configuration()).capture(server.url("/page"), output.getPath()));
            byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
            assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(output.toPath()), 4));
        } finally {
            server.stop();
            output.delete();
        }
    }

    @Test(expected = SmartException.class)
    public void missingScriptThrows() throws Exception {
        // The script path does not exist, so capture must throw SmartException.
        new PageCapture("./work/phantomjs/missing.js").capture("http://127.0.0.1:1/", "/tmp/never.png");
    }
}
