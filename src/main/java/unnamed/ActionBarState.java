/*
 * Integer constants 0 to 2 for the three button modes.
 */
package unnamed;

/**
 * Modes of the action bar's home and navigation-group buttons (see NavBarController).
 */
public final class ActionBarState {
    public static final int ENABLED = 0;
    public static final int DISABLED = 1;
    public static final int HIDDEN = 2;
}
