/*
 * Receives the alarm broadcasts that ReminderManager sets up and turns them into notifications for
 * text notes. onReceive checks the extras, runs the application setup and passes the values to
 * fireNotification. ReminderManager also calls fireNotification directly for reminders that are
 * already due. Each notification is posted under the reminder's broadcast id, which
 * ReminderManager.cancel uses to remove it. Tapping it opens MainActivity with a SHOW_NOTE action
 * for that note.
 */
package de.bravenix.noticus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

public class ReminderReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // type, id and broadcast are required. when is optional, and 0 stands for no timestamp.
        if (!intent.hasExtra("type") ||
            !intent.hasExtra("id") ||
            !intent.hasExtra("broadcast"))
        {
            return;
        }

        // Broadcasts can arrive while no activity is running, so the application setup runs before
        // a note is loaded.
        NtcGlobal.initApplication(context);

        long when = 0;

        if (intent.hasExtra("when"))
        {
            when = intent.getLongExtra("when", 0);
        }

        fireNotification(context, intent.getStringExtra("id"),
                intent.getIntExtra("broadcast", 0),
                intent.getIntExtra("type", 0),
                when,
                true);
    }

    public void fireNotification(Context context, String id, int broadcast, int type, long when, boolean showNotify)
    {
        // Only text notes are shown as notifications
        if (type == 1)
        {
            TextNote noteObject = new TextNote(id);

            NoteStub stub = noteObject.createNoteStub();
            // The title wins over the brief. If both are empty, no notification is posted.
            String message = stub.getBrief();

            if (stub.getTitle().length() > 0)
            {
                message = stub.getTitle();
            }

            if (message.length() > 0)
            {
                // Long text is cut to 64 characters by NtcGlobal.limit.
                message = NtcGlobal.limit(message, 64);

                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Read here but only applied on the pre-Oreo branch.
                boolean vibrate = defaultPreferences.getBoolean("notifications_new_message_vibrate", true);

                // setOnlyAlertOnce stops a repost under the same id from making sound or vibration
                // again.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.statusbar)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon_192))
                        .setContentTitle(context.getResources().getString(R.string.reminderLabel))
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setGroup("noticus_reminder")
                        .setContentText(message);

                // From Oreo, sound, vibration and lights come from the channel, so the channel
                // must exist first. Older versions build these from preferences.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    ReminderManager.initNotificationChannel(context);

                    builder.setChannelId("ntc_default");
                }
                else
                {
                    builder.setSound(Uri.parse(defaultPreferences.getString("notifications_new_message_ringtone",
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));

                    // The on pattern matches the channel's. {0} means no vibration.
                    builder.setVibrate(vibrate ? new long[]{
                            0, 300, 300, 300 }
                            : new long[]{
                            0 });

                    String lamp = defaultPreferences.getString("notifications_new_message_lamp", "-1");
                    // Values outside 0 to 7, including the default -1, match no case and leave the
                    // lights unset.
                    int lampId = (lamp != null ? Integer.parseInt(lamp) : -1);

                    switch (lampId)
                    {
                        case 0:
                            // Orange
                            builder.setLights(0xFFFFBB00, 3000, 3000);
                            break;
                        case 1:
                            // Yellow
                            builder.setLights(0xFFFFFF00, 3000, 3000);
                            break;
                        case 2:
                            // Green
                            builder.setLights(0xFF00FF00, 3000, 3000);
                            break;
                        case 3:
                            // Aqua
                            builder.setLights(0xFF00FFFF, 3000, 3000);
                            break;
                        case 4:
                            // Blue
                            builder.setLights(0xFF0000FF, 3000, 3000);
                            break;
                        case 5:
                            // Magenta
                            builder.setLights(0xFFFF00FF, 3000, 3000);
                            break;
                        case 6:
                            // Red
                            builder.setLights(0xFFFF0000, 3000, 3000);
                            break;
                        case 7:
                            // White
                            builder.setLights(0xFFFFFFFF, 3000, 3000);
                            break;
                    }
                }

                // 0 means no time was given, so the builder keeps its default time.
                if (when != 0)
                {
                    builder.setWhen(when);
                }

                Intent resultIntent = new Intent(context, MainActivity.class);
                resultIntent.setAction("SHOW_NOTE");
                resultIntent.putExtra("id", id);
                resultIntent.putExtra("type", type);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Adds MainActivity's parent activities so Back from the opened note follows the
                // app's hierarchy.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                // The broadcast id as request code gives each reminder its own content intent.
                // FLAG_UPDATE_CURRENT refreshes the id and type extras on a repeat.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(broadcast, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());
                // Reusing the broadcast id replaces this reminder's previous notification instead
                // of stacking a new one.
                notificationManager.notify(broadcast, builder.build());
            }
        }
    }
}
