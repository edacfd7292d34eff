// Stand-in for the pull-to-refresh library's set-up description: the activity, options, the
// views (by id or as views; neither: all children of the layout) that can be pulled, the
// listener, a view group to wrap and handlers by view class.
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public final class AttacherBuilder {
    public final Activity activity;
    public OptionsBuilder.Options options;
    public int[] viewIds;
    public View[] views;
    public RefreshListener refreshListener;
    public ViewGroup viewGroup;
    public HashMap viewHandlers;

    public AttacherBuilder(Activity activity, byte unused) {
        this.activity = activity;
    }
}
