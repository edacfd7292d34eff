/*
 * Told by NavMenu after it shows the menu and on every hide call.
 */
package unnamed;

public interface NavMenuListener {
    void onMenuShown();

    void onMenuHidden();
}
