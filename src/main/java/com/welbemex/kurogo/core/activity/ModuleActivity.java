/*
 * Base activity for pages that show a site URL under a shared navigation bar. createIntent packs
 * the target URL, nav group and navigation-parent hints into an intent, and onCreate unpacks them,
 * builds the NavBarController, records the page in KurogoApplication's parallel urlStack and
 * activityStack, and sets the home and group modes. Page config arrives through ApiRequest:
 * getParseCallback turns JSON into a PageConfig, and getResponseHandler updates the shared Site on
 * top-level pages, then applies the config on the UI thread and calls onPageUpdated.
 * actionBarController exists only once onCreate has run.
 */
package com.welbemex.kurogo.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import com.fasterxml.jackson.core.JsonParser;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ActionBarState;
import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.KurogoUrl;
import unnamed.MenuIds;
import unnamed.NavBarController;
import unnamed.NavMenu;
import unnamed.NavMenuLayoutListener;
import unnamed.NavMenuItem;
import unnamed.NavMenuListener;
import unnamed.NavSection;
import unnamed.PageConfig;
import unnamed.ResponseParser;
import unnamed.Site;

public abstract class ModuleActivity extends Activity implements NavMenuListener {

    /**
     * True when the intent carried navigationParent "none"; it disables the home button, hides the
     * group button and lets the response handler write site-wide state.
     */
    public boolean topLevel;
    /**
     * Holds the last value passed to setNavigationIcon; only that method reads it.
     */
    private boolean inSiteNavigation;

    /**
     * Site page key of this page's navigation group, taken from the intent or from a loaded
     * config's group home link.
     */
    public String navGroupId;

    /**
     * Example: with navGroupId null and a url equal to the site's homeUrl, the intent gets
     * navigationParent "none" and FLAG_ACTIVITY_CLEAR_TOP, so the home page opens as top level and
     * clears any activities above an existing instance. A non-null getNavigationParent from the
     * url is written afterwards and replaces "none".
     */
    public static Intent createIntent(
            Context context, Class intentClass, KurogoUrl url, String navGroupId) {

        Intent intent = new Intent(context, intentClass);
        intent.putExtra("url", url.url);
        Site current = Site.getCurrent();
        if (navGroupId != null) {
            intent.putExtra("navGroupId", navGroupId);
            // pageTitle is set only when the group id resolves to a page of the current Site.
            NavMenuItem navGroupItem = current.getPage(navGroupId);
            if (navGroupItem != null) {
                intent.putExtra("pageTitle", navGroupItem.title);
            }
        } else if (url.url.equals(current.homeUrl)) {
            intent.putExtra("navigationParent", "none");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } 
        String navigationParent = url.getNavigationParent();
        if (navigationParent != null) {
            intent.putExtra("navigationParent", navigationParent);
        }
        // caller records the launching context's class name; caller_url records the URL a
        // launching module activity was showing.
        intent.putExtra("caller", context.getClass().getSimpleName());
        if (context instanceof ModuleActivity
                && ((ModuleActivity)context).currentUrl != null) {
            intent.putExtra("caller_url", ((ModuleActivity)context).currentUrl);
        }
        return intent;
    }

    public static void startActivityForUrl(Context context, KurogoUrl url) {
        // No nav group is passed, so top-level status depends only on the home-URL check and the
        // url's own navigation parent.
        Intent intent = createIntent(context, url.getActivityClass(), url, null);
        context.startActivity(intent);
    }

    /**
     * Sets topLevel and the home button mode; a non-top-level page enables home and leaves the
     * group mode to setNavigationIcon.
     */
    private void setNavigationParent(boolean parent) {
        topLevel = parent;
        if (actionBarController != null) {
            if (topLevel) {
                actionBarController.setHomeMode(ActionBarState.DISABLED);
                actionBarController.setGroupMode(ActionBarState.HIDDEN);
            } else {
                actionBarController.setHomeMode(ActionBarState.ENABLED);
            }
        }
    }

    /**
     * Group mode is hidden on top-level pages, disabled for in-site navigation and enabled
     * otherwise; because it reads topLevel, it must be called after setNavigationParent.
     */
    private void setNavigationIcon(boolean inSite) {
        inSiteNavigation = inSite;
        if (actionBarController != null) {
            if (topLevel) {
                actionBarController.setGroupMode(ActionBarState.HIDDEN);
            } else if (inSiteNavigation) {
                actionBarController.setGroupMode(ActionBarState.DISABLED);
            } else {
                actionBarController.setGroupMode(ActionBarState.ENABLED);
            }
        }        
    }

