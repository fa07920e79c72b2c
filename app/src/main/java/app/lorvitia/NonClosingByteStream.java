package app.lorvitia;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer whose contents stay readable after close.
 */
public class NonClosingByteStream extends ByteArrayOutputStream {

    public NonClosingByteStream(int capacity) {
        super(capacity);
    }

    /**
     * This is an override, so code that closes the stream leaves the bytes intact.
     */
    @Override
    public void close() {
        // Closing has no effect; the buffer stays usable.
    }
}
