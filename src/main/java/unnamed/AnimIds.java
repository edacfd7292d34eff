/*
 * Re-exposes R.anim.fade_in and R.anim.fade_out under this class's own names.
 */
package unnamed;

public final class AnimIds {
    public static final int fade_in = R.anim.fade_in;
    public static final int fade_out = R.anim.fade_out;
}
