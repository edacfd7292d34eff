// Stand-in for the support library's access to a notification under construction: the extras that
// EventSender and MessageEventSender fill.
package unnamed;

import android.os.Bundle;

interface EventTarget {
    Bundle getExtras();
}
