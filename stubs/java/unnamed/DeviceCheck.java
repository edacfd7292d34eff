// Stand-in for the support library's platform check behind ServiceLocator's choice of strategy:
// true from Android 6 (API 23) on.
package unnamed;

import android.os.Build;

final class DeviceCheck {
    static boolean check() {
        return Build.VERSION.SDK_INT >= 23;
    }
}
