// Stand-in for one message of the support library's messaging notification style.
package unnamed;

import android.net.Uri;

final class MessageEntry {
    String text;
    long time;
    String sender;
    String dataType;
    Uri data;
}
