/*
 * Exposes the app's layout resource ids from R.layout as constants with matching names: activity
 * screens, full-screen, splash and bottom-bar loaders, the navigation bar view and the parts of
 * the navigation menu. Other classes refer to layouts through these constants.
 */
package unnamed;

public final class LayoutIds {
    public static final int activity_error = R.layout.activity_error;
    public static final int activity_url = R.layout.activity_url;
    public static final int activity_webview = R.layout.activity_webview;
    public static final int bottom_bar_loader = R.layout.bottom_bar_loader;
    public static final int full_screen_loader = R.layout.full_screen_loader;
    public static final int navbar_custom_view = R.layout.navbar_custom_view;
    public static final int navmenu = R.layout.navmenu;
    public static final int navmenu_footer = R.layout.navmenu_footer;
    public static final int navmenu_item = R.layout.navmenu_item;
    public static final int navmenu_search_view = R.layout.navmenu_search_view;
    public static final int navmenu_section_heading = R.layout.navmenu_section_heading;
    public static final int splashscreen_loader = R.layout.splashscreen_loader;
}
