/*
 * Connects a WebView to its hosting ModuleActivity. Page titles and load progress go to the
 * activity, console errors and warnings go to the log, and geolocation requests are granted or put
 * to the user. It also handles HTML5 full-screen video and file uploads. Full-screen video runs
 * from onShowCustomView, which records the callback, the VideoView and the action bar state, to
 * onHideCustomView, completion or error, which release them. An upload stores the WebView's
 * callback and starts a chooser activity through launchFileChooser, and handleFileChooserResult
 * later delivers the picked or captured Uri to that stored callback. configureWebSettings is a
 * static helper that applies the WebView settings this client relies on, such as JavaScript and
 * DOM storage.
 */
package com.welbemex.kurogo.core.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.welbemex.kurogo.core.activity.ModuleActivity;

import java.io.File;

import unnamed.AppConfig;
import unnamed.IdRes;
import unnamed.Logger;
import unnamed.R;
import unnamed.Site;
import unnamed.StringResources;
import unnamed.StringUtils;

/**
 * Default WebChromeClient implementation used for video and other media
 *
 */
public class DefaultWebChromeClient extends WebChromeClient
      implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Host activity; dialogs, titles, the action bar and chooser launches all go through it.
     */
    private ModuleActivity activity;
    // Web File Picker related fields
    private ValueCallback filePathCallback;
    /**
     * Takes a single Uri from the openFileChooser overloads, while filePathCallback takes a Uri
     * array from onShowFileChooser; handleFileChooserResult clears each one once it has been
     * answered.
     */
    private ValueCallback fileValueCallback;
    // Used in instances where web view provides a camera option
    private Uri cameraImageUri;
    // HTML5 Video related fields
    protected boolean actionBarWasHidden;
    /**
     * Kept from onShowCustomView so that onHideCustomView can tell WebView the full-screen view is
     * gone.
     */
    protected WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set only when the full-screen view's focused child is a VideoView; it is null otherwise and
     * after releaseVideoView.
     */
    protected VideoView videoView;
    /**
     * Non-null only when this class added the full-screen view to the activity content itself, so
     * onHideCustomView knows it must remove it.
     */
    private View customView;


    public DefaultWebChromeClient(ModuleActivity activity) {
        this.activity = activity;
    }

    /**
     * Applies one fixed set of settings. The cache mode is chosen from connectivity at the time of
     * this call only, so a later loss of network does not switch it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebSettings(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();

        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        settings.setNeedInitialFocus(true);
        settings.setSaveFormData(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // cache
        settings.setAppCacheEnabled(true);
        // The cache sits under the app's private files directory, as filesDir/storage dir
        // name/caches/.
        settings.setAppCachePath(context.getFilesDir().getPath()
                + "/" + AppConfig.getStorageDirName() + "/caches/");

        settings.setBuiltInZoomControls(true);

        // some extra cache settings
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null networkInfo means there is no active network. When offline, cached copies are
        // used even if stale, and the network is tried only when nothing is cached.
        if (networkInfo != null && networkInfo.isConnected()) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        settings.setDatabaseEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The database path is set only before KitKat, because later versions manage it
            // themselves.
            settings.setDatabasePath(
                    context.getFilesDir().getPath()
                            + "/" + AppConfig.getStorageDirName() + "/databases/");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode for pages that mix http resources into https pages.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Replaces the whole user agent string rather than appending to the default one.
        settings.setUserAgentString(AppConfig.getUserAgent());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the VideoView is released here; the full-screen view stays until onHideCustomView.
        releaseVideoView();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only ERROR and WARNING messages reach the log, and other levels are dropped. Returning
        // true marks every message as handled, so WebView does not log it again.
        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        if (level == ConsoleMessage.MessageLevel.ERROR) {
            Log.e("KurogoWebBridge", consoleMessage.message()
                    + " -- From line "
                    + consoleMessage.lineNumber()
                    + " of "
                    + consoleMessage.sourceId());

        } else if (level == ConsoleMessage.MessageLevel.WARNING) {
            Logger.warn("KurogoWebBridge", consoleMessage.message()
                    + " -- From line "
                    + consoleMessage.lineNumber()
                    + " of "
                    + consoleMessage.sourceId());

        }
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releaseVideoView();
        // Returning false leaves the error marked as unhandled, so MediaPlayer's default error
        // handling still runs after the release.
        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // The site's own pages get the location at once; the user is asked for any other origin.
        if (StringUtils.trimTrailing(origin, "/").equals(Site.getCurrent().getAppUrl())) {
            // Trailing slashes are trimmed first, so an origin ending in '/' still matches the app
            // URL. Retain is false, so the grant is not remembered and this check runs again on
            // the next request.
            callback.invoke(origin, true, false);
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener, and only the positive button grants access.
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        // The dialog cannot be cancelled, so the callback is always answered by one of its two
        // buttons.
        new AlertDialog.Builder(activity)
                .setTitle(origin)
                .setMessage(R.string.geolocation_prompt)
                .setPositiveButton(StringResources.common_yes, answer)
                .setNegativeButton(StringResources.common_no, answer)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onHideCustomView() {
        // The order of steps is: stop the video, remove a view this class added, notify WebView,
        // then restore the action bar to its state from before onShowCustomView.
        releaseVideoView();
        if (customView != null) {
            ((ViewGroup) customView.getParent()).removeView(customView);
            customView = null;
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        activity.setActionBarHidden(actionBarWasHidden);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Runs on every report of 100 or more, so onActivityReady may be called more than once per
        // page.
        if (100 <= progress) {
            activity.onActivityReady();
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (title != null && title.length() > 0) {
            // A null or empty title keeps the activity's previous title.
            activity.setTitle(title);
        }

    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The orientation is ignored. Forwarding to the two-argument overload means a subclass
        // that overrides that one also covers this entry point.
        onShowCustomView(view, callback);

    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        customViewCallback = callback;
        // When videos on web pages are played as full screen, onShowCustomView is called.
        // If the full-screen view holds a VideoView, completion and error listeners are
        // attached to it so the video can be released when it ends.
        if (view instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) view;
            if (layout.getFocusedChild() instanceof VideoView) {
                // VideoView subclass
                videoView = (VideoView) layout.getFocusedChild();
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                // Playback starts right away; completion or an error later releases the view
                // through releaseVideoView.
                videoView.start();
            } else {
                // Otherwise attach a basic key listener to the focused or first child
                View focusedChild = layout.getFocusedChild();
                if (focusedChild == null && layout.getChildCount() > 0) {
                    // With no focused child, the first child gets the listener; an empty layout
                    // gets none.
                    focusedChild = layout.getChildAt(0);
                }
                if (focusedChild != null) {
                    // The listener returns false, so every key event still goes on to the view's
                    // normal handling.
                    focusedChild.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public final boolean onKey(View v, int keyCode, KeyEvent event) {
                            return false;
                        }

                    });
                }
            }
        }
        // A screen without a container for the full-screen view shows it over its content.
        if (activity.findViewById(IdRes.customViewContainer) == null) {
            customView = view;
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Captured before hiding so that onHideCustomView can put the action bar back as it was.
        actionBarWasHidden =
                !activity.actionBarController.actionBar.isShowing();
        activity.setActionBarHidden(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        filePathCallback = valueCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        String mimeTypes = acceptTypes.length > 0 ? acceptTypes[0] : null;
        launchFileChooser(mimeTypes);

        // Returning true tells WebView that this class will answer filePathCallback, which
        // handleFileChooserResult does.
        return true;
    }

    public void openFileChooser(ValueCallback uploadMessage, String acceptType, String capture)
    {
        // The capture argument is ignored. The shorter overloads pass null for the arguments they
        // lack.
        fileValueCallback = uploadMessage;
        launchFileChooser(acceptType);
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        openFileChooser(uploadMsg, acceptType, null);
    }

    public void openFileChooser(ValueCallback uploadMsg) {
        openFileChooser(uploadMsg, null, null);
    }

    private void launchFileChooser(String mimeType)
    {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeType == null || mimeType.length() == 0) {
            mimeType = "*/*";
        }
        i.setType(mimeType);
        Intent chooser = Intent.createChooser(i, activity.getString(StringResources.file_chooser_upload_image));
        if (mimeType.startsWith("image/") || mimeType.startsWith("*/")) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                    "camera_" + System.currentTimeMillis() + ".jpg"));
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
        }
        // The request code 512 comes back with the activity result.
        activity.startActivityForResult(chooser, 512);
    }

    public final void handleFileChooserResult(int resultCode, Intent data)
    {
        // results goes to the array callback and result to the single-Uri callback. Both stay null
        // when resultCode is not RESULT_OK, which tells the waiting callback that nothing was
        // picked.
        Uri[] results = null;
        Uri result = null;

        if (resultCode == Activity.RESULT_OK) {
            // A Uri returned by the chosen app takes priority. With no data, a camera capture is
            // assumed and the prepared cameraImageUri is used.
            if (data != null && data.getData() != null) {
                result = data.getData();
                results = new Uri[] {result};
            } else if (cameraImageUri != null) {
                result = cameraImageUri;
                results = new Uri[] {result};
            }
        }

        // Each callback is answered once and then cleared, so a repeat call does nothing.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
        if (fileValueCallback != null) {
            fileValueCallback.onReceiveValue(result);
            fileValueCallback = null;
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // A new ProgressBar is built on every call.
        return new ProgressBar(activity);
    }

    /**
     * Stops playback of the current full-screen video, if any, without releasing it.
     */
    final void stopVideoPlayback() {
        // videoView is kept here, so a later completion, error or onHideCustomView still releases
        // it.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    private void releaseVideoView() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // Clearing the field makes repeat calls harmless, for example onError followed by
        // onHideCustomView.
        videoView = null;
    }

}
