/*
 * Builds the app's print-related notifications and registers the channel they use. Callers run the
 * static createNotificationChannel, then ask create for a notification by type. Every builder
 * comes from createNotificationBuilder, which on Android 8.0 and later attaches the same channel
 * id the channel was registered under. Titles and texts come from string resources of the
 * constructor's context.
 */
package com.velnofen.mobileprint.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.velnofen.mobileprint.R;

public class NotificationFactory {

	/**
	 * UNKNOWN has no case in create, so it yields null.
	 */
	public enum NotificationType {
		CANCEL_PRINT, START_PRINT, DISCONNECT_PRINTER, COMPLETE_PRINT, CANCEL_DOWNLOAD, UNKNOWN
	}

	private final Context context;

	public NotificationFactory(final Context context) {
		this.context = context;
	}

	/**
	 * Returns without doing anything below Android 8.0, where channels do not exist, or when the
	 * notification service is unavailable. It gets the id through getChannelId so the registered
	 * channel matches the id the builders attach. On 8.0 and later a notification naming an
	 * unregistered channel is not shown, so this must run before any notification from this class
	 * is posted.
	 */
	public static void createNotificationChannel(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		final NotificationManager manager =
				(NotificationManager) context.getSystemService(Context
						.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}

		final String channelId =
				new NotificationFactory(context).getChannelId();
		final String channelName =
				context.getString(R.string.notification_channel_print_name);

		final NotificationChannel channel = new NotificationChannel(
				channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

		manager.createNotificationChannel(channel);
	}

	/**
	 * Only COMPLETE_PRINT reads the extras. Callers must handle null, which comes back for UNKNOWN
	 * or for a completion request with no Bundle.
	 */
	public Notification create(final NotificationType type,
			final Bundle... extras) {
		switch (type) {
			case CANCEL_PRINT:
				return createCancelPrintNotification();
			case START_PRINT:
				return createStartPrintNotification();
			case DISCONNECT_PRINTER:
				return createDisconnectPrinterNotification();
			case COMPLETE_PRINT:
				return createCompletePrintNotification(extras);
			case CANCEL_DOWNLOAD:
				return createCancelDownloadNotification();
			default:
				return null;
		}
	}

	private Notification createCancelPrintNotification() {
		Notification notification =
				createNotificationBuilder()
						.setTicker(
								this.context
										.getString(R.string.notification_printing_cancel))
						.setSmallIcon(
								android.R.drawable.ic_dialog_info)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(
								this.context
										.getString(R.string.app_name))
						.setContentText(
								this.context
										.getString(R.string.notification_printing_cancel))
						.build();
		// Assigning the flags field leaves auto-cancel as the only flag, so tapping the
		// notification dismisses it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * This type sets no auto-cancel flag, so the notification stays until it is cancelled
	 * explicitly.
	 */
	private Notification createStartPrintNotification() {
		return createNotificationBuilder()
				.setTicker(
						this.context.getString(R.string.notification_send))
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(
						this.context.getString(R.string.app_name))
				.setContentText(
						this.context.getString(R.string.notification_sending))
				.build();
	}

	private Notification createDisconnectPrinterNotification() {
		Notification notification =
				createNotificationBuilder()
						.setTicker(
								this.context.getString(R.string
										.notification_disconnect))
						.setSmallIcon(
								android.R.drawable.ic_dialog_alert)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(
								this.context.getString(R.string.app_name))
						.setContentText(
								this.context.getString(R.string.notification_disconnect))
						.build();

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * Uses only the first Bundle. A missing "page" reads as 0, and a missing "ip" is null, which
	 * the concatenation prints as "null". For page 3, the text is the address label, the ip, a
	 * line break, then the page label followed by 3.
	 */
	private Notification createCompletePrintNotification(
			final Bundle... extras) {
		if (extras == null || extras.length < 1) {
			return null;
		}

		final String ipAddress = extras[0].getString("ip");
		final int page = extras[0].getInt("page");

		final String text =
				this.context
						.getString(R.string.notification_address)
						+ ipAddress
						+ "\n"
						+ this.context
						.getString(R.string.notification_page)
						+ page;

		Notification notification =
				createNotificationBuilder()
						.setTicker(
								this.context.getString(R.string.notification_comp))
						.setSmallIcon(
								android.R.drawable.ic_dialog_info)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(
								this.context.getString(R.string.app_name))
						.setContentText(text)
						.build();

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	private Notification createCancelDownloadNotification() {
		Notification notification =
				createNotificationBuilder()
						.setTicker(
								this.context
										.getString(R.string.notification_downloading_cancel))
						.setSmallIcon(
								android.R.drawable.ic_dialog_info)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(
								this.context
										.getString(R.string.app_name))
						.setContentText(
								this.context
										.getString(R.string.notification_downloading_cancel))
						.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * setChannelId exists only from Android 8.0, so the call is guarded by version.
	 */
	private Notification.Builder createNotificationBuilder() {
		final Notification.Builder notificationBuilder =
				new Notification.Builder(this.context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId(getChannelId());
		}

		return notificationBuilder;
	}

	/**
	 * One fixed id shared by createNotificationChannel and every builder; changing it makes a
	 * separate channel.
	 */
	public String getChannelId() {
		return "channel_print";
	}
}
