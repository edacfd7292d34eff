package unnamed;

import java.util.Arrays;

final class PrefixBytes extends ByteSource {

    private final byte[] bytes;

    // The base is built from the first 25 bytes; the full array is kept here.
    PrefixBytes(byte[] bytes) {
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    final byte[] getBytes() {
        return bytes;
    }
}
