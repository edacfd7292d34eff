package com.welbemex.kurogo.core.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;
import com.welbemex.kurogo.core.views.BottomBarLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import start.AppTest;
import start.Host;
import unnamed.IdRes;
import unnamed.Site;

public class ScratchWebTest extends AppTest {
    void open(KgouiWebViewActivity a, String url) {
        a.webViewClient.onLinkClick(url);
        System.out.println("override " + a.webViewClient.shouldOverrideUrlLoading(a.webView, url));
        host.settle();
    }
    void state(String label) {
        KgouiWebViewActivity a = host.top(KgouiWebViewActivity.class);
        System.out.println("=== " + label + "\n" + host.describe());
        if (a != null) {
            BottomBarLoader b = a.findViewById(IdRes.bottomBarLoader);
            System.out.println("url " + a.currentUrl + " bar " + (b.getVisibility() == View.VISIBLE) + " mode " + b.getIndicatorMode() + " ptr " + a.pullToRefreshLayout.isEnabled() + " top " + a.topLevel + " finishing " + a.isFinishing());
        }
        System.out.println("REQ " + server.requests());
    }
    void go(String url, boolean click) {
        KgouiWebViewActivity a = host.top(KgouiWebViewActivity.class);
        if (click) a.webViewClient.onLinkClick(url);
        System.out.println("override " + url + " -> " + a.webViewClient.shouldOverrideUrlLoading(a.webView, url));
        System.out.println("started " + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        host.settle();
        state(url + " click=" + click);
        System.out.println("stack " + com.welbemex.kurogo.core.application.KurogoApplication.getInstance().urlStack + " same=" + (a == host.top()));
    }
    @Test
    public void explore() throws Exception {
        host.launch(StartUpActivity.class);
        KgouiWebViewActivity a = host.top(KgouiWebViewActivity.class);
        View l = a.pullToRefreshLayout;
        System.out.println("layout " + l.getWidth() + "x" + l.getHeight() + " shown " + l.isShown() + " enabled " + l.isEnabled() + " children " + a.pullToRefreshLayout.getChildCount() + " wv " + a.webView.getWidth() + "x" + a.webView.getHeight() + " vis " + a.webView.getVisibility());
        String news = server.baseUrl() + "/news/index";
        go(news, true);
        KgouiWebViewActivity n = host.top(KgouiWebViewActivity.class);
        System.out.println("row " + URLCacheProvider.queryEntry(n.request.url) + " now " + System.currentTimeMillis());
    }
}
