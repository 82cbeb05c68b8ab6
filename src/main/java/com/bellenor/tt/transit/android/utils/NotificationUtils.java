/*
 * Registers a notification channel with the system on Android O and later, and returns the given
 * channel id unchanged on every API level so the result can be used as the channel id either way.
 */
package com.bellenor.tt.transit.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

@SuppressWarnings({"deprecation"})
public class NotificationUtils {
	public static String createChannel(Context context, String channelId, int strId) {
		// Channels exist only from API 26; on older versions nothing is registered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(strId), NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
		}
		return channelId;
	}
}
