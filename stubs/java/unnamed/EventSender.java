// Stand-in for the support library's helper that writes a style's event fields into the
// notification's extras (see ServiceLocator).
package unnamed;

import android.os.Bundle;

final class EventSender {
    static void send(EventTarget target, String category, String action, String label, long value) {
        Bundle extras = target.getExtras();
        extras.putString("category", category);
        extras.putString("action", action);
        extras.putString("label", label);
        extras.putLong("value", value);
    }

    static void send(EventTarget target, String category, String action, String label, long value, double latitude, double longitude) {
        send(target, category, action, label, value);
        target.getExtras().putDouble("latitude", latitude);
        target.getExtras().putDouble("longitude", longitude);
    }
}
