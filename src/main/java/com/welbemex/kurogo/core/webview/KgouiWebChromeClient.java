/*
 * Extends the default client for KgouiWebViewActivity, which has its own full-screen container.
 * Showing a custom view puts it in customViewContainer and hides the WebView, while completion,
 * error and hiding all end with the activity's hideCustomView. Each override runs the parent's
 * bookkeeping first, so the video release and action bar state are handled before the activity
 * switches its views.
 */
package com.welbemex.kurogo.core.webview;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class KgouiWebChromeClient extends DefaultWebChromeClient {
    private KgouiWebViewActivity webViewActivity;

    public KgouiWebChromeClient(KgouiWebViewActivity webViewActivity) {
        super(webViewActivity);
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        webViewActivity.hideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean result = super.onError(mp, what, extra);
        webViewActivity.hideCustomView();
        return result;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        webViewActivity.hideCustomView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        KgouiWebViewActivity activity = webViewActivity;
        activity.customViewContainer.setVisibility(View.VISIBLE);
        activity.webView.setVisibility(View.GONE);
        activity.customViewContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
