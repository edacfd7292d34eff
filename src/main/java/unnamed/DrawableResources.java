/*
 * Exposes three drawable resource ids from R.drawable as constants with matching names.
 */
package unnamed;

public final class DrawableResources {
    public static final int busybox = R.drawable.busybox;
    public static final int ic_launcher = R.drawable.ic_launcher;
    public static final int photo_missing = R.drawable.photo_missing;
}
