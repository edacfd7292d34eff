// Stand-in for the pull-to-refresh library's attacher: the listener to tell and the pullable
// views with their handlers.
package unnamed;

import android.view.View;

import java.util.HashMap;

public final class RefreshAttacher {
    public RefreshListener refreshListener;
    public final HashMap<View, ViewHandler> viewHandlers = new HashMap<>();
}
