/*
 * Shows a web page inside a module screen and routes other links elsewhere. onCreate wires the
 * loader, web settings, chrome client and web view client, then passes the activity's current url
 * to openUrl. openUrl does one of three things: it starts a download, hands a non-http scheme to
 * the url's own open method, or fetches the target and runs a BaseWebViewClient fetch on the UI
 * thread, hiding the loader once the fetch has finished. The four menu items are looked up when
 * the options menu is created, and their enabled state and icon alpha follow the WebView history.
 * All four are dimmed while the menu is shown and restored when it hides.
 */
package com.welbemex.kurogo.core.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.welbemex.kurogo.core.views.FullScreenLoader;
import com.welbemex.kurogo.core.webview.DefaultWebChromeClient;

import unnamed.BaseWebViewClient;
import unnamed.IdRes;
import unnamed.IntentUtils;
import unnamed.KurogoUrl;
import unnamed.LayoutIds;
import unnamed.LoadCallback;
import unnamed.MenuIds;
import unnamed.NavBarController;
import unnamed.UrlWebViewClient;

/**
 * Displays a web page in a WebView with back, forward, refresh and
 * open-in-browser menu items.
 */
public class UrlActivity extends ModuleActivity {
    
    WebView webView;
    private DefaultWebChromeClient chromeClient;
    private FullScreenLoader loader;
    private String url;
    
    private MenuItem backMenuItem;
    private MenuItem forwardMenuItem;
    private MenuItem refreshMenuItem;
    private MenuItem openExternalMenuItem;
    
    /**
     * Menu items stay null until onCreateOptionsMenu has run, so calls made before then do
     * nothing. A disabled icon is drawn at alpha 128, about half of the full 255.
     */
    private static void setMenuItemEnabled(MenuItem item, boolean enabled) {
    	if (item != null) {
	    	item.setEnabled(enabled);
	    	item.getIcon().setAlpha(enabled ? 255 : 128);
    	}
    }
    
    /**
     * Static wrapper that lets code outside this class reach the private openUrl.
     */
    public static void loadUrl(UrlActivity activity, String urlString) {
        activity.openUrl(urlString);
    }
    
    /**
     * Static wrapper that lets code outside this class reach the private updateNavigationButtons.
     */
    public static void refreshNavigation(UrlActivity activity) {
        activity.updateNavigationButtons();
    }
    