    public String getPageName() {
        return null;
    }
    
    /**
     * Requires actionBarController from onCreate. The nav menu gets the content root view as its
     * anchor, which onConfigurationChanged later uses, and this activity as its listener.
     */
    public final void setLayoutResource(int resId) {
        setContentView(resId);
        View anchorView = findViewById(android.R.id.content);
        if (actionBarController.navMenu != null) {
            actionBarController.navMenu.anchor = anchorView;
        }
        if (actionBarController.navMenu != null) {
            actionBarController.navMenu.listener = this;
        }
    }
    
    /**
     * The default runs inside onCreate before any intent extras are read; subclasses may replace
     * it, as ErrorActivity does.
     */
    protected void configureActionBar(NavBarController actionBarController) {
        actionBarController.applyPageConfig(Site.getCurrent().siteConfig);
        setActionBarHidden(false);
    }
    
    protected void onPageUpdated(PageConfig pageConfig) {}
    
    /**
     * The url is normalised when KurogoUrl parses it. Work happens only when it differs from the
     * last loaded url; a null on either side counts as different. The icon changes only when both
     * urls parse, and equal getPath values mean in-site navigation.
     */
    protected final void setUrl(String url) {
        KurogoUrl loadedKurogoUrl = KurogoUrl.getInstance(url);
        if (loadedKurogoUrl != null) {
            url = loadedKurogoUrl.url;
        }
        if (loadedUrl == null || url == null || !loadedUrl.equals(url)) {
            loadedUrl = url;

            // The comparison is against currentUrl, the URL this activity was opened for, and
            // setNavigationIcon turns the result into the group button mode.
            KurogoUrl currentKurogoUrl = KurogoUrl.getInstance(currentUrl);
            if (currentKurogoUrl != null && loadedKurogoUrl != null) {
                boolean inSiteNavigation = 
                    currentKurogoUrl.getPath().equals(loadedKurogoUrl.getPath());
                setNavigationIcon(inSiteNavigation);
            }
        }
    }

    /**
     * Requires actionBarController, which onCreate creates before configureActionBar calls this.
     */
    public final void setActionBarHidden(boolean hidden) {
        if (hidden) {
            actionBarController.actionBar.hide();
        } else {
            actionBarController.actionBar.show(); 
        }
    }
    
    // hook for subclasses
    public void onActivityReady() {
        
    }
    
    public String currentUrl;
    public String loadedUrl;
    /**
     * Keeps urlStack in step with activityStack. Example: with activityStack [A, B] and urlStack
     * [u1, u2], B.setCurrentUrl(u3) finds index 1 for both B and u2, giving urlStack [u1, u3]; if
     * u2 also sat at index 0, indexOf would return 0 and nothing would change. The first call from
     * onCreate has no currentUrl yet, so it only sets the field.
     */
    public void setCurrentUrl(String url) {
        KurogoApplication app = KurogoApplication.getInstance();
        if (currentUrl != null && url != null && this != null) { 
            int pageIndex = app.activityStack.indexOf(this);
            if (pageIndex != -1 && app.urlStack.indexOf(currentUrl) == pageIndex) {
                app.urlStack.set(pageIndex, url);
            }
        }
        currentUrl = url;
    }
    
    /**
     * Once true, loadPageData does nothing; any result delivered to getResponseHandler sets it,
     * including the home-page fetch started in onCreate.
     */
    public boolean responseReceived=false;
    private ApiCallback responseHandler;
    /**
     * ignoreCache becomes the request's refresh flag, and the first two parts of splitSitePath
     * become the ApiRequest arguments; nothing is sent when currentUrl does not parse.
     */
    public final void loadPageData(boolean ignoreCache) {
        if (!responseReceived) {
            KurogoUrl kurogoUrl = KurogoUrl.getInstance(currentUrl);
            if (kurogoUrl != null) {
                String[] tokens = kurogoUrl.splitSitePath();
                ApiRequest pageLoader = new ApiRequest(tokens[0], tokens[1]);
                pageLoader.refresh = ignoreCache;
                pageLoader.parser = getParseCallback();
                pageLoader.callback = getResponseHandler();
                pageLoader.execute();
            }
        }
    }

    protected int getMenuResId() {
    	return MenuIds.menu_module_activity;
    }
    
    public final void setTitle(String title) {
        // Null titles are ignored, so the action bar keeps its current title.
        if (title != null && actionBarController != null) {
            actionBarController.setTitle(title);
        }
    }

