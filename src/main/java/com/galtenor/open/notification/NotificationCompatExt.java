/*
 * Wraps Notification.Builder so callers build notifications the same way on every API level. On
 * API 26 and above, the constructor makes sure the channel exists and ties the builder to it;
 * below that, it uses the builder without a channel. The setters return the wrapper for chaining,
 * and build returns the platform notification.
 */
package com.galtenor.open.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Builds the update platform's notifications on every API level: from API 26 they go to the
 * platform's own channel, created on first use.
 */
public class NotificationCompatExt {
    /**
     * One channel id is shared by all notifications built here.
     */
    private static final String CHANNEL_ID = "lebian_download";

    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is created only when it is missing, named after the app's label and
                // set to low importance. Later builders reuse it, so any settings the user changed
                // on it stay as they are.
                if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                    nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            context.getApplicationInfo().loadLabel(context.getPackageManager()),
                            NotificationManager.IMPORTANCE_LOW));
                }
                mBuilder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                mBuilder = new Notification.Builder(context);
            }
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
