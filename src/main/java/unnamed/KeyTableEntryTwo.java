/*
 * Has the same shape as KeyTableEntryOne: it passes the bytes to CachedBytes and overrides
 * compute.
 */
package unnamed;

final class KeyTableEntryTwo extends CachedBytes {
    KeyTableEntryTwo(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] compute() {
        return toBytes("");
    }
}
