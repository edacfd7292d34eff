/*
 * Exposes two menu resource ids from R.menu as named constants.
 */
package unnamed;

public final class MenuIds {
    public static final int menu_module_activity = R.menu.menu_module_activity;
    public static final int menu_url_activity = R.menu.menu_url_activity;
}
