/*
 * Keeps computed bytes behind a weak reference and rebuilds them through the subclass's compute
 * when the collector has cleared them; getBytes locks the instance so concurrent callers don't
 * compute at once.
 */
package unnamed;

import java.lang.ref.WeakReference;

abstract class CachedBytes extends ByteSource {
    /**
     * One shared empty reference makes the first getBytes call find null and compute.
     */
    private static final WeakReference EMPTY_REF = new WeakReference<>(null);
    private WeakReference cache = EMPTY_REF;

    CachedBytes(byte[] bytes) {
        super(bytes);
    }

    // Recomputes the bytes whenever the weakly held copy has been collected.
    @Override
    final byte[] getBytes() {
        synchronized (this) {
            byte[] bytes = (byte[]) cache.get();

            if (bytes == null) {
                bytes = compute();
                cache = new WeakReference<>(bytes);
            }

            return bytes;
        }
    }

    protected abstract byte[] compute();
}
