/*
 * Base for classes that hold a byte array given at construction; toBytes and fromString both
 * encode text as UTF-8.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Holds bytes for the tables that keep the app's hidden values. Only the container is here.
 */
abstract class ByteSource {
    private final byte[] base;

    ByteSource(byte[] base) {
        this.base = base;
    }

    byte[] getBytes() {
        // Returns the array itself rather than a copy, so a caller's changes show in the holder.
        return base;
    }

    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] fromString(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
