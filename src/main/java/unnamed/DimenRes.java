/*
 * Exposes four dimension resource ids from R.dimen as constants with the same names, so other
 * classes can refer to them through this class.
 */
package unnamed;

public final class DimenRes {
    public static final int horizontalPadding = R.dimen.horizontalPadding;
    public static final int navListItemTextHorizontalPadding = R.dimen.navListItemTextHorizontalPadding;
    public static final int navListPrimaryIconHeight = R.dimen.navListPrimaryIconHeight;
    public static final int navmenuMaxWidth = R.dimen.navmenuMaxWidth;
}
