/*
 * One-shot layout listener that moves and resizes the menu and scrim windows to the anchor's
 * current screen position and size, then unregisters itself. It needs the NavMenu's anchor set.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class NavMenuLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final NavMenu navMenu;

    public NavMenuLayoutListener(NavMenu navMenu) {
        this.navMenu = navMenu;
    }

    public void onGlobalLayout() {
        int[] location = new int[2];
        navMenu.anchor.getLocationOnScreen(location);
        navMenu.getMenuWindow().update(location[0], location[1], navMenu.getMaxWidth(), navMenu.anchor.getHeight());
        if (navMenu.scrimWindow != null) {
            navMenu.getScrimWindow().update(location[0], location[1], navMenu.anchor.getWidth(), navMenu.anchor.getHeight());
        }
        navMenu.anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
