package org.elleto.util.io;

import java.io.IOException;
import java.io.InputStream;

public class ExtendedInputStream {
    private static final int _CR = 13;
    private static final int _LF = 10;
    private int _last = -1;
    private int _ch = -1;
    private InputStream in;

    public ExtendedInputStream(InputStream i) {
        in = i;
    }

    /**
     * A line ends at CR, at LF or at the end of the stream. The terminator is not included in the
     * result.
     */
    public String readLine() throws IOException {
        StringBuffer sb = new StringBuffer("");
        // This byte was read after the previous line's terminator and starts this line; it may
        // itself end an empty line.
        _ch = _last != -1 ? _last : in.read();
        int ch = 0;
        while (true) {
            // stop at line end or end of stream
            if (_ch == _CR || _ch == _LF || _ch == -1) {
                break;
            }

            if (_ch >> 16 == 0) {
                sb.append((char) _ch);
                System.out.println((char) _ch);
            } else {
                ch = _ch >> 16;
                sb.append((char) ch);

                sb.append((char) _ch);
            }

            _ch = in.read();
        }

        // One byte is read past the terminator. If it is the LF of a CRLF pair, it is dropped.
        // Otherwise it is carried into the next call.
        _last = in.read();
        if (_ch == _CR && _last == _LF) {
            _last = -1;
        }
        return sb.toString();
    }

    public void skip(long count) throws IOException {
        in.skip(count);
    }
}
