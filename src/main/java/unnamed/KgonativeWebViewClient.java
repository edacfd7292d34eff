/*
 * Takes over every navigation in a WebView and turns kgonative links into site changes. A
 * setserver link switches the current site to its root_server query value, and a resetserver link
 * returns to the root site. Every other URL is consumed without being loaded.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbemex.kurogo.core.activity.ErrorActivity;

public final class KgonativeWebViewClient extends WebViewClient
{
    private final ErrorActivity activity;
    
    public KgonativeWebViewClient(ErrorActivity activity)
    {
        this.activity=activity;
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Uri uri=Uri.parse(url);
        String scheme=uri.getScheme();
        if (scheme!=null&&scheme.equals("kgonative"))
        {
            String host=uri.getHost();
            if (host.equals("setserver"))
            {
                String rootServer=uri.getQueryParameter("root_server");
                if (rootServer!=null)
                {
                    // Slashes are trimmed from root_server before the switch; if the parameter is
                    // missing, nothing happens.
                    String server=StringUtils.trimChars(rootServer, "/");
                    Site.getCurrent().switchSite(server, this.activity, false);
                }
            }
            else if (host.equals("resetserver"))
            {
                Site.switchToRootSite(this.activity);
            }
        }
        // Because this returns true for every URL, kgonative or not, the WebView never loads any
        // of them itself.
        return true;
    }
}
