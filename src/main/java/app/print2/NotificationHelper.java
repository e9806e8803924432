/*
 * Builds notifications for the print channel. The info, error and page-completion variants all
 * funnel into buildFullNotification, which sets the app name as the title, the text as body and
 * ticker, and an optional sub text. createChannel registers the "channel_print" id that every
 * builder here references.
 */
package app.print2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.velnofen.mobileprint.R;

public class NotificationHelper {
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public static void createChannel(Context context) {
        // "notification" is Context.NOTIFICATION_SERVICE. A null manager skips channel creation
        // silently.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        if (notificationManager == null) {
            return;
        }
        // Importance 3 is the platform's default importance level. Creating a channel whose id
        // already exists does not add a second channel.
        notificationManager.createNotificationChannel(new NotificationChannel("channel_print", context.getString(R.string.notification_channel_print_name), 3));
    }

    public Notification createErrorNotification(int resId) {
        return buildNotification(context.getString(resId), android.R.drawable.ic_dialog_alert);
    }

    /**
     * Protected, so a subclass can supply a differently configured builder that every notification
     * then uses.
     */
    protected Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "channel_print");
    }

    public Notification createInfoNotification(int resId) {
        return buildInfoNotification(context.getString(resId));
    }

    protected Notification buildInfoNotification(String text) {
        return buildNotification(text, android.R.drawable.ic_dialog_info);
    }

    protected Notification buildNotification(String text, int icon) {
        return buildFullNotification(text, null, icon);
    }

    protected Notification buildFullNotification(String text, String subText, int icon) {
        Notification.Builder builder = createBuilder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setTicker(text);
        if (subText != null) {
            builder.setSubText(subText);
        }
        Notification notification = builder.build();
        // Assigning replaces every flag the builder set with 16, the platform's FLAG_AUTO_CANCEL,
        // so the notification is dismissed when tapped.
        notification.flags = 16;
        return notification;
    }

    /**
     * The sub text has two lines: the address label plus address, then the page label plus the number.
     * For page 3 it ends in the page label then "3".
     */
    public Notification createPageNotification(String address, int page) {
        // The labels are joined to their values with no separator added, so any spacing must come
        // from the label strings.
        return buildFullNotification(context.getString(R.string.notification_comp),
                context.getString(R.string.notification_address) + address + "\n" + context.getString(R.string.notification_page) + page, android.R.drawable.ic_dialog_info);
    }
}
