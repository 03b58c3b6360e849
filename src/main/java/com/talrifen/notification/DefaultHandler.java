/*
 * Supplies fallback behaviour for push events when no dedicated handler is configured. Error,
 * registration, unregistration and message events are only logged. notify does real work: it makes
 * sure the default channel exists on Android 8 and later, then wraps the message fields into an
 * intent for TalrifenActivity. It then picks the title and body text from the message map, falling
 * back between keys, and posts one system notification.
 */
package com.talrifen.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talrifen.TalrifenActivity;

/**
 * talrifen 앱이 notify 이벤트를 발생할 때 명시적인 TalrifenNotificationHandler를 구현하지 않고
 * 기본 동작만을 지원하는 Class이다.
 */
public class DefaultHandler implements TalrifenNotificationHandler {

    private static final String LOG_TAG								= "DefaultHandler";
    private static final String DEFAULT_CHANNEL_ID                  = "talrifen_default_channel_id";
    private static final String DEFAULT_CHANNEL_NAME                = "talrifen_default_channel_name";

    @Override
    public void error(TalrifenNotificationException e) {

        Log.e(LOG_TAG, "error: " + e.getLocalizedMessage(), e);
    }

    @Override
    public void registered(String regId) throws TalrifenNotificationException {

        Log.d(LOG_TAG, "registerd: regId = \"" + regId + "\"");
    }

    @Override
    public void unregistered(String regId) throws TalrifenNotificationException {

        Log.d(LOG_TAG, "unregistered: regId = \"" + regId + "\"");
    }

    @Override
    public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException {

        Log.d(LOG_TAG, "message: message -> " + message.toJSONString());
    }

    @Override
    public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException {

        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a notification sent to a missing channel is not shown, so the
            // channel is created on first use. The null check keeps later calls from creating it
            // again.
            if (notiManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notiManager.createNotificationChannel(channel);
            }
        }

        // The ACTION value plus the bundle, which toBundle marks with the KEY flag, let the
        // manager's handleMessage(Intent) accept this intent later.
        Intent intent = new Intent(context, TalrifenActivity.class);
        intent.setAction(TalrifenNotificationMessage.ACTION);
        intent.putExtras(message.toBundle());

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest message. Android 12 requires a
        // mutability flag, and nothing fills this intent in.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
        // The app's own icon resource serves as the small icon.
        builder.setSmallIcon(context.getApplicationInfo().icon);

        // Title precedence is alert, then title, then message. For example, a map holding only
        // title "Hi" and message "Sale" gets title "Hi", while one holding only message "Sale"
        // shows "Sale" as both title and body.
        String title = message.getMessages().get("alert");
        if (title == null) {
            title = message.getMessages().get("title");
        }
        if (title == null) {
            title = message.getMessages().get("message");
        }
        if (title != null) {
            builder.setContentTitle(title);
        }

        // The body falls back from body to message. When neither key is present, no content text
        // is set.
        String body = message.getMessages().get("body");
        if (body == null) {
            body = message.getMessages().get("message");
        }
        if (body != null) {
            builder.setContentText(body);
        }

        // The expanded style always gets some text: the body when present, otherwise a fixed
        // placeholder.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText((body != null) ? body : "......"));

        // A badge that is not a whole number, such as "3a", is skipped and leaves the count unset
        // instead of failing the whole notify.
        String badge = message.getMessages().get("badge");
        if (badge != null) {
            try {
                builder.setNumber(Integer.parseInt(badge));
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(pendingIntent);
        // Every post uses id 0, so each new message replaces the previous notification instead of
        // adding another.
        notiManager.notify(0, builder.build());
    }
}
