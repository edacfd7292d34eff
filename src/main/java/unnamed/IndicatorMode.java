/*
 * Three int constants, 0 to 2, that name the bottom bar states; callers compare plain ints against
 * them.
 */
package unnamed;

/**
 * What the bottom bar shows: nothing, the offline notice with its refresh button, or the
 * updating spinner (see BottomBarLoader).
 */
public final class IndicatorMode {
    public static final int HIDDEN = 0;
    public static final int OFFLINE = 1;
    public static final int UPDATING = 2;
}