    private void openUrl(String urlString) {
        boolean opened = false;
        
        // The loader is shown before the branch is chosen. In this method only the http(s) branch
        // reaches onActivityReady, through onFinished, which hides it again.
        loader.setVisibility(View.VISIBLE);
        
        final KurogoUrl kgoUrl = KurogoUrl.getInstance(urlString);
        
        // Any non-null value of the _kgourl_download parameter sends the url to a download and
        // skips the web view entirely.
        if (kgoUrl.params.get("_kgourl_download") != null) {
            // special kgo url to download a separate file
            IntentUtils.openDownload(this, kgoUrl.url);
            opened = true;
        } 
        
        if (!opened) {
            final String target = kgoUrl.url;
            final String protocol = Uri.parse(target).getScheme();
            if (protocol.equals("http")
             || protocol.equals("https")) {
                
                // The full original string is stored here, parameters included, rather than the
                // parsed target.
                this.url = urlString;
                
                IntentUtils.fetchUrl(this, target, new LoadCallback() {
                    
                    @Override
                    public void onReady() {
                        // The client is built on the callback's thread, but fetch is posted to the
                        // UI thread because WebView must be driven from that thread.
                        final BaseWebViewClient client = new BaseWebViewClient(UrlActivity.this, webView, target);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                client.fetch();
                            }
                        });
                    }
                    
                    @Override
                    public void onFinished() {
                        // onActivityReady changes view visibility, so it is posted to the UI
                        // thread as well.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onActivityReady();
                            }
                        });
                    }
                });
                
                
            } else {
                // some sort of native url 
                kgoUrl.open(this);
            }
        }    
    }
    
    private void updateNavigationButtons() {
        // Back and forward are enabled exactly when the WebView history allows that move.
        setMenuItemEnabled(backMenuItem, webView.canGoBack());
        setMenuItemEnabled(forwardMenuItem, webView.canGoForward());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 512 is the request code of the chrome client's file chooser
        if (requestCode == 512) {
            // The chrome client finishes its pending file-choice request with the result and data.
            chromeClient.handleFileChooserResult(resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setLayoutResource(LayoutIds.activity_url);
        
        loader = (FullScreenLoader)findViewById(IdRes.urlLoader);
        webView = (WebView)findViewById(IdRes.urlWebView);
        
        registerForContextMenu(webView);
        DefaultWebChromeClient.configureWebSettings(this, webView);
        chromeClient = new DefaultWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new UrlWebViewClient(this, (byte) 0));
        
        // Runs last because openUrl needs loader and webView already found and configured.
        openUrl(currentUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean thisMenuCreated = super.onCreateOptionsMenu(menu);
        // These fields are filled only here, and the buttons are synced at once so their first
        // state matches the history.
        backMenuItem = menu.findItem(IdRes.action_browser_back);
        forwardMenuItem = menu.findItem(IdRes.action_browser_forward);
        refreshMenuItem = menu.findItem(IdRes.action_refresh);
        openExternalMenuItem = menu.findItem(IdRes.action_open_external);
        updateNavigationButtons();
        return thisMenuCreated;
    }

    @Override
    public void onDestroy() {
        // The current page is replaced with a blank one before the WebView is destroyed.
        webView.loadUrl("about:blank");        
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        int itemID = item.getItemId();
        // If back is pressed while there is no history, no later branch matches the id either, so
        // the method returns false and the press is left unhandled. Forward behaves the same way.
        if (itemID == IdRes.action_browser_back && webView.canGoBack()) {
            webView.goBack();
            url = webView.getUrl();
            updateNavigationButtons();
        } else if(itemID == IdRes.action_browser_forward && webView.canGoForward()) {
            webView.goForward();
            url = webView.getUrl();
            updateNavigationButtons();
        } else if(itemID == IdRes.action_refresh) {
            // Passing true also clears the disk cache. The page then goes through openUrl, so the
            // loader shows again during the reload.
            webView.clearCache(true);
            openUrl(webView.getUrl());
        } else if(itemID == IdRes.action_open_external) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            url = webView.getUrl();
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else {
            handled = false;
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        // The WebView is paused before the activity's own pause and resumed after the activity's
        // resume.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onMenuShown() {
        // While the menu is shown, every browser action is disabled, whatever the history.
        setMenuItemEnabled(backMenuItem, false);
        setMenuItemEnabled(forwardMenuItem, false);
        setMenuItemEnabled(refreshMenuItem, false);
        setMenuItemEnabled(openExternalMenuItem, false);
    }
    
    @Override
    public final void onMenuHidden() {
        // Back and forward follow the history again, while refresh and open-external are always
        // re-enabled.
        updateNavigationButtons();
        setMenuItemEnabled(refreshMenuItem, true);
        setMenuItemEnabled(openExternalMenuItem, true);
    }

    @Override
    protected final int getMenuResId() {
        return MenuIds.menu_url_activity;
    }

    @Override
    public final void onActivityReady() {
        loader.setVisibility(View.GONE);
    }

    @Override
    public final String getPageName() {
        // The page name is the WebView's current url, which is also stored in url.
        url = webView.getUrl();
        return url;
    }

    @Override
    protected final void configureActionBar(NavBarController navBar) {
        super.configureActionBar(navBar);
        // After the base setup, the title and group url are cleared for this screen.
        navBar.setTitle(null);
        navBar.setGroupUrl(null);
    }

}
