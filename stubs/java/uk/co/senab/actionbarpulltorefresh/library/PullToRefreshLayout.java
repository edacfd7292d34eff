// Stand-in for the pull-to-refresh library's layout. A downward drag that starts on a registered
// child scrolled to its top, and goes further than a quarter of the layout's height (at least the
// touch slop), starts a refresh: the attacher's listener gets onRefreshStarted(child). a() and
// isRefreshing() tell whether a refresh runs; setRefreshing sets that from code without telling
// the listener, setRefreshComplete ends it.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import unnamed.OptionsBuilder;
import unnamed.RefreshAttacher;

public class PullToRefreshLayout extends FrameLayout {
    private RefreshAttacher attacher;
    private boolean refreshing;
    private View pulledView;
    private float startY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both arguments are ignored and no header view is made. The library builds its attacher from
     * the activity and options, with a header that shows refresh progress.
     */
    public RefreshAttacher a(Activity activity, OptionsBuilder.Options options) {
        return new RefreshAttacher();
    }

    public void setPullToRefreshAttacher(RefreshAttacher attacher) {
        this.attacher = attacher;
    }

    /** Forgets the pullable views. */
    public void b() {
        if (this.attacher != null)
            this.attacher.viewHandlers.clear();
    }

    /** Makes a view pullable. */
    public void a(View view) {
        this.attacher.viewHandlers.put(view, null);
    }

    public boolean a() {
        return this.refreshing;
    }

    public boolean isRefreshing() {
        return this.refreshing;
    }

    /**
     * Only a flag here. The library also shows or hides its header progress when refreshing
     * changes, as in setRefreshComplete.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setRefreshComplete() {
        this.refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return track(event) || this.pulledView != null;
    }

    private boolean track(MotionEvent event) {
        if (!isEnabled() || this.refreshing || this.attacher == null)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.pulledView = null;
            this.startY = event.getY();
            Rect bounds = new Rect();
            for (View view : this.attacher.viewHandlers.keySet()) {
                view.getHitRect(bounds);
                if (view.getParent() == this && view.getScrollY() <= 0 && bounds.contains((int) event.getX(), (int) event.getY()))
                    this.pulledView = view;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && this.pulledView != null) {
            float pulled = event.getY() - this.startY;
            if (pulled >= Math.max(ViewConfiguration.get(getContext()).getScaledTouchSlop(), getHeight() / 4)) {
                View view = this.pulledView;
                this.pulledView = null;
                this.refreshing = true;
                if (this.attacher.refreshListener != null)
                    this.attacher.refreshListener.onRefreshStarted(view);
                return true;
            }
            return pulled > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        } else if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            this.pulledView = null;
        }
        return false;
    }
}
