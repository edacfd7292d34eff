/*
 * A bottom bar that inflates its own layout and switches between an offline state with a refresh
 * button and an updating state with an animated busy box. setIndicatorMode stores the mode and
 * swaps visibility and text. Attach and detach post Runnables that start or stop the animation
 * after half a second; each checks the mode when it runs, so a mode change during the delay is
 * honoured.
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
import unnamed.StringResources;
import unnamed.IndicatorMode;

public class BottomBarLoader extends LinearLayout {
	private ImageView busyBox;
    private ImageView refreshButton;
	private TextView  loaderText;
    /**
     * Holds 0 until setIndicatorMode is first called; the initial view visibility comes from the
     * inflated layout.
     */
    private int indicatorMode;

	public BottomBarLoader(Context context, AttributeSet attrs) {
		super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's views as children of this bar, so the findViewById
        // calls below find them.
        inflater.inflate(LayoutIds.bottom_bar_loader, this, true);

        busyBox = (ImageView) findViewById(IdRes.busyBox);
        refreshButton = (ImageView) findViewById(IdRes.bottomBarRefreshButton);
        loaderText = (TextView) findViewById(IdRes.bottomBarLoaderText);
	}
	
    public int getIndicatorMode() {
        return indicatorMode;
    }

	@Override
	public void onAttachedToWindow () {
		super.onAttachedToWindow();
		// The busy box drawable must be an AnimationDrawable or this cast fails.
		if (busyBox.getVisibility() == View.VISIBLE) {
			AnimationDrawable drawable = (AnimationDrawable) busyBox.getDrawable();
			new Handler().postDelayed(new StartDrawable(drawable), 500);
		}
	}
	
	@Override
	public void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		if (busyBox.getVisibility() == View.VISIBLE) {
			AnimationDrawable drawable = (AnimationDrawable) busyBox.getDrawable();
			// The stop happens only if the mode is HIDDEN when the Runnable runs; in OFFLINE or
			// UPDATING the animation keeps its current state.
			new Handler().postDelayed(new StopDrawable(drawable), 500);
		}
			
	}

	public void setIndicatorMode(int indicatorMode) {
        this.indicatorMode = indicatorMode;
        // Modes other than OFFLINE and UPDATING, such as HIDDEN, only update the stored value; the
        // views keep their current visibility and text.
        switch (indicatorMode) {
            case IndicatorMode.OFFLINE:
                busyBox.setVisibility(GONE);
                refreshButton.setVisibility(VISIBLE);
                loaderText.setText(getContext().getString(StringResources.showing_offline_content));
                break;
            case IndicatorMode.UPDATING:
                busyBox.setVisibility(VISIBLE);
                refreshButton.setVisibility(GONE);
                loaderText.setText(getContext().getString(StringResources.common_updating));
                break;
        }
	}

    public void setRefreshButtonListener(OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    /**
     * Reads the outer bar's mode when it runs, not when it was posted, so switching away from
     * UPDATING within the delay prevents the start.
     */
    private class StartDrawable implements Runnable {

		private AnimationDrawable animationDrawable = null;
		
		StartDrawable(AnimationDrawable animationDrawable) {
			this.animationDrawable = animationDrawable;
		}
		
		public void run() {
			if (getIndicatorMode() == IndicatorMode.UPDATING && animationDrawable != null) {
				animationDrawable.start();
			}
			
		}
		
	}
	
	private class StopDrawable implements Runnable {

		private AnimationDrawable animationDrawable = null;
		StopDrawable(AnimationDrawable animationDrawable) {
			this.animationDrawable = animationDrawable;
		}
		
		public void run() {
			if (getIndicatorMode() == IndicatorMode.HIDDEN && animationDrawable != null) {
				animationDrawable.stop();
			}
			
		}
		
	}
}
