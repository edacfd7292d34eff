/*
 * A static initializer picks one ApiStrategy when the class loads. It is ApiStrategyV23 whenever
 * DeviceCheck.check() passes; otherwise it is the class for the highest API level the running SDK
 * reaches, with ApiStrategyLegacy below Gingerbread. The other static helpers add actions to a
 * holder and turn event messages into sender calls.
 */
package unnamed;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the ApiStrategy for the running platform and dispatches event messages.
 */
public final class ServiceLocator {
    /**
     * Assigned once during class initialization; every branch assigns it, so it is never null
     * afterwards.
     */
    static ApiStrategy strategy;

    static {
        if (DeviceCheck.check()) {
            strategy = new ApiStrategyV23();
        } else {
            // Checked from the newest level down, so the first bound met wins: SDK 20 gives
            // ApiStrategyV20 and SDK 18 gives ApiStrategyV16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                strategy = new ApiStrategyV21();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                strategy = new ApiStrategyV20();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                strategy = new ApiStrategyV19();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                strategy = new ApiStrategyV16();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                strategy = new ApiStrategyV14();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                strategy = new ApiStrategyV11();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                strategy = new ApiStrategyV9();
            } else {
                strategy = new ApiStrategyLegacy();
            }
        }
    }

    static void addActions(ActionHolder holder, ArrayList actions) {
        // The list is cast to Action elements, which are added in list order.
        for (Action action : (ArrayList<Action>) actions) {
            holder.addAction(action);
        }
    }

    static void dispatchMessage(EventTarget tracker, EventMessage message) {
        // A null message is ignored.
        if (message == null) return;
        // A message list is flattened into parallel lists, so index i of each list belongs to the
        // i-th entry; each entry's time is boxed as a Long.
        if (message instanceof MessageListEvent) {
            MessageListEvent m = (MessageListEvent) message;
            List texts = new ArrayList<>();
            List times = new ArrayList<>();
            List senders = new ArrayList<>();
            List dataTypes = new ArrayList<>();
            List dataList = new ArrayList<>();
            for (MessageEntry entry : (List<MessageEntry>) m.entries) {
                texts.add(entry.text);
                times.add(Long.valueOf(entry.time));
                senders.add(entry.sender);
                dataTypes.add(entry.dataType);
                dataList.add(entry.data);
            }
            MessageEventSender.send(tracker, m.name, m.title, texts, times, senders, dataTypes, dataList);
        } else {
            // Every other message goes through dispatchEvent.
            dispatchEvent(tracker, message);
        }
    }

    static void dispatchEvent(EventTarget tracker, EventMessage message) {
        if (message == null) return;
        // Result and error events send category, action, label and value; location events also
        // send latitude and longitude; any other type is dropped.
        if (message instanceof ResultEvent) {
            ResultEvent m = (ResultEvent) message;
            EventSender.send(tracker, m.category, m.action, m.label, m.value);
        } else if (message instanceof ErrorEvent) {
            ErrorEvent m = (ErrorEvent) message;
            EventSender.send(tracker, m.category, m.action, m.label, m.value);
        } else if (message instanceof LocationEvent) {
            LocationEvent m = (LocationEvent) message;
            EventSender.send(tracker, m.category, m.action, m.label, m.value,
                    m.latitude, m.longitude);
        }
    }
}
