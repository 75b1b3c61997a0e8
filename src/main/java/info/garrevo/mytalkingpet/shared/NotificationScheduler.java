/*
 * Schedules up to three reminder notifications, one day, one week and four weeks ahead, from
 * message texts stored in ObjectStore. scheduleReminders reads the texts, builds each with
 * buildNotification and passes it to scheduleNotification, which sets a wall-clock AlarmManager
 * alarm that broadcasts it to NotificationPublisher. A stored flag makes this a one-time step.
 * createChannel runs first because on Android 8 and later the reminders channel must exist.
 */
package info.garrevo.mytalkingpet.shared;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.startup.StartupActivity;

public class NotificationScheduler {

    public static void scheduleReminders(Context appContext) {
        // Runs only until the flag is set, and only once the first reminder text is stored; later
        // calls do nothing.
        if (!ObjectStore.isFlagSet(appContext, "key_notification_scheduled") && ObjectStore.getString(appContext, "key_notification_1", null) != null) {
            NotificationScheduler.createChannel(appContext);
            String reminderOne = ObjectStore.getString(appContext, "key_notification_1", null);
            // Each text is scheduled only if non-empty, with its number 1, 2 or 3 passed as the
            // notification id.
            if (reminderOne != null && !reminderOne.equals("")) {
                NotificationScheduler.scheduleNotification(appContext, NotificationScheduler.buildNotification(appContext, reminderOne), 1, DateUtils.DAY_IN_MILLIS);
            }
            String reminderTwo = ObjectStore.getString(appContext, "key_notification_2", null);
            if (reminderTwo != null && !reminderTwo.equals("")) {
                NotificationScheduler.scheduleNotification(appContext, NotificationScheduler.buildNotification(appContext, reminderTwo), 2, DateUtils.WEEK_IN_MILLIS);
            }
            String reminderThree = ObjectStore.getString(appContext, "key_notification_3", null);
            if (reminderThree != null && !reminderThree.equals("")) {
                // 4 × 604,800,000 = 2,419,200,000 ms ahead.
                NotificationScheduler.scheduleNotification(appContext, NotificationScheduler.buildNotification(appContext, reminderThree), 3, DateUtils.WEEK_IN_MILLIS * 4L);
            }
            // Set even when the second or third text was missing, so those are never scheduled
            // later.
            ObjectStore.setFlag(appContext, "key_notification_scheduled");
        }
    }

    /**
     * The alarm fires at now plus delayInMs on the wall clock, waking the device, and broadcasts
     * the notification and its id to NotificationPublisher.
     */
    public static void scheduleNotification(Context appContext, Notification notification, int reminderNumber, long delayInMs) {
        Intent notificationIntent = new Intent(appContext, NotificationPublisher.class);
        DisabledLog.log("Notification", "scheduling notification:" + Integer.toString((int) delayInMs));
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, reminderNumber);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // A distinct action makes each Intent differ for PendingIntent matching; with request code
        // 0 and only extras differing, FLAG_UPDATE_CURRENT would reuse one PendingIntent and each
        // alarm would replace the one before.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long futureInMillis = System.currentTimeMillis() + delayInMs;
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Tapping opens StartupActivity in a fresh task, clearing any existing one, and dismisses the
     * notification; the full text shows in the expanded big-text view.
     */
    public static Notification buildNotification(Context context, String message) {
        String contentText = DialogUtils.formatText(message);
        DisabledLog.log("Notification", "making notification:" + contentText);

        Intent defaultIntent = new Intent(context, StartupActivity.class);
        defaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, defaultIntent, 0);

        // Channel id must match the one createChannel registers.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "reminders");

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large_icon);
        builder
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentText(contentText)
                .setContentTitle(context.getString(R.string.app_name))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText))
                .setColor(ContextCompat.getColor(context, R.color.notification_color))
                .setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * Does anything only on Android 8.0 and later, where channels exist; calling it again with the
     * same id doesn't create a second channel.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name);
            String channelId = "reminders";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
