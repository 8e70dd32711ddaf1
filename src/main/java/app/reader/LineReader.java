/*
 * Reads newline-terminated US-ASCII lines from a stream through one reusable byte buffer, where
 * pos and end bound the unread bytes. readLine first looks for a newline inside the buffer. If
 * none is there, it copies bytes into a growing array and refills until one arrives, dropping a
 * single carriage return before the newline. Reaching end of stream sets end to -1, which
 * isEndOfStream reports, and throws EOFException. readLine and close both lock on the stream, and
 * close nulls the buffer so later reads fail.
 */
package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class LineReader implements Closeable {

    private final InputStream stream;
    private final Charset charset;

    private byte[] buf;
    private int pos;
    private int end;

    public LineReader(InputStream stream, int capacity, Charset charset) {
        if (stream == null || charset == null)
            throw new NullPointerException();
        // A zero-length buffer would make read return 0 without ever reaching end of stream.
        if (capacity <= 0)
            throw new IllegalArgumentException("capacity <= 0");
        // Only US-ASCII is accepted, which maps each byte to one char, so matching the bytes '\n'
        // and '\r' finds line ends.
        if (!charset.equals(StandardCharsets.US_ASCII))
            throw new IllegalArgumentException("Unsupported encoding");

        this.stream = stream;
        this.charset = charset;

        buf = new byte[capacity];
    }

    public LineReader(InputStream stream, Charset charset) {
        this(stream, 8192, charset);
    }

    private void fill() throws IOException {
        int result = stream.read(buf, 0, buf.length);
        // end of -1 is the flag isEndOfStream reads; it also keeps pos >= end true, so the next
        // readLine tries to fill again.
        if (result == -1) { end = -1; throw new EOFException(); }
        pos = 0;
        end = result;
    }

    @Override
    public void close() throws IOException {
        synchronized (stream) {
            // A null buffer marks the reader closed, so a second close does not close the stream
            // again.
            if (buf != null) {
                buf = null;
                stream.close();
            }
        }
    }

    public boolean isEndOfStream() {
        return end == -1;
    }

    public String readLine() throws IOException {
        synchronized (stream) {
            if (buf == null) throw new IOException("LineReader is closed");
            if (pos >= end) fill();
            for (int i = pos; i != end; ++i) {
                if (buf[i] == '\n') {
                    int lineEnd = i;
                    int from = pos;
                    // Drops one '\r' before the '\n'; when the newline is the first unread byte
                    // the line is empty and the check is skipped, which also avoids reading
                    // buf[-1] when pos is 0.
                    lineEnd = lineEnd == from ? lineEnd : (buf[lineEnd - 1] == '\r' ? lineEnd - 1 : lineEnd);
                    int bytesLen = lineEnd - from;
                    String result = new String(buf, pos, bytesLen, charset.name());
                    pos = i + 1;
                    return result;
                }
            }
            // Inside this subclass, buf and count are ByteArrayOutputStream's own fields, not the
            // reader's buffer.
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    // Stripping a trailing '\r' here covers a "\r\n" split across two fills, e.g.
                    // a buffer ending "ab\r" followed by one starting "\n" yields "ab".
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };
            while (true) {
                out.write(buf, pos, end - pos);
                // Marks the buffer consumed before refilling; if the stream ends here, fill throws
                // EOFException and the bytes gathered in out are not returned.
                end = -1;
                fill();
                for (int i = pos; i != end; ++i) {
                    if (buf[i] == '\n') {
                        if (i != pos) out.write(buf, pos, i - pos);
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }
}