    public NavBarController actionBarController;
    private Configuration lastConfiguration;

    /**
     * A network that is still connecting counts as available; no active network gives false.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager conn =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private ResponseParser parseCallback;
    /**
     * Created once and reused by every request this activity makes; it parses each response into a
     * PageConfig.
     */
    public final ResponseParser getParseCallback() {
        if (parseCallback == null) {
            parseCallback = new ResponseParser() {
                @Override
                public final Object parseResponse(JsonParser jp) throws IOException {
                    return PageConfig.parse(jp); 
                }
            };
        }
        return parseCallback;
    }
    
    /**
     * Created once and shared by the home-page fetch in onCreate and by loadPageData.
     */
    public final ApiCallback getResponseHandler() {
        if (responseHandler == null) {
            responseHandler = new ApiCallback() {
                @Override
                public final void passThroughProgress(ApiRequest requester, String kurogoUrl, String kurogoPath) {}
                
                @Override
                public final void onResult(Object response, KurogoError error) {
                    PageConfig pageConfig = null;
                    NavMenuItem homeItem = null;
                    // Set before any checks, so errors and non-PageConfig results also block later
                    // loadPageData calls.
                    responseReceived = true;
                    if (response != null && response instanceof PageConfig) {
                        pageConfig = (PageConfig)response;
                        homeItem = pageConfig.siteHomeLink;
                        // Only top-level pages write site-wide state; other pages just turn off
                        // hasNavigation on their own config.
                        if (ModuleActivity.this.topLevel) {
                            Site current = Site.getCurrent();
                            if (pageConfig.sections != null) {
                                // The site config is a copy with hasNavigation off, and the loaded
                                // pageConfig keeps its own value.
                                PageConfig siteConfig = new PageConfig(pageConfig);
                                siteConfig.hasNavigation = false;
                                current.siteConfig = siteConfig;
                                // index the site's pages by url
                                for (NavSection section : (ArrayList<NavSection>) current.siteConfig.sections) {
                                    ArrayList items = section.links;
                                    if (current.pagesByUrl == null) {
                                        current.pagesByUrl = new HashMap<>();
                                    }
                                    for (NavMenuItem item : (ArrayList<NavMenuItem>) items) {
                                        current.pagesByUrl.put(item.url, item);
                                    }
                                }
                            }
                            if (homeItem != null) {
                                current.homePage = homeItem;
                            }
                        } else {
                            pageConfig.hasNavigation = false;
                        }
                    }
                    
                    // Falls back to the site's stored home page and site config when the response
                    // gave none or had no sections.
                    if (homeItem == null) {
                        homeItem = Site.getCurrent().homePage;
                    }
                    
                    if (pageConfig == null || pageConfig.sections == null) {
                        pageConfig = Site.getCurrent().siteConfig;
                    }

                    // Without a home item no UI update happens at all, including applyPageConfig
                    // and onPageUpdated.
                    if (homeItem != null) {
                        final KurogoUrl imageLink = homeItem.imageLink;
                        final PageConfig config = pageConfig;
                        // Every view change is posted with runOnUiThread, so it runs on the main
                        // thread whichever thread delivers the result.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (imageLink != null) {
                                    actionBarController.setHomeUrl(imageLink.url);
                                }
                                // A group home link in the config replaces navGroupId and runs
                                // setUrl, which may change the group button mode.
                                NavMenuItem groupHomeItem = config.navigationGroupHomeLink;
                                if (groupHomeItem != null) {
                                    navGroupId = groupHomeItem.url;
                                    setUrl(groupHomeItem.urlLink.url);
                                }
                                actionBarController.applyPageConfig(config);
                                
                                // Rebuilds the options menu after the new config is applied.
                                invalidateOptionsMenu();
                                onPageUpdated(config);
                            }
                        });
                    }
                }
            };
        }
        return responseHandler;
    }
    
    /*
     * NavMenuListener
     */
    @Override
    public void onMenuShown() {}
    
    @Override
    public void onMenuHidden() {}
    
    /*
     * activity lifecycle
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // A change in width or height in dp counts as well as a change in orientation, so a resize
        // without rotation also triggers the re-layout; lastConfiguration must already be set by
        // onCreate.
        boolean orientationChange = (newConfig.orientation != lastConfiguration.orientation 
            || newConfig.screenWidthDp != lastConfiguration.screenWidthDp
            || newConfig.screenHeightDp != lastConfiguration.screenHeightDp);

        if (orientationChange) {
            if (actionBarController.navMenu != null && actionBarController.navMenu.isShowing()) {
                NavMenu navMenu = actionBarController.navMenu;
                if (navMenu.anchor != null) {
                    ViewTreeObserver viewTreeObserver = navMenu.anchor.getViewTreeObserver();
                    if (viewTreeObserver != null) {
                        // While the nav menu is open, a global layout listener on its anchor hands
                        // the menu to NavMenuLayoutListener once the new layout has been done.
                        viewTreeObserver.addOnGlobalLayoutListener(new NavMenuLayoutListener(navMenu));
                    }
                }
            }
        }
        // Keeps a copy as the baseline for the next comparison.
        lastConfiguration = new Configuration(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so onConfigurationChanged always has a baseline.
        lastConfiguration = new Configuration(getResources().getConfiguration());
        actionBarController = new NavBarController(this, getActionBar());
        configureActionBar(actionBarController);

        Intent intent = getIntent();
        setCurrentUrl(intent.getStringExtra("url"));

        if (currentUrl != null) {
            KurogoUrl kurogoUrl = KurogoUrl.getInstance(currentUrl);
            KurogoApplication app = KurogoApplication.getInstance();
            // urlStack gets the URL in KurogoUrl's normalised form, paired by index with this
            // activity in activityStack.
            app.urlStack.add(kurogoUrl.url);
            app.activityStack.add(this);
        }
        
        // By default the page is not top level and is in-site, which enables home and disables the
        // group button; "none" then makes it top level, and "site" repeats the default.
        setNavigationParent(false);
        setNavigationIcon(true); // site icon/toggle is the default
        String navigationParent = intent.getStringExtra("navigationParent");
        if (navigationParent != null) {
            if (navigationParent.equals("none")) {
                setNavigationParent(true);
            } else if (navigationParent.equals("site")) {
                setNavigationIcon(true);
            }
        }
        navGroupId = intent.getStringExtra("navGroupId");
        String pageTitle = intent.getStringExtra("pageTitle");
        
        Site current = Site.getCurrent();
        // With a known home page only its image is applied; otherwise the home URL's page config
        // is fetched with caching allowed, and the result goes through the same response handler.
        NavMenuItem homeItem = current != null ? current.homePage : null;
        
        if (homeItem != null) {
            KurogoUrl homeImageUrl = homeItem.imageLink;
            if (homeImageUrl != null) {
                actionBarController.setHomeUrl(homeImageUrl.url);
            }
        } else {
            final KurogoUrl kurogoUrl = KurogoUrl.getInstance(Site.getCurrent().homeUrl);
            if (kurogoUrl != null) {
                String[] tokens = kurogoUrl.splitSitePath();
            	ApiRequest pageLoader = new ApiRequest(tokens[0], tokens[1]);
            	pageLoader.refresh = false;
            	pageLoader.parser = getParseCallback();
            	pageLoader.callback = getResponseHandler();
            	pageLoader.execute();
            }
        }

        NavMenuItem navGroupItem = 
            (navGroupId != null && current != null) ? current.getPage(navGroupId) : null;
        // A nav group that resolves supplies a fallback title, runs setUrl with the group's URL,
        // and sets the group link and image on the action bar.
        if (navGroupItem != null) {
            if (pageTitle == null) {
                pageTitle = navGroupItem.title;
            }
            setUrl(navGroupItem.urlLink.url);
            actionBarController.setNavLink(navGroupItem.urlLink);
            KurogoUrl groupImageLink = navGroupItem.imageLink;
            if (groupImageLink != null) {
                actionBarController.setGroupUrl(groupImageLink.url);
            }    
        }

        setTitle(pageTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Subclasses choose the menu through getMenuResId.
        inflater.inflate(getMenuResId(), menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes an open nav menu and consumes the key; otherwise the normal back
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handled = false;

            if (actionBarController.navMenu != null && actionBarController.navMenu.isShowing()) {
                actionBarController.navMenu.hide();
                handled = true;
            }

            if (handled) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        boolean withUrl = url != null;
        boolean isNotification = intent.getBooleanExtra("notification", false);
        boolean isSameUrl = currentUrl != null && currentUrl.equals(url);
        // Only a notification for a different URL starts a new activity; any other new intent is
        // ignored, and getIntent still returns the original one.
        if (withUrl && isNotification && !isSameUrl) {
            // setFlags replaces every flag the intent arrived with.
            intent.setFlags(0); // clear all flags
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        // The nav menu is dismissed before the activity stops.
        actionBarController.dismissNavMenu();
        super.onStop();
    }

}
