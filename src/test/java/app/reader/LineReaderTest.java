/*
 * Unit tests for LineReader: splitting LF and CRLF lines from an ASCII byte stream across buffer
 * refills, end of stream, reading after close, and argument checks.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LineReaderTest {

    private static InputStream in(String text) {
        // US-ASCII gives one byte per character, so the reader's capacity counts characters here.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void readsLfAndCrlfLinesAcrossRefills() throws IOException {
        // Capacity 4: the third line's CR ends one buffer and its LF starts the next; the fourth
        // line is longer than the buffer.
        LineReader reader = new LineReader(in("ab\r\n\nab\r\ncdefgh\n"), 4, StandardCharsets.US_ASCII);
        assertEquals("ab", reader.readLine());
        assertEquals("", reader.readLine());
        assertEquals("ab", reader.readLine());
        assertEquals("cdefgh", reader.readLine());
        // Once every terminated line is read, the next read throws EOFException rather than
        // returning null, and only then does isEndOfStream turn true.
        assertThrows(EOFException.class, reader::readLine);
        assertTrue(reader.isEndOfStream());

        // Built without a capacity, so the reader uses its own default buffer size.
        reader = new LineReader(in("one\ntail"), StandardCharsets.US_ASCII);
        assertEquals("one", reader.readLine());
        // "tail" has no line end and is not returned; the end of stream is not yet known before
        // the next read.
        assertFalse(reader.isEndOfStream());
        assertThrows(EOFException.class, reader::readLine);
        assertTrue(reader.isEndOfStream());
        reader.close();
        // After close any read throws an IOException.
        assertThrows(IOException.class, reader::readLine);
    }

    @Test
    public void rejectsBadArguments() {
        assertThrows(NullPointerException.class, () -> new LineReader(null, StandardCharsets.US_ASCII));
        // Only single-byte charsets are accepted here: UTF-8 is refused, as is a capacity of 0.
        assertThrows(IllegalArgumentException.class, () -> new LineReader(in("x\n"), StandardCharsets.UTF_8));
        assertThrows(IllegalArgumentException.class, () -> new LineReader(in("x\n"), 0, StandardCharsets.US_ASCII));
    }
}
