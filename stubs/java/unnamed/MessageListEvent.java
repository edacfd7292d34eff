// Stand-in for the support library's messaging notification style: the user's name, the
// conversation title and its entries (see ServiceLocator).
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class MessageListEvent extends EventMessage {
    String name;
    String title;
    final List<MessageEntry> entries = new ArrayList<>();
}
