/*
 * A full-screen loading overlay whose visibility drives its busy box animation. Every
 * setVisibility call goes through setLoading, which, on a change of state, shows or hides the view
 * and posts a start or stop of the animation 500 ms later. initLayout inflates the layout, finds
 * the busy box and applies the site theme's loader colours; subclasses may replace it.
 */
package com.welbemex.kurogo.core.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.IdRes;
import unnamed.LayoutIds;
import unnamed.SiteTheme;

public class FullScreenLoader extends LinearLayout {
    protected ImageView busyBox;
    private boolean loading;

	public FullScreenLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
        // initLayout is overridable, so a subclass override such as SplashScreenLoader's runs
        // here, before the subclass constructor body.
        initLayout(context);
	}
	
    private void setLoading(final boolean loading) {
        // The field is updated before the nested setVisibility call, whose own setLoading sees no
        // change and returns, which ends the recursion. For example, setVisibility(INVISIBLE)
        // while loading calls setLoading(false), which applies GONE; the outer super.setVisibility
        // then applies INVISIBLE last, so the caller's value wins.
        if (loading != this.loading) {
            this.loading = loading;
            final AnimationDrawable drawable = (AnimationDrawable) busyBox.getDrawable();
            if (this.loading) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (loading && drawable != null) {
                            drawable.start();
                        }
                    }

                }, 500);

                setVisibility(View.VISIBLE);

            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!loading && drawable != null) {
                            drawable.stop();
                        }
                    }

                }, 500);

                setVisibility(View.GONE);
            }
        }
    }

    protected void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.full_screen_loader, this, true);

        busyBox = (ImageView) findViewById(IdRes.fullScreenBusyBox);

        SiteTheme theme = SiteTheme.getInstance();
        findViewById(IdRes.fullScreenLoadingContainer).setBackgroundColor(theme.fullscreenLoaderBackgroundColor);
        TextView tv = (TextView) findViewById(IdRes.fullScreenTextView);
        tv.setTextColor(theme.fullscreenLoaderForegroundColor);

        // Starting at false makes the first setVisibility(VISIBLE) count as a change and start the
        // animation.
        loading = false;
    }

    @Override
    public void setVisibility(int visibility) {
        // setLoading runs first so the loading state and animation are settled before the caller's
        // visibility is applied.
        setLoading(visibility == View.VISIBLE);
        super.setVisibility(visibility);
    }
}
