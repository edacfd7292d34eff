/*
 * Splash screen that waits for the current Site to load and then opens its home page. onStart
 * registers it as site and error listener, onResume runs checkSiteState, and loadSite either
 * starts the home URL's activity with a fade or waits for onSiteConfigFetched, asking for a
 * refresh unless the site is already switching or loading. onError chooses between new splash
 * text, a not-connected dialog, a retry dialog and ErrorActivity, and onStop unregisters both
 * listeners.
 */
package com.welbemex.kurogo.core.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoConnectionError;
import com.welbemex.kurogo.core.error.KurogoError;
import com.welbemex.kurogo.core.views.SplashScreenLoader;

import java.util.Set;

import unnamed.AnimIds;
import unnamed.DialogManager;
import unnamed.ErrorCallback;
import unnamed.KurogoUrl;
import unnamed.Site;
import unnamed.SiteCallback;
import unnamed.StringResources;

// initial activity showing the splash screen while the site loads
@SuppressLint("Registered")
public class StartUpActivity extends Activity implements SiteCallback, ErrorCallback {

    /**
     * Created in onCreate; onError uses it to show the location message.
     */
    SplashScreenLoader splashLoader;
    
    private void loadSite(Site site) {
        // Registering again on each call is what lets onSiteConfigFetched retry, and a refresh is
        // requested only when none is already running.
        if (site.hasHomeUrl()) {
            ModuleActivity.startActivityForUrl(this, KurogoUrl.getInstance(site.homeUrl));
            overridePendingTransition(AnimIds.fade_in, AnimIds.fade_out);

        } else {
            Site.addSiteListener(this);
            Site.addErrorListener(this);
            if (!Site.isSwitching() && !site.loading) {
                Site.getCurrent().refresh(false);
            } 
        }
    }
    
    @Override
    public final void onSiteLoaded(Site site) {}

    /**
     * The listener is removed, then each config fetch triggers a launch attempt, which registers it
     * again while the site still has no home URL.
     */
    @Override
    public final void onSiteConfigFetched(Site site) {
        Site.removeSiteListener(this);
        loadSite(site);
    }

    /**
     * A location error returns before the removeSiteListener at the end, so this activity keeps
     * waiting for the site.
     */
    @Override
    public final void onError(final KurogoError error) {
        // location error only updates the splash text
        if (error.code == KurogoConnectionError.LOCATION_REQUIRED) {
            runOnUiThread(new Runnable() {
                public void run() {
                    splashLoader.setText(getString(StringResources.splashscreen_location));
                }
            });
            return;
        }

        // Cancelling the not-connected dialog opens the error page for the same error.
        if (error.code == KurogoConnectionError.NOT_CONNECTED) {
            AlertDialog.Builder builder = DialogManager.buildNotConnectedDialog(this);

            builder.setNegativeButton(
                    getString(StringResources.common_cancel),
                    new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    ErrorActivity.launch(StartUpActivity.this, error);
                }
            });

            DialogManager.showDialog(builder);
            
        } else if (Site.getRootServer() != null
            && Site.getRootServer().equals(Site.getCurrent().baseUrl)) {
            ErrorActivity.launch(this, error);
        
        } else if (ErrorActivity.hasErrorPage(error)) {
            ErrorActivity.launch(this, error);
        
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Resources res = getResources();
            String title = error.title;
            String message = error.getDetail();

            // error.title must be non-null here; an empty title, or a null or empty detail, falls
            // back to the generic connection strings.
            if (title.length() <= 0) {
                title = res.getString(StringResources.error_connection_not_established);
            }
            if (message == null || message.length() <= 0) {
                message = 
                    res.getString(StringResources.error_connection_not_established_detail);
            }
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(
                    getResources().getString(StringResources.common_retry),
                    new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Retry resets the Site, registers again and runs the same startup check as
                    // onResume.
                    Site.reset();
                    Site.addSiteListener(StartUpActivity.this);
                    checkSiteState();
                }
            });
            // Closing the dialog without pressing a button, such as with back, opens the error
            // page.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ErrorActivity.launch(StartUpActivity.this, error);
                }
            });
            builder.create().show();
        }   
        // Only the site listener is removed here; the error listener stays until onStop.
        Site.removeSiteListener(this);
    }
    
    @Override
    public final void onSiteRefreshing(boolean useLocationParams) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        Set<String> categories = intent.getCategories();
        // A launch in the browsable category while activities already exist finishes this splash,
        // but the rest of onCreate still runs.
        if (categories != null
                && categories.contains(Intent.CATEGORY_BROWSABLE)
                && KurogoApplication.getInstance().activityStack.size() > 0) {
            finish();
        }

        FrameLayout container = new FrameLayout(this);

        splashLoader = new SplashScreenLoader(this, null);
        container.addView(splashLoader);
        setContentView(container);
        splashLoader.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        checkSiteState();
    }

    @Override
    public void onStart() {
        super.onStart();
        Site.addSiteListener(this);
        Site.addErrorListener(this);
    }
    
    /**
     * With no base URL there is nothing to load, so the no-server error page is shown at once.
     */
    final void checkSiteState() {
    	Site site = Site.getCurrent();
        if (site.baseUrl == null) {
            ErrorActivity.launch(this, KurogoConnectionError.create(KurogoConnectionError.NO_SERVER_CONFIGURED, null));
        } else {
            loadSite(site);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with onStart so that no site or error callbacks reach a stopped activity.
        Site.removeSiteListener(this);
        Site.removeErrorListener(this);
        super.onStop();
    }
    
}
