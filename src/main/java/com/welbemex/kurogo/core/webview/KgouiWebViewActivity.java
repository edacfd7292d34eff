/*
 * Hosts a module page in a web view and decides how each load is shown from the network and
 * URL-cache state: a full-screen loader, a bottom-bar indicator, or an offline dialog. Loads start
 * when the window gains focus, or from onSiteConfigFetched if the URL cache is not ready yet, and
 * also from pull-to-refresh and the bottom-bar refresh button. The loaders are hidden by
 * onActivityReady, which runs when the page sends an internal "page" host with path "/ready", or
 * directly on offline reloads. The flags forceReload and pageLoaded decide whether the next focus
 * gain reloads. Other internal hosts become Bridge objects; a bridge that starts an activity is
 * stored under a tagged request code so onActivityResult can return the result to it, and
 * sendNativeCallback passes results to the page's kurogo.nativeAPICallback.
 */
package com.welbemex.kurogo.core.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoError;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;
import com.welbemex.kurogo.core.views.BottomBarLoader;
import com.welbemex.kurogo.core.views.FullScreenLoader;
import com.welbemex.kurogo.core.views.SplashScreenLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import unnamed.AppConfig;
import unnamed.AttacherBuilder;
import unnamed.Bridge;
import unnamed.CacheState;
import unnamed.DialogManager;
import unnamed.IdRes;
import unnamed.IndicatorMode;
import unnamed.IntentUtils;
import unnamed.JsInterface;
import unnamed.JsValueCallback;
import unnamed.KurogoUrl;
import unnamed.KgouiWebViewDelegate;
import unnamed.LayoutIds;
import unnamed.Logger;
import unnamed.NavBarController;
import unnamed.NavigationType;
import unnamed.OptionsBuilder;
import unnamed.PageConfig;
import unnamed.RefreshAttacher;
import unnamed.RefreshListener;
import unnamed.SiteCallback;
import unnamed.Site;
import unnamed.StringResources;
import unnamed.ValueBridge;
import unnamed.ViewHandler;

/**
 * Registers as a SiteCallback so a load can wait for the site configuration, and as a
 * RefreshListener to receive pull-to-refresh events.
 */
public class KgouiWebViewActivity extends ModuleActivity implements SiteCallback, RefreshListener {
  /**
   * Whether the page should be reloaded when the window regains focus.
   */
  public boolean forceReload = false;

  /**
   * Set when the page finishes loading. While set, regaining window focus does not reload the page.
   * Cleared when a pull-to-refresh event is received.
   */
  public boolean pageLoaded = false;

  KgouiWebView webView;
  public KgouiWebViewDelegate webViewClient;
  private KgouiWebChromeClient chromeClient;
  public KurogoUrl request;
  public PullToRefreshLayout pullToRefreshLayout;
  FrameLayout customViewContainer;
  /**
   * When true, an ONLINE or FRESH load shows the bottom-bar indicator instead of hiding the web
   * view behind the full-screen loader.
   */
  public boolean bottomBarEnabled = false;

  private BottomBarLoader bottomBarLoader;
  private FullScreenLoader fullScreenLoader;
  /**
   * Maps tagged request codes to the bridges waiting for them; stays null until the first
   * startActivityForCallback.
   */
  private HashMap pendingResults;
  public ValueBridge bridge;

  /**
   * Null until onPageUpdated runs, so every reader except onPageUpdated checks it for null first.
   */
  private PageConfig pageConfig;

