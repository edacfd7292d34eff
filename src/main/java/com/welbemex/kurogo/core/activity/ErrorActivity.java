/*
 * Shows a full-screen error page for a KurogoError. launch picks the page content up front and
 * passes it as intent extras (error_title, error_html), and onCreate reads them back into a title
 * view, an optional plain-text message and a WebView. HTTP 410 and a missing server configuration
 * get bundled raw-resource pages, and any other error uses its own HTML. hasErrorPage reports
 * exactly those two special cases, so callers can tell whether a dedicated page exists.
 */
package com.welbemex.kurogo.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welbemex.kurogo.core.error.KurogoConnectionError;
import com.welbemex.kurogo.core.error.KurogoError;
import com.welbemex.kurogo.core.error.KurogoHttpError;

import java.util.HashMap;

import unnamed.ActionBarState;
import unnamed.AppConfig;
import unnamed.ErrorChromeClient;
import unnamed.IdRes;
import unnamed.KgonativeWebViewClient;
import unnamed.LayoutIds;
import unnamed.NavBarController;
import unnamed.RawResourceIds;
import unnamed.StringResources;
import unnamed.StringUtils;

public class ErrorActivity extends ModuleActivity {

    /**
     * The title extra is added only when the error has a title; otherwise onCreate leaves the
     * layout's own title text in place.
     */
    public static void launch(Context context, KurogoError error) {
    	Intent intent = new Intent(context, ErrorActivity.class);

        if (error.title != null) {
            intent.putExtra("error_title", error.title);
        }

        // An HTTP 410 response is shown with the bundled server-gone page, read with an empty
        // replacements map.
        if (error instanceof KurogoHttpError && error.code == 410) {
            HashMap<String, String> replacements = new HashMap<String, String>();
            String errorHtml = StringUtils.readResourceWithReplacements(
                context, RawResourceIds.server_gone, replacements);
            intent.putExtra("error_html", errorHtml);

        } else if (error instanceof KurogoConnectionError && error.code == KurogoConnectionError.NO_SERVER_CONFIGURED) {
            HashMap<String, String> replacements = new HashMap<String, String>();
            // APP_NAME is the only placeholder filled in on the no-server page.
            replacements.put("APP_NAME", AppConfig.getAppName());
            String errorHtml = StringUtils.readResourceWithReplacements(
                context, RawResourceIds.no_server_configured, replacements);
            intent.putExtra("error_html", errorHtml);

        } else {
            intent.putExtra("error_html", error.getHtml());
        }
        context.startActivity(intent);
    }
    
    /**
     * Must stay in step with the two special branches in launch; true means launch shows a bundled
     * page rather than the error's own HTML.
     */
    public static boolean hasErrorPage(KurogoError error) {
    	return (error instanceof KurogoHttpError && error.code == 410)
    		|| (error instanceof KurogoConnectionError && error.code == KurogoConnectionError.NO_SERVER_CONFIGURED);
    }

    /**
     * Being final, this replaces ModuleActivity's default, which applies the site config and shows
     * the action bar; this page gets a fixed title and a disabled group button.
     */
    @Override
    public final void configureActionBar(NavBarController actionBarController) {
        actionBarController.setGroupMode(ActionBarState.DISABLED);
        actionBarController.setTitle(
                getResources().getString(StringResources.generic_error_page_title));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, because setLayoutResource uses the actionBarController
        // created there.
        setLayoutResource(LayoutIds.activity_error);

        TextView errorTitle = (TextView) findViewById(IdRes.errorActivityTitleText);
        TextView errorMessage = (TextView) findViewById(IdRes.errorActivityDescriptionText);

        Intent intent = getIntent();

        // set error title
        String errorTitleText = intent.getStringExtra("error_title");
        if (errorTitleText != null) {
            errorTitle.setText(errorTitleText);
        }
        
        // set plain text error message
        String errorMessageText = intent.getStringExtra("error_message");
        // launch never sets error_message, so pages opened through it hide this view; GONE also
        // frees the space it would take in the layout.
        if (errorMessageText != null) {
            errorMessage.setText(errorMessageText);
        } else {
            errorMessage.setVisibility(View.GONE);
        }
        
        // load HTML error page
        String errorHtml = intent.getStringExtra("error_html");
        // The WebView becomes visible only when HTML was supplied; the HTML is loaded as inline
        // data with a null base URL and history URL.
        if (errorHtml != null) {
            WebView webView = (WebView) findViewById(IdRes.errorActivityDescriptionWebView);
            // Link clicks and page events in the error HTML go to these clients, each of which is
            // given this activity.
            webView.setWebViewClient(new KgonativeWebViewClient(this));
            webView.setWebChromeClient(new ErrorChromeClient(this));
            webView.setVisibility(View.VISIBLE);
            webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
        }
    }
    
}
