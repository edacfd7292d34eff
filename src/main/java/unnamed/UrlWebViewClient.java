/*
 * Handles web events for a UrlActivity's WebView. After each page finishes it refreshes the
 * activity's navigation. HTTP auth challenges are answered from saved credentials or by a dialog.
 * Links are routed by scheme: tel, mailto and sms go to IntentUtils, kgobridge links are consumed,
 * and other schemed URLs are loaded through UrlActivity.loadUrl.
 */
package unnamed;

import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbemex.kurogo.core.activity.UrlActivity;

public final class UrlWebViewClient extends WebViewClient
{
    final UrlActivity activity;
    
    private UrlWebViewClient(UrlActivity activity)
    {
        this.activity=activity;
    }
    
    /**
     * The byte argument is ignored; this constructor only forwards to the private one.
     */
    public UrlWebViewClient(UrlActivity activity, byte unused)
    {
        this(activity);
    }
    
    @Override
    public final void onPageFinished(WebView view, String url)
    {
        UrlActivity.refreshNavigation(this.activity);
    }
    
    @Override
    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        // Saved credentials are used only while the engine has not seen them refused.
        String[] credentials=view.getHttpAuthUsernamePassword(host, realm);
        if (credentials!=null && handler.useHttpAuthUsernamePassword())
        {
            handler.proceed(credentials[0], credentials[1]);
        }
        else
        {
            HttpAuthDialog authDialog=new HttpAuthDialog(view.getUrl(), host, realm);
            authDialog.handler=handler;
            authDialog.show(this.activity);
        }
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean handled=true;
        String scheme=Uri.parse(url).getScheme();
        // URLs without a scheme return false, so the WebView loads them itself.
        if (scheme==null)
        {
            handled=false;
        }
        else if (!scheme.equals("kgobridge"))
        {
            if ((scheme.equals("tel"))||(scheme.equals("mailto"))||(scheme.equals("sms")))
                IntentUtils.startIntent(this.activity, url);
            else
                UrlActivity.loadUrl(this.activity, url);
        }
        // Every URL with a scheme returns true, so the WebView never loads it directly.
        return handled;
    }
}
