/*
 * Application-wide state holder and activity lifecycle listener. onCreate sets the static
 * instance, the connectivity manager, cookie handling, the cached user agent, the two stacks and
 * the cache manager, and the static getters rely on it having run. urlStack and activityStack are
 * read as parallel lists, where index i of one pairs with index i of the other. navigateTo,
 * navigateHome and popStackTo move through them. The lifecycle callbacks drop the top pair when
 * its activity finishes, track the current activity, pause and resume TaskScheduler, and balance
 * resume and stop counts to start and stop location updates.
 */
package com.welbemex.kurogo.core.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import dalvik.system.PathClassLoader;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.AppCookieManager;
import unnamed.AppCookieStore;
import unnamed.AssetCache;
import unnamed.CacheManager;
import unnamed.DialogManager;
import unnamed.KurogoUrl;
import unnamed.LocationTracker;
import unnamed.Logger;
import unnamed.Site;
import unnamed.TaskScheduler;

public class KurogoApplication extends Application implements Application.ActivityLifecycleCallbacks  {
    
    /**
     * Set in onCreate. The static getters below dereference it without checking.
     */
    private static KurogoApplication instance;
    
    private PathClassLoader classLoader = null;
    
    public ArrayList urlStack;
    public ArrayList activityStack;
    public Activity currentActivity;

    /**
     * Set in onCreate and read only by isNetworkConnected.
     */
    private static ConnectivityManager connectivityManager;
    
    /**
     * Filled once by getUserAgent and reused by later calls.
     */
    private static String userAgent;
    
    public static KurogoApplication getInstance() {
        return instance;
    }
        
