/*
 * Holds a fixed array of two byte sources, each rebuilding its bytes through fromString whenever
 * the cached copy is collected.
 */
package unnamed;

final class Sources {

    static final ByteSource[] sources = {
            new CachedBytes(ByteSource.fromString("")) {
                @Override
                protected final byte[] compute() {
                    // The result becomes the new weakly cached copy in getBytes.
                    return fromString("");
                }
            },

            new CachedBytes(ByteSource.fromString("")) {
                @Override
                protected final byte[] compute() {
                    return fromString("");
                }
            }
    };

}
