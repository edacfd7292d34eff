/*
 * Turns an incoming push message's extras into a system notification and handles the
 * registration-id and error callbacks. onMessage reads the title, body, sound and url extras,
 * derives a notification id, and picks what a tap opens: the url's intent, else the current top
 * activity, else the site home URL. It wraps that in a PendingIntent and posts the notification.
 * The string override hands the id to PushNotificationManager on the main thread, and the other
 * two overrides only log the given error id.
 */
package com.welbemex.kurogo.core.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.welbemex.kurogo.core.application.KurogoApplication;

import java.util.zip.CRC32;

import unnamed.DrawableResources;
import unnamed.StringResources;
import unnamed.AppConfig;
import unnamed.KurogoUrl;
import unnamed.Site;
import unnamed.Logger;
import unnamed.ResultEvent;
import unnamed.NotificationBuilder;
import unnamed.PushNotificationManager;

@SuppressLint("Registered")
public class GCMIntentService extends GCMBaseIntentService {
    @Override
    protected final void onMessage(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String sound = intent.getStringExtra("sound");
        String url = intent.getStringExtra("url");

        // Without an id extra, an id is derived from the body plus the url, so repeated content
        // reuses the same id and replaces its earlier notification instead of stacking. CRC32
        // yields an unsigned 32-bit value, and the int cast wraps anything above Integer.MAX_VALUE
        // to a negative, for example 3000000000 becomes -1294967296.
        int id = intent.getIntExtra("id", -1);
        if (id == -1) {
            String hashSource = (body != null ? body : "") + (url != null ? url : "");
            CRC32 crc = new CRC32();
            crc.update(hashSource.getBytes());
            id = (int) crc.getValue();
        }

        // The title extra, when present, becomes the notification text. The notification's own
        // title is always the app-name string built below, and the raw body goes to the expanded
        // style.
        String displayBody = title != null ? title : body;
        Resources r = context.getResources();
        String notificationTitle = String.format(r.getString(StringResources.new_message_from), AppConfig.getAppName());

        // Current time truncated to int gives each message a different request code. With
        // FLAG_UPDATE_CURRENT, this keeps PendingIntents for equal tap intents separate rather
        // than one overwriting the other's extras.
        int requestId = (int) System.currentTimeMillis();

        Intent tapAction = null;
        // A url extra takes precedence. Without it, a running app reopens its top activity class
        // and a cold app opens the current site's home URL.
        String urlExtra = intent.getStringExtra("url");
        if (urlExtra == null) {
            Activity topActivity = KurogoApplication.getInstance().getTopActivity();
            if (topActivity != null) {
                tapAction = new Intent();
                tapAction.setClass(context, topActivity.getClass());
            } else {
                KurogoUrl homeUrl = KurogoUrl.getInstance(Site.getCurrent().homeUrl);
                tapAction = homeUrl.toIntent(context);
            }
        } else {
            KurogoUrl urlCommand = KurogoUrl.getInstance(urlExtra);
            tapAction = urlCommand.toIntent(context);
        }
        // SINGLE_TOP reuses the target activity if it is already on top, and the "notification"
        // extra lets the opened screen know it came from a tap.
        tapAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tapAction.putExtra("notification", true);
        PendingIntent pIntent = PendingIntent.getActivity(this, requestId,
            tapAction, PendingIntent.FLAG_UPDATE_CURRENT);

        // Looks up a drawable named notification_icon in the app package. It falls back to the
        // launcher icon when the lookup returns 0 or when running below Lollipop.
        int icon = getResources().getIdentifier("notification_icon",
                "drawable", AppConfig.getPackageName());
        if (icon == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            icon = DrawableResources.ic_launcher;
        }

        NotificationBuilder builder = new NotificationBuilder(context).setTitle(notificationTitle).setText(displayBody);
        builder.notification.icon = icon;
        builder.setTicker(notificationTitle);
        builder.contentIntent = pIntent;
        builder.setStyle(new ResultEvent().setMessage(body));
        builder.priority = Notification.PRIORITY_MAX;
        if (sound != null) {
            builder.notification.sound = Uri.parse(sound);
            builder.notification.audioStreamType = Notification.STREAM_DEFAULT;
        }

        Notification notification = builder.build();
        // Assigning rather than or-ing replaces any flags set by the builder, leaving only
        // auto-cancel so a tap dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

    @Override
    protected final void a(final Context context, final String regId) {
        // Store the registration id on the main thread and register the
        // device right away if the id is set.

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                PushNotificationManager nm = PushNotificationManager.getInstance();
                // The field is assigned even for a null or empty id, which clears any earlier id
                // without calling registerAll.
                nm.registrationId = regId;
                if (nm.registrationId != null &&
                    nm.registrationId.length() > 0) {
                    nm.registerAll(context);
                }
            }
        });
    }

    /**
     * Logs at warning level through Logger and always returns true.
     */
    @Override
    protected final boolean a(String errorId) {
        Logger.warn("KurogoNotifications", "Recoverable error registering device: error " + errorId);
        return true;
    }

    /**
     * Logs at error level through android Log and returns nothing.
     */
    @Override
    protected final void b(String errorId) {
        Log.e("KurogoNotifications", "Error registering device: error " + errorId);
    }
}