    public static void startStartUpActivity(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, StartUpActivity.class);
        // With CLEAR_TOP, an existing StartUpActivity in the task is brought forward and the
        // activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fromActivity.startActivity(intent);
    }

    
    // Cache Manager
    private CacheManager cacheManager;
    
    public static CacheManager getCacheManager() {
        return instance.cacheManager;
    }
    
    public static boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no active network, and that case counts
        // as not connected.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
    
    public static boolean isAppInForeground() {
    	// The result is true only when a running process named after this package has foreground
    	// importance. A null process list counts as background.
    	Context context  = KurogoApplication.instance;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		if (runningProcesses != null) {
			final String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo pi : runningProcesses) {
				if (pi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && pi.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}
    
    public static void clearWebViewCache() {
        // The WebView cache is shared across the app, so clearing it through a throwaway instance
        // clears it for every web view.
        WebView tempWebView = new WebView(KurogoApplication.getInstance());
        tempWebView.clearCache(true);
    }
    
    public final void navigateTo(KurogoUrl kurogoUrl, Class activityClass) {
        // A last index of 0 means the url appears only at the bottom of the stack, so the screens
        // above it are popped. For example, [home, a, b] with home finishes b and a. Any other
        // position starts a fresh task instead.
        if (urlStack.lastIndexOf(kurogoUrl.url) == 0) {
            popStackTo(kurogoUrl.url, true);
        } else {
            final ModuleActivity top = getTopModuleActivity();
            if (top != null) {
                Intent intent = ModuleActivity.createIntent(this, activityClass, kurogoUrl, null);
                // NEW_TASK together with CLEAR_TASK replaces the whole existing task with the new
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("url", kurogoUrl.url);
                intent.putExtra("navigationParent", "none");
                // The stacks are replaced with empty lists before starting, because every activity
                // they held is being cleared. When there is no top module activity, nothing
                // happens at all.
                urlStack = new ArrayList();
                activityStack = new ArrayList();
                top.startActivity(intent);
            }
        }
    }
    
    public final void navigateHome(boolean tryReload) {
        Site site = Site.getCurrent();
        // Nothing happens unless the current site has a home url.
        if (site != null && site.hasHomeUrl()) {
            KurogoUrl kurogoUrl = KurogoUrl.getInstance(site.homeUrl);
            // An existing home entry is reused if one is found. Otherwise a new home task is
            // started.
            if (!popStackTo(kurogoUrl.url, tryReload)) {
                KurogoUrl homeUrl = KurogoUrl.getInstance(site.homeUrl);
                navigateTo(homeUrl, homeUrl.getActivityClass());
            }
        }
    }
    
    /**
     * Finds the last occurrence of url, then finishes every activity above it from the top down,
     * removing both paired entries. For example, urlStack [h, a, b, c] with url a gives i = 1, and
     * j = 3 and then j = 2 remove c and b and return true. Going top down keeps the lower indices
     * valid as entries are removed. Null activity entries are skipped and left in place. When the
     * url is absent, the lists are untouched and the method returns false.
     */
    public final boolean popStackTo(String url, boolean reset) {
        boolean result = false;
        int i = urlStack.lastIndexOf(url);

        if (i != -1) {
            result = true;
            for(int j = urlStack.size()-1; j > i; j--) {
                // finish every activity above the found url
                ModuleActivity nextTop = (ModuleActivity) activityStack.get(j);
                if(nextTop != null) {
                    urlStack.remove(j);
                    activityStack.remove(j);
                    nextTop.finish();
                }
            }

            // With reset set, a KgouiWebViewActivity at the target index has its reload state
            // reset.
            if (reset) {
                ModuleActivity activity = (ModuleActivity) activityStack.get(i);
                if (activity != null && activity instanceof KgouiWebViewActivity) {
                    KgouiWebViewActivity kgouiActivity = (KgouiWebViewActivity) activity;
                    kgouiActivity.resetReloadState();
                }
            }
        } 

        return result;
    }

    /**
     * stoppedCount is only incremented on stop. Location updates run while some resumed activity
     * has not stopped. Example: A resumes (0==0, start; r=1), B resumes (r=2), A stops (s=1), B
     * stops (s=2==2, stop).
     */
    private int stoppedCount = 0;
    /**
     * Incremented on every resume.
     */
    private int resumedCount = 0;
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }
    
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only a ModuleActivity that is finishing is removed. indexOf finds its url's first
        // occurrence, and the pair is removed only when that index is the top. Otherwise a warning
        // is logged and both lists stay as they are.
        if(activity instanceof ModuleActivity && activity.isFinishing()){
            final String currentUrl = ((ModuleActivity)activity).currentUrl;

            int activityIndex = urlStack.indexOf(currentUrl);

            if (activityIndex == -1) {
                Logger.warn("KurogoActivity", "activity not found for url " + currentUrl);
            } else {
                if (activityIndex == activityStack.size() - 1) {
                    urlStack.remove(activityIndex);
                    activityStack.remove(activityIndex);
                } else {
                    Logger.warn("KurogoActivity", "activity is not at the top of the stack: " + currentUrl);
                }
            }
        }
    }
    
    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused activity is still the recorded one, so a newer activity
        // recorded by onActivityResumed is kept.
        if (currentActivity == activity) {
            currentActivity = null;
        }        
        TaskScheduler.pause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Equal counts mean every earlier resume has been matched by a stop, so no activity is in
        // use and updates must start.
        if (resumedCount == stoppedCount) {
            LocationTracker.startLocationUpdates();
        }
        
        resumedCount++;
        currentActivity = activity;
        // Queued dialogs are never shown over StartUpActivity.
        if (!(activity instanceof StartUpActivity)) {
            DialogManager.showNext(activity);
        }
        
        TaskScheduler.resume();
    }
    
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
        if (cacheManager.entries.size() > 0) {
            String url = null; 
            if (activity instanceof ModuleActivity) {
                ModuleActivity moduleActivity = (ModuleActivity) activity;
                if (moduleActivity.currentUrl != null) {
                    url = moduleActivity.currentUrl;
                }
            }
            for (Object entry : cacheManager.entries) {
            }
        }
    }
    
    @Override
    public void onActivityStopped(Activity activity) {
        // The count is raised before the comparison, so the stop that balances the last resume is
        // the one that stops updates.
        stoppedCount++;
        if (resumedCount == stoppedCount) {
            LocationTracker.stopLocationUpdates();
        }
    }

    public final PathClassLoader getAppClassLoader() {
        // Created lazily over the installed APK path, with the system class loader as parent. A
        // missing package turns into a RuntimeException.
        if(classLoader == null){
            try {
                String path = getPackageManager().getApplicationInfo(
                        getPackageName(), 0).sourceDir;
                classLoader = new PathClassLoader(path,
                        ClassLoader.getSystemClassLoader());
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(
                        "Failed to load class loader and therefore the application will no longer work properly");
            }
        }
        return classLoader;
    }
    
    public final ModuleActivity getTopModuleActivity() {
    	if (activityStack.size() > 0) {
            // activityStack is indexed by urlStack's size, which relies on the two lists having
            // equal length.
            return (ModuleActivity)activityStack.get(urlStack.size() - 1);
        } else {
            Log.e("KurogoActivity", "No activities recorded in KurogoApplication activity stack!");
            return null;
        }
    }
    
    public final Activity getTopActivity() {
        // An empty stack gives index -1 and returns null.
        int activityIndex = activityStack.size() - 1;
        if (activityIndex >= 0) {
            return (Activity)activityStack.get(activityIndex);
        } else {
            return null;
        }
    }
    
    public final void notifyWebViewActivities() {
        // Every KgouiWebViewActivity in the stack has its reload state reset. Entries of other
        // types and null entries are skipped.
        for(Object activity : activityStack){
            if (activity != null && activity instanceof KgouiWebViewActivity) {
                KgouiWebViewActivity kgouiActivity = (KgouiWebViewActivity) activity;
                kgouiActivity.resetReloadState();
            }
        }
    }
    
    public final String getUserAgent() {
        if (userAgent == null) {
            // The string is read from a throwaway WebView's settings. onCreate calls this early,
            // so later callers get the cached value.
            WebView webView = new WebView(this);
            WebSettings settings = webView.getSettings();
            userAgent = settings.getUserAgentString();            
        }
        return userAgent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        instance = this;
        // The instance and connectivity manager are set first, because the static helpers depend
        // on them.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        URLCacheProvider.initialize();     
        CookieSyncManager.createInstance(this);
        
        // The default java.net cookie handler keeps cookies in an app store and accepts them only
        // from the server that sent the response.
        CookieHandler.setDefault(new AppCookieManager(new AppCookieStore(), CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// This API exists only from KitKat, so older releases skip it. Only a debuggable build
        	// lets its web views be inspected.
        	WebView.setWebContentsDebuggingEnabled(AppConfig.debug); 
        }
        getUserAgent(); //this sets userAgent in memory
        
        registerActivityLifecycleCallbacks(this);
        
        // Both stacks start empty and are filled as module activities open.
        urlStack = new ArrayList();
        activityStack = new ArrayList();

        cacheManager = new CacheManager();
        cacheManager.initialize();

        String siteName = Site.getRootServer();
		String lastSiteName = Site.getLastBuiltSite();
		// App config is reset when the root server differs from the site recorded by the last
		// build.
		if (!lastSiteName.equals(siteName)) {
			AppConfig.reset();
		}
		
		// The asset cache is initialized last, after any config reset.
		AssetCache.initialize();
    }
}
