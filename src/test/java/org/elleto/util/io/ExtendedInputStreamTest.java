/*
 * Checks that readLine ends a line at a lone CR, a lone LF or a CRLF pair, and still returns a
 * final line that has no terminator.
 */
package org.elleto.util.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ExtendedInputStreamTest {

    @Test
    public void readLineEndsAtCrLfAndCrlf() throws Exception {
        ExtendedInputStream in = new ExtendedInputStream(new ByteArrayInputStream("one\rtwo\nthree\r\nfour".getBytes()));
        assertEquals("one", in.readLine());
        assertEquals("two", in.readLine());
        assertEquals("three", in.readLine());
        assertEquals("four", in.readLine());
    }

    @Test
    public void readLineKeepsEmptyLines() throws Exception {
        ExtendedInputStream in = new ExtendedInputStream(new ByteArrayInputStream("a\n\nb\r\rc".getBytes()));
        assertEquals("a", in.readLine());
        assertEquals("", in.readLine());
        assertEquals("b", in.readLine());
        // Two CRs in a row count as two line ends and give an empty line, while a CRLF pair counts
        // as one.
        assertEquals("", in.readLine());
        assertEquals("c", in.readLine());
    }
}
