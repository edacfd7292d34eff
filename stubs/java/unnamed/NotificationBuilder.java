// Stand-in for the support library's notification builder: setTitle, setText, setTicker and
// setStyle (a big-text ResultEvent) with the fields notification (icon, sound, stream),
// contentIntent and priority; build() hands all on to android.app.Notification.Builder.
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationBuilder {
    private final Context context;
    private CharSequence title;
    private CharSequence text;
    private ResultEvent style;
    public final Notification notification = new Notification();
    public PendingIntent contentIntent;
    public int priority;

    public NotificationBuilder(Context context) {
        this.context = context;
        this.notification.when = System.currentTimeMillis();
    }

    public NotificationBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public NotificationBuilder setTicker(CharSequence ticker) {
        this.notification.tickerText = ticker;
        return this;
    }

    public NotificationBuilder setStyle(ResultEvent style) {
        this.style = style;
        return this;
    }

    public Notification build() {
        // Android 8 and later show only notifications of a channel.
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel on every build, and the channel-taking Notification.Builder below,
        // need Android 8 or later; the support library's builder creates no channel and also runs
        // on older versions.
        manager.createNotificationChannel(new NotificationChannel("messages", this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()), NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = new Notification.Builder(this.context, "messages")
                .setWhen(this.notification.when)
                .setSmallIcon(this.notification.icon)
                .setContentTitle(this.title)
                .setContentText(this.text)
                .setTicker(this.notification.tickerText)
                .setContentIntent(this.contentIntent)
                .setPriority(this.priority);
        if (this.notification.sound != null)
            builder.setSound(this.notification.sound, this.notification.audioStreamType);
        if (this.style != null)
            builder.setStyle(new Notification.BigTextStyle().bigText(this.style.message));
        return builder.build();
    }
}
