/*
 * A FullScreenLoader variant that inflates the splash screen layout instead and lets callers set
 * its message by resource id or by string. Its initLayout only finds the splash busy box, so the
 * parent's theme colours are not applied.
 */
package com.welbemex.kurogo.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.IdRes;
import unnamed.LayoutIds;

public class SplashScreenLoader extends FullScreenLoader {

    public SplashScreenLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.splashscreen_loader, this, true);

        busyBox = (ImageView) findViewById(IdRes.splashScreenBusyBox);
    }

    /**
     * The text view is looked up on every call rather than kept in a field.
     */
    public void setText(int resId) {
        TextView tv = (TextView) findViewById(IdRes.splashScreenTextView);
        tv.setText(resId);
    }

    public void setText(String text) {
        TextView tv = (TextView) findViewById(IdRes.splashScreenTextView);
        tv.setText(text);
    }
}
