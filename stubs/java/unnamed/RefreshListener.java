// Stand-in for the pull-to-refresh library's listener: onRefreshStarted(view) when a pull on that
// view starts a refresh.
package unnamed;

import android.view.View;

public interface RefreshListener {
    void onRefreshStarted(View view);
}
