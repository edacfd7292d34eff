// Stand-in for the support library's helper that writes a messaging style into the notification's
// extras (see ServiceLocator).
package unnamed;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

final class MessageEventSender {
    static void send(EventTarget target, String name, String title, List texts, List times, List senders, List dataTypes, List dataList) {
        Bundle extras = target.getExtras();
        extras.putString("name", name);
        extras.putString("title", title);
        extras.putSerializable("texts", new ArrayList<>(texts));
        extras.putSerializable("times", new ArrayList<>(times));
        extras.putSerializable("senders", new ArrayList<>(senders));
        extras.putSerializable("dataTypes", new ArrayList<>(dataTypes));
        extras.putParcelableArrayList("dataList", new ArrayList(dataList));
    }
}
