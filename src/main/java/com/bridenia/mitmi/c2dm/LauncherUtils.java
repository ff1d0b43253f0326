package com.bridenia.mitmi.c2dm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bridenia.mitmi.R;

/**
 * Helpers for push messages and phone numbers.
 */
public class LauncherUtils {

	private static final String CHANNEL_ID = "mitmi";

	/**
	 * A phone number as digits, with its leading "+" if it has one; spaces, dashes, dots and
	 * brackets are dropped. Null if the text is no phone number (anything else in it, or not
	 * 6 to 15 digits).
	 */
	public static String parseTelephoneNumber(String number) {
		if (number == null) {
			return null;
		}
		String digits = number.trim().replaceAll("[\\s\\-.()]", "");
		return digits.matches("\\+?[0-9]{6,15}") ? digits : null;
	}

	/**
	 * Posts a notification that opens the intent's screen; the intent's "notification" extra
	 * (one number a kind of message) is its id, so a new message replaces the last of its kind.
	 */
	public static void generateNotification(Context context, String message, String title, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
		int id = intent.getIntExtra("notification", 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(id, notification);
	}
}