  /**
   * OFFLINE shows the not-connected dialog only when DialogManager allows it; OFFLINE_CACHED
   * always shows it; any other state does nothing.
   */
  private void showErrorDialog(int navigationType) {
      if ((navigationType == NavigationType.OFFLINE) && DialogManager.isAllowed()) {
          AlertDialog.Builder builder = DialogManager.buildNotConnectedDialog(this);
          builder.setNegativeButton(getString(StringResources.common_cancel), new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
              }
          });
          DialogManager.showDialog(builder);
      }
      else if (navigationType == NavigationType.OFFLINE_CACHED) {
          AlertDialog.Builder builder = DialogManager.buildNotConnectedDialog(this);
          builder.setNegativeButton(getString(StringResources.common_cancel), new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();

                  // Cancelling on a screen that is not top level also closes it with result code
                  // 34.
                  if (!KgouiWebViewActivity.this.topLevel) {
                      setResult(34);
                      finish();
                  }
              }
          });
          DialogManager.showDialog(builder);
      }
  }

  /**
   * Builds a script that creates a non-bubbling, non-cancelable DOM Event on window; eventName is
   * pasted inside single quotes, so "pageshow" gives evt.initEvent('pageshow', false, false) and
   * the name must not contain a quote.
   */
  private void dispatchWindowEvent(String eventName) {
    String query = "var evt = document.createEvent('Event');\n" +
                   "evt.initEvent('"+ eventName + "', false, false);\n" +
                   "window.dispatchEvent(evt);";

    webView.runJavascript(query);
  }

  private void setPullToRefreshEnabled(boolean enabled) {
    pullToRefreshLayout.setEnabled(enabled);
  }

  @Override
  public final String getPageName() {
    return webView.getUrl();
  }

  @Override
  public final void onSiteConfigFetched(Site site) {
    // loadPage changes views, so it is posted to the UI thread; the listener is removed so later
    // fetches do not reload again.
    runOnUiThread(new Runnable() {
        @Override
        public final void run() {
            loadPage(false);
        }
    });
    Site.removeSiteListener(this);
  }

  @Override
  public final void onSiteLoaded(Site site) {}

  @Override
  public final void setCurrentUrl(String url) {
    super.setCurrentUrl(url);
    // Keeps request in step with the new URL; loadPage also rebuilds it from currentUrl.
    request = KurogoUrl.getInstance(url);
  }

  private boolean refreshesOnReturn() {
    return pageConfig != null && pageConfig.refreshOnReturn;
  }

  /**
   * Rebuilds the request from currentUrl, resolves its state and starts, skips or replaces the
   * load; reload is passed to the web view and, when offline, also decides whether the loaders are
   * hidden at once.
   */
  public final void loadPage(boolean reload) {
    request = KurogoUrl.getInstance(currentUrl);

    // If no KurogoUrl can be made from currentUrl, nothing is loaded or shown.
    if (request != null) {
      int navigationType = resolveState(request);
      if (navigationType == NavigationType.ONLINE || navigationType == NavigationType.FRESH) {
          // The state is resolved again before choosing the loader, and onActivityReady later uses
          // the same test so it hides the same loader.
          navigationType = resolveState(request);
          if (!bottomBarEnabled || (navigationType != NavigationType.ONLINE && navigationType != NavigationType.FRESH)) {
            // Show the fullscreen loader.
            fullScreenLoader.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

          } else {
            // Show the busy indicator in the bottom bar.
            bottomBarLoader.setVisibility(View.VISIBLE);
            bottomBarLoader.setIndicatorMode(IndicatorMode.UPDATING);
          }

          webView.loadPageUrl(request.url, reload);
          // Skipped for legacy sites.
          if (!Site.getCurrent().legacy)
            pullToRefreshLayout.setRefreshing(pullToRefreshLayout.a());

      } else if (navigationType == NavigationType.OFFLINE) {
          showErrorDialog(NavigationType.OFFLINE);

          if (reload) {
              onActivityReady();
          } else {
            webView.loadPageUrl(request.url, reload);
            if (!Site.getCurrent().legacy)
                pullToRefreshLayout.setRefreshing(pullToRefreshLayout.a());
          }

          // Show the offline indicator in the bottom bar.
          bottomBarLoader.setVisibility(View.VISIBLE);
          bottomBarLoader.setIndicatorMode(IndicatorMode.OFFLINE);
          setPullToRefreshEnabled(false);

      } else if (navigationType == NavigationType.OFFLINE_CACHED) {
          showErrorDialog(NavigationType.OFFLINE_CACHED);
          if (reload) {
              onActivityReady();
          }
      }
    }
  }

  /**
   * Makes the next window-focus gain call loadPage(true).
   */
  public final void resetReloadState() {
    pageLoaded = false;
    forceReload = true;
    responseReceived = false;
  }

  /**
   * Hides the loading indicators once the page is ready.
   */
  @Override
  public final void onActivityReady() {
      // Recomputes the state with the same condition as loadPage so that the loader it
      // showed is the one hidden.
      int navigationType = resolveState(request);

      if (!bottomBarEnabled || (navigationType != NavigationType.ONLINE && navigationType != NavigationType.FRESH)) {
          // Hide the fullscreen loader and show the page.
          fullScreenLoader.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
          webView.requestFocus(View.FOCUS_UP);
      } else {
          // Hide the bottom bar indicator.
          bottomBarLoader.setVisibility(View.GONE);
          // Pull-to-refresh comes back only if the page config allows it, undoing the disable from
          // an offline load.
          setPullToRefreshEnabled(pageConfig != null && pageConfig.pullToRefresh);
      }

      // Stops the pull to refresh loading ui if the user did action a pull to refresh.
      if (pullToRefreshLayout != null) {
          if (pullToRefreshLayout.isEnabled() && pullToRefreshLayout.a()) {
              pullToRefreshLayout.setRefreshComplete();
          }
      }
  }

  public final int resolveState(KurogoUrl url) {
    // A null url is only logged, and the method still returns a state.
    if (url == null) {
        Logger.warn("KurogoActivity", "url not provided!");
    }
    // Offline gives OFFLINE_CACHED for a cached URL, otherwise OFFLINE. Online gives FRESH only
    // for a fresh cache entry while pullToRefreshLayout.a() is false; everything else is ONLINE.
    // A missing url counts as not cached.
    int cacheState = url == null ? CacheState.NOT_CACHED : URLCacheProvider.getCacheState(url.url);
    if (!isNetworkAvailable()) {
      return cacheState == CacheState.CACHED ? NavigationType.OFFLINE_CACHED : NavigationType.OFFLINE;
    } else {
      return pullToRefreshLayout.a() ? NavigationType.ONLINE : cacheState == CacheState.FRESH ? NavigationType.FRESH : NavigationType.ONLINE;
    }
  }

  @Override
  protected final void onPageUpdated(PageConfig pageConfig) {
    this.pageConfig = pageConfig;

    // Dereferences pageConfig directly, so callers must pass a non-null config.
    setPullToRefreshEnabled(this.pageConfig.pullToRefresh);
  }

  @Override
  public final void onSiteRefreshing(boolean useLocationParams) {}

  /**
   * Starts an activity on behalf of a bridge and keeps the bridge until the result arrives.
   */
  public final void startActivityForCallback(Intent intent, Bridge bridge) {
    // Tag the request code so the result can be routed back to the bridge.
    // See onActivityResult();
    int requestCode = bridge.getStatusCallback() | (1 << 8);
    // For example, a status callback of 5 gives 5 | 256 = 261. Every tagged code has bit 8 set, so
    // it can never equal the file-chooser code 512 checked in onActivityResult.
    if (pendingResults == null) {
      pendingResults = new HashMap<Integer, Bridge>();
    }

    // A second bridge with the same code replaces the first, which then never receives a result.
    pendingResults.put(requestCode, bridge);
    startActivityForResult(intent, requestCode);
  }

  /**
   * Callback for handling internal commands.
   */
  public final void handleInternalUrl(Uri uri) {
    // The URI host is the command. For host "console" with path "/log" and query message=hi, "hi"
    // is logged; "navigation" with "/back" closes the screen; "page" with "/ready" ends the load.
    // Known hosts with other paths are ignored, and unknown hosts run as a Bridge.
    String command = uri.getHost();
    if (command == null) {
      return;
    }

    if (command.equals("console")) {
      String path = uri.getPath();
      if (path != null && path.equals("/log")) {
        Map<String, List<String>> query = IntentUtils.parseQuery(uri.getEncodedQuery());
        List<String> logMessage = query.get("message");

        // Only the first message value is logged.
        if (logMessage != null && logMessage.size() > 0) {
          Log.i("KurogoWebBridge", logMessage.get(0));
        }
      }
    } else if (command.equals("navigation")) {
      String path = uri.getPath();
      if (path != null && path.equals("/back")) {
        this.finish();
      }
    } else if (command.equals("page")) {
      String path = uri.getPath();
      if (path != null && path.equals("/ready")) {
        // Clears the delegate's pending navigation before the loaders are hidden.
        webViewClient.pendingNavigation = false;
        onActivityReady();
      }
    } else {
      Bridge.create(uri, this).execute();
    }
  }

  /**
   * Passes a native API result to the page's JavaScript callback.
   */
  public final void sendNativeCallback(int statusCallback, JSONObject value, KurogoError error) {
      // A null value becomes the JavaScript literal null.
      String valueString = value == null ? "null" : value.toString();
      String errorString = "null";
      if (error != null) {
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("code", error.code);
            String errorTitle = error.title;
            if (errorTitle != null) {
                errorJson.put("title", errorTitle);
            }
            String errorMessage = error.getErrorMessage();
            if (errorMessage != null) {
                errorJson.put("message", errorMessage);
            }
            // If a put throws, errorString stays "null" and the page sees no error.
            errorString = errorJson.toString();
        } catch (JSONException ex) {
        }
      }

      // For example, status 7 with no error and value {"a":1} runs kurogo.nativeAPICallback(7,
      // null, {"a":1}).
      String code = "kurogo.nativeAPICallback(" + statusCallback + ", " + errorString + ", " + valueString + ")";
      webView.runJavascript(code);
  }

  /**
   * Callback for configuring the action bar.
   * @param navBarController controller for the navbar.
   */
  @Override
  protected final void configureActionBar(NavBarController navBarController) {}

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before the findViewById calls below, which look up views from it.
    setLayoutResource(LayoutIds.activity_webview);

    // BottomBar.
    bottomBarLoader = (BottomBarLoader) findViewById(IdRes.bottomBarLoader);
    bottomBarLoader.setRefreshButtonListener(new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            onRefreshStarted(null);
        }
    });

    customViewContainer = (FrameLayout) findViewById(IdRes.customViewContainer);
    webView = (KgouiWebView) findViewById(IdRes.boringWebViewWV);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    DefaultWebChromeClient.configureWebSettings(this, webView);

    // Pull To Refresh
    pullToRefreshLayout = (PullToRefreshLayout) findViewById(IdRes.pullToRefreshContainer);
    // viewIds and views are both set to null below, so the attach step takes its last branch and
    // covers every direct child of the layout.
    AttacherBuilder setup = new AttacherBuilder(this, (byte) 0);
    OptionsBuilder optionsBuilder = new OptionsBuilder();
    optionsBuilder.options.overlayEnabled = false;
    setup.options = optionsBuilder.options;
    setup.viewIds = null;
    setup.views = null;
    setup.refreshListener = this;
    PullToRefreshLayout layout = pullToRefreshLayout;
    RefreshAttacher attacher = layout.a(setup.activity, setup.options);
    attacher.refreshListener = setup.refreshListener;
    if (setup.viewGroup != null) {
      // Move the group's children into the layout and put the layout in their place.
      ViewGroup viewGroup = setup.viewGroup;
      // Always takes index 0, because each removal shifts the remaining children down.
      for (View child = viewGroup.getChildAt(0); child != null; child = viewGroup.getChildAt(0)) {
        viewGroup.removeViewAt(0);
        layout.addView(child);
      }
      viewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    layout.setPullToRefreshAttacher(attacher);
    if (setup.viewIds != null) {
      int[] viewIds = setup.viewIds;
      int length = viewIds.length;
      for (int index = 0; index < length; index++) {
        if (layout.findViewById(viewIds[index]) != null) {
          layout.a(layout.findViewById(viewIds[index]));
        }
      }
    } else if (setup.views != null) {
      View[] views = setup.views;
      int length = views.length;
      for (int index = 0; index < length; index++) {
        if (views[index] != null) {
          layout.a(views[index]);
        }
      }
    } else {
      layout.b();
      int childCount = layout.getChildCount();
      for (int index = 0; index < childCount; index++) {
        layout.a(layout.getChildAt(index));
      }
    }
    // Each handler registered for a view class is given to every attached view that is an instance
    // of that class.
    if (setup.viewHandlers != null) {
      for (Map.Entry entry : (Set<Map.Entry>) setup.viewHandlers.entrySet()) {
        Class viewClass = (Class) entry.getKey();
        ViewHandler handler = (ViewHandler) entry.getValue();
        for (View view : attacher.viewHandlers.keySet()) {
          if (viewClass.isInstance(view)) {
            attacher.viewHandlers.put(view, handler);
          }
        }
      }
    }

    final String caller = getIntent().getStringExtra("caller");
    // When launched from the start-up screen, the action bar is hidden and a splash loader added
    // over the content serves as the full-screen loader; it starts hidden until loadPage shows it.
    if (caller != null && caller.equals("StartUpActivity")) {
      setActionBarHidden(true);

      ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
      SplashScreenLoader splashScreenLoader = new SplashScreenLoader(this, null);
      splashScreenLoader.setText(StringResources.splashscreen_starting_up);
      splashScreenLoader.setVisibility(View.GONE);

      group.addView(splashScreenLoader);
      fullScreenLoader = splashScreenLoader;
    } else {
      fullScreenLoader = (FullScreenLoader) findViewById(IdRes.boringWebViewLoader);
    }

    // Client delegate.
    webViewClient = new KgouiWebViewDelegate(this);
    webView.setWebViewClient(webViewClient);

    // Binder Interface.
    webView.addJavascriptInterface(new JsInterface(webViewClient), "interception");
    // Setup ValueBridge once.
    KgouiWebView view = webView;
    // Only one ValueBridge is added per web view; the bridge field is set only when it is created
    // here.
    if (view.valueBridge == null) {
      view.valueBridge = bridge = new ValueBridge(view, "customQuery");
      view.addJavascriptInterface(view.valueBridge, "customQuery");
    }

    // Chrome Client.
    chromeClient = new KgouiWebChromeClient(this);
    webView.setWebChromeClient(chromeClient);
  }

  @Override
  public void onDestroy() {
    // Detaching the client first means the delegate gets no callbacks for the blank page.
    webView.setWebViewClient(null);
    webView.loadUrl("about:blank");

    // Drops a listener that focus handling may have added if the site config never arrived.
    Site.removeSiteListener(this);
    super.onDestroy();
  }

  /**
   * Callback for onWindowFocusChanged.
   * @param focus the new state of focus.
   */
  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);

    // If the URL cache is not ready yet, the load waits until onSiteConfigFetched, which runs
    // loadPage(false) on the UI thread and unregisters the listener. A reload that was
    // due happens once.
    if (focus && !pageLoaded) {
      if (URLCacheProvider.isReady()) {
        // The pending reload is used up by this load.
        loadPage(forceReload);
        forceReload = false;
      } else {
        Site.addSiteListener(this);
      }

    } else if (!focus && (forceReload || refreshesOnReturn())) {
      webView.queryJavascriptValue("window.location.href || document.URL", new JsValueCallback() {
          @Override
          public final void onResult(String url) {
              // Remember the page's current location if it is a valid URL.
              try {
                  // Used only to check the value; a malformed URL leaves currentUrl unchanged.
                  new URL(url);
                  setCurrentUrl(url);

              } catch (MalformedURLException e) {
              }
          }
      });
    }
  }

  /**
   * Callback for handling pull-to-refresh events.
   * @param view the optional view that initiated the event.
   */
  @Override
  public final void onRefreshStarted(View view) {
    // Clearing pageLoaded lets the next focus gain load the page again.
    pageLoaded = false;

    // If the page is still loading, its live location is read and reloaded with reload=true on the
    // UI thread; otherwise the current URL is loaded without the reload flag. The refresh button
    // passes a null view.
    if (!webView.loadFinished) {
        webView.queryJavascriptValue("window.location.href || document.URL", new JsValueCallback() {
            @Override
            public final void onResult(String url) {
                try {
                    new URL(url);
                    setCurrentUrl(url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            loadPage(true);
                        }
                    });
                } catch (MalformedURLException e) {
                }
            }
        });

    } else {
      loadPage(false);
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Paired with the "pagehide" event sent in onStop, so the page can track when it is shown.
    dispatchWindowEvent("pageshow");
  }

  /**
   * Callback when the activity is no longer visible.
   */
  @Override
  protected void onStop() {
    // Tells the app config about backgrounding only when the whole app has left the foreground.
    if (!KurogoApplication.isAppInForeground()) {
      AppConfig.onBackground();
    }

    dispatchWindowEvent("pagehide");
    super.onStop();
  }

  /**
   * Callback when the web view is redisplayed.
   */
  @Override
  protected void onResume() {
    super.onResume();

    webView.onResume();
    // Pages set to refresh on return reload at the next focus gain.
    if (refreshesOnReturn()) {
        forceReload = true;
        pageLoaded = false;
    }

    // Once the network is back after a page has loaded, the offline indicator is hidden and
    // pull-to-refresh is restored.
    if (pageLoaded && bottomBarLoader.getIndicatorMode() == IndicatorMode.OFFLINE && isNetworkAvailable()) {
      bottomBarLoader.setVisibility(View.GONE);
      setPullToRefreshEnabled(pageConfig != null && pageConfig.pullToRefresh);
    }
  }

  /**
   * Callback when the web view is hidden.
   */
  @Override
  protected void onPause() {
    webView.onPause();
    // Stops video in the chrome client so it does not keep playing while the screen is paused.
    chromeClient.stopVideoPlayback();

    super.onPause();
  }

  /**
   * Returns false if no custom view is shown; otherwise removes it, tells the chrome client and
   * shows the web view again.
   */
  final boolean hideCustomView() {
    if (customViewContainer.getVisibility() == View.GONE) {
      return false;
    }

    customViewContainer.removeAllViews();
    customViewContainer.setVisibility(View.GONE);
    chromeClient.onHideCustomView();
    webView.setVisibility(View.VISIBLE);
    return true;
  }

  /**
   * Callback when the hardware back button is pressed.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first closes a full-screen custom view; only when none is shown does the default
    // handling run.
    return (keyCode == KeyEvent.KEYCODE_BACK && hideCustomView()) || super.onKeyDown(keyCode, event);
  }

  /**
   * Callback for returning from activities.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 512 is the file-chooser request code, kept apart from bridge codes, which always have bit 8
    // set.
    if (requestCode == (1 << 9)) {
      chromeClient.handleFileChooserResult(resultCode, data);
      return;
    }

    // Each entry is removed before delivery, so a bridge gets its result only once; codes with no
    // entry go to the superclass.
    if (pendingResults != null) {
      Bridge bridge = (Bridge) pendingResults.get(requestCode);
      if (bridge != null) {
        pendingResults.remove(requestCode);
        bridge.onNewIntent(data);
        return;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

}
