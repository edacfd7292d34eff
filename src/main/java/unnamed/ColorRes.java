/*
 * Re-exposes R.color values under the same names, so other code can name them through this class:
 * the nav bar, nav menu and full-screen loader defaults, plus a few named colors.
 */
package unnamed;

public final class ColorRes {
    public static final int boldBlack = R.color.boldBlack;
    public static final int defaultFullScreenLoaderBackgroundColor = R.color.defaultFullScreenLoaderBackgroundColor;
    public static final int defaultNavbarBackgroundColor = R.color.defaultNavbarBackgroundColor;
    public static final int defaultNavbarBorderColor = R.color.defaultNavbarBorderColor;
    public static final int defaultNavbarTextColor = R.color.defaultNavbarTextColor;
    public static final int defaultNavmenuBackgroundColor = R.color.defaultNavmenuBackgroundColor;
    public static final int defaultNavmenuBorderColor = R.color.defaultNavmenuBorderColor;
    public static final int defaultNavmenuLinkColor = R.color.defaultNavmenuLinkColor;
    public static final int defaultNavmenuLinkSelectedColor = R.color.defaultNavmenuLinkSelectedColor;
    public static final int defaultNavmenuScrimColor = R.color.defaultNavmenuScrimColor;
    public static final int defaultNavmenuSecondaryTextColor = R.color.defaultNavmenuSecondaryTextColor;
    public static final int defaultNavmenuTextColor = R.color.defaultNavmenuTextColor;
    public static final int ghostWhite = R.color.ghostWhite;
}
