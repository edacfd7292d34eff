/*
 * Passes the bytes it is given to CachedBytes, and its compute override returns its own bytes.
 */
package unnamed;

final class KeyTableEntryOne extends CachedBytes {
    KeyTableEntryOne(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] compute() {
        return toBytes("");
    }
}
