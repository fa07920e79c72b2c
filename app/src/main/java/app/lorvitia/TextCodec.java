/*
 * Encodes a string to bytes in a named charset; unknown names throw.
 */
package app.lorvitia;

import java.nio.charset.Charset;

public abstract class TextCodec {

    public static byte[] encode(String input, String charsetName) {
        return input.getBytes(Charset.forName(charsetName));
    }
}
