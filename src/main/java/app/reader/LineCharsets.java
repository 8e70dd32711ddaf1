package app.reader;

import java.nio.charset.Charset;

/**
 * Charsets LineReader accepts: it splits lines on single bytes, so only ASCII text is supported.
 */
final class LineCharsets {
    static final Charset SUPPORTED = Charset.forName("US-ASCII");

    private LineCharsets() {
    }
}
