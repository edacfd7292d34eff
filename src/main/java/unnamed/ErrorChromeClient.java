/*
 * Copies each title the WebView reports onto the hosting activity's title.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welbemex.kurogo.core.activity.ErrorActivity;

public final class ErrorChromeClient extends WebChromeClient
{
    private ErrorActivity activity;
    
    public ErrorChromeClient(ErrorActivity activity)
    {
        this.activity=activity;
    }
    
    @Override
    public final void onReceivedTitle(WebView webView, String title)
    {
        // Null or empty titles are skipped, so the activity keeps its previous title.
        if (title != null && title.length() > 0) {
            this.activity.setTitle(title);
        }
    }
}
