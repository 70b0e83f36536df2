/*
 * Keeps an in-memory list of reminders that is read from and written to a JSON object under a save
 * key, and keeps Android alarms and notifications in step with that list. add drops any reminder
 * with the same id, gives the new one a fresh broadcast id and schedules it. Removing a reminder
 * first cancels its alarm and any shown notification. The broadcast id is both the PendingIntent
 * request code and the notification id, so a reminder's alarm and notification can be found again
 * and cancelled. List changes reach storage only through save.
 */
package de.bravenix.noticus;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderManager
{
    /**
     * An empty key turns persistence off: reload leaves the list empty and save returns false.
     */
    private String saveKey = "";
    /**
     * Raw list holding Reminder objects; reload replaces it with a new instance.
     */
    private ArrayList reminders = null;
    private Context context = null;

    public ReminderManager(String saveKey, Context context)
    {
        // A null key becomes empty, so the length checks in reload and save never hit null.
        this.saveKey = (saveKey != null ? saveKey : "");
        this.context = context;

        // Loading happens at once, so the list is ready as soon as the constructor returns.
        reload();
    }

    public void reload()
    {
        // The list is replaced before the key check, so unsaved in-memory reminders are discarded
        // even when nothing can be loaded.
        reminders = new ArrayList();

        if (this.saveKey.length() <= 0)
        {
            return;
        }

        try
        {
            // Uses the same key and "Reminders" tag as save. A null result leaves the list empty.
            JSONObject obj = (JSONObject)NtcFileManager.getInstance().loadObjectFromFile(this.saveKey, "Reminders");

            if (obj == null)
            {
                return;
            }

            if (obj.has("reminders"))
            {
                JSONArray jsonReminders = obj.getJSONArray("reminders");

                for (int ii = 0; ii < jsonReminders.length(); ii++)
                {
                    JSONObject reminderObj = (JSONObject)jsonReminders.get(ii);

                    // An entry missing any of the nine fields is skipped, and the remaining
                    // entries still load.
                    if (!reminderObj.has("id") ||
                        !reminderObj.has("type") ||
                        !reminderObj.has("year") ||
                        !reminderObj.has("month") ||
                        !reminderObj.has("day") ||
                        !reminderObj.has("hour") ||
                        !reminderObj.has("minute") ||
                        !reminderObj.has("enabled") ||
                        !reminderObj.has("broadcast"))
                    {
                        continue;
                    }

                    Reminder reminder = new Reminder();
                    reminder.setId(reminderObj.getString("id"));
                    reminder.setType(reminderObj.getInt("type"));
                    reminder.setYear(reminderObj.getInt("year"));
                    reminder.setMonth(reminderObj.getInt("month"));
                    reminder.setDay(reminderObj.getInt("day"));
                    reminder.setHour(reminderObj.getInt("hour"));
                    reminder.setMinute(reminderObj.getInt("minute"));
                    reminder.setEnabled(reminderObj.getBoolean("enabled"));
                    // The stored broadcast id is restored so alarms registered in an earlier run
                    // can still be matched and cancelled.
                    reminder.setBroadcastId(reminderObj.getInt("broadcast"));

                    reminders.add(reminder);
                }
            }
        }
        catch (Exception ex)
        {
            // A failure part-way stops the loop, but reminders read before the bad entry stay in
            // the list.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the file manager's result, or false when the key is empty or the JSON cannot be
     * built.
     */
    public boolean save()
    {
        if (this.saveKey.length() == 0)
        {
            return false;
        }

        try
        {
            JSONObject obj = new JSONObject();

            JSONArray jsonReminders = new JSONArray();

            for (int ii = 0; ii < reminders.size(); ii++)
            {
                Reminder reminder = (Reminder)reminders.get(ii);

                JSONObject reminderObj = new JSONObject();

                reminderObj.put("id", reminder.getId());
                reminderObj.put("type", reminder.getType());
                reminderObj.put("year", reminder.getYear());
                reminderObj.put("month", reminder.getMonth());
                reminderObj.put("day", reminder.getDay());
                reminderObj.put("hour", reminder.getHour());
                reminderObj.put("minute", reminder.getMinute());
                reminderObj.put("enabled", reminder.isEnabled());
                reminderObj.put("broadcast", reminder.getBroadcastId());

                jsonReminders.put(reminderObj);
            }

            obj.put("reminders", jsonReminders);

            return NtcFileManager.getInstance().saveObjectToFile(obj, this.saveKey, "Reminders");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean removeById(String id)
    {
        boolean success = false;

        // Walks backwards so removing an element does not skip the next one. Every entry with this
        // id is removed, not just the first. id must not be null.
        for (int ii = reminders.size() - 1; ii >= 0; ii--)
        {
            Reminder reminder = (Reminder)reminders.get(ii);

            if (!id.equals(reminder.getId()))
            {
                continue;
            }

            // Cancel runs before the broadcast id is zeroed, because it needs that id to find the
            // alarm and the notification.
            cancel(reminder);

            reminder.setBroadcastId(0);

            reminders.remove(reminder);

            success = true;
        }

        return success;
    }

    public void remove(Reminder reminder)
    {
        removeById(reminder.getId());
    }

    public void add(Reminder reminder)
    {
        if (reminder == null)
        {
            return;
        }

        // Drops and cancels any earlier reminder with the same id, so the list keeps at most one
        // entry per id.
        remove(reminder);

        reminders.add(reminder);
        // The reminder is already in the list at this point, so its old broadcast id counts as
        // taken and it gets a different number.
        reminder.setBroadcastId(getBroadcastId());

        schedule(reminder);
    }

    /**
     * Returns the lowest integer of 11 or more that no reminder uses. Example: used ids {0, 11,
     * 12, 14}; 11 and 12 are taken, so the result is 13.
     */
    private int getBroadcastId()
    {
        ArrayList unique = new ArrayList();

        for (int ii = 0; ii < reminders.size(); ii++)
        {
            Reminder reminder = (Reminder)reminders.get(ii);
            // Ids are boxed as Integer, and indexOf boxes counter too, so equals compares values.
            unique.add(reminder.getBroadcastId());
        }

        int counter = 10;

        // Find the first id above 10 that is not used by any reminder yet
        do
        {
            counter++;
        }
        while (unique.indexOf(counter) != -1);

        return counter;
    }

    /**
     * Cancels alarms and notifications but keeps the list and every broadcast id.
     */
    public void cancelAll()
    {
        for (int ii = 0; ii < reminders.size(); ii++)
        {
            Reminder reminder = (Reminder)reminders.get(ii);
            cancel(reminder);
        }
    }

    /**
     * Reminders that are disabled or have an empty id are filtered out inside schedule.
     */
    public void scheduleAll()
    {
        for (int ii = 0; ii < reminders.size(); ii++)
        {
            Reminder reminder = (Reminder)reminders.get(ii);
            schedule(reminder);
        }
    }

    public void schedule(Reminder reminder)
    {
        if (reminder == null)
        {
            return;
        }

        if (reminder.getId().length() <= 0 ||
            !reminder.isEnabled())
        {
            return;
        }

        // The alarm time comes from the reminder's own timestamp.
        schedule(reminder, reminder.getTimestamp());
    }

    public void schedule(Reminder reminder, long when)
    {
        if (reminder == null)
        {
            return;
        }

        if (reminder.getId().length() <= 0 ||
            !reminder.isEnabled())
        {
            return;
        }

        try
        {
            // For a reminder that is already due, any pending alarm is removed and the
            // notification is shown right away with showNotify false. The when argument plays no
            // part in this branch.
            if (reminder.isInPast())
            {
                cancelAlarm(reminder);

                ReminderReceiver receiver = new ReminderReceiver();
                receiver.fireNotification(context, reminder.getId(), reminder.getBroadcastId(), reminder.getType(), reminder.getTimestamp(), false);
            }
            else
            {
                // Request code is the broadcast id with FLAG_UPDATE_CURRENT, so scheduling the
                // same reminder again replaces its alarm instead of adding a second one.
                PendingIntent intent = createIntent(reminder);

                AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                // Below API 23 setExact is used. From API 23, setExactAndAllowWhileIdle lets the
                // alarm fire during Doze idle as well.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    manager.setExact(AlarmManager.RTC_WAKEUP, when, intent);
                }
                else
                {
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, intent);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a matching PendingIntent again. AlarmManager matches on request code and intent
     * equality, and extras do not count, so the broadcast id picks the alarm.
     */
    private void cancelAlarm(Reminder reminder)
    {
        try
        {
            PendingIntent intent = createIntent(reminder);
            AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(intent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void cancel(Reminder reminder)
    {
        if (reminder == null)
        {
            return;
        }

        if (reminder.getId().length() <= 0)
        {
            return;
        }

        cancelAlarm(reminder);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the broadcast id, the same id ReminderReceiver posts under.
        notificationManager.cancel(reminder.getBroadcastId());
    }

    public PendingIntent createIntent(Reminder reminder)
    {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("id", reminder.getId());
        intent.putExtra("broadcast", reminder.getBroadcastId());
        intent.putExtra("type", reminder.getType());
        intent.putExtra("when", reminder.getTimestamp());

        // FLAG_UPDATE_CURRENT writes the current extras into an existing PendingIntent with the
        // same request code.
        return PendingIntent.getBroadcast(context, reminder.getBroadcastId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Reminder getReminderById(String id)
    {
        for (int ii = 0; ii < reminders.size(); ii++)
        {
            Reminder reminder = (Reminder)reminders.get(ii);

            // Returns the first match, or null. A null argument simply finds nothing.
            if (reminder.getId().equals(id))
            {
                return reminder;
            }
        }

        return null;
    }

    public void removeAll()
    {
        cancelAll();

        // Alarms are cancelled before the list is cleared, while the broadcast ids can still be
        // read. Storage changes only when save is called.
        reminders.clear();
    }

    public void disableReminder(Reminder reminder)
    {
        cancel(reminder);

        // Only cancels and flags the reminder; it stays in the list and is not saved.
        reminder.setEnabled(false);
    }

    public int countActiveReminders()
    {
        int count = 0;

        for (int ii = 0; ii < reminders.size(); ii++)
        {
            Reminder rem = (Reminder)reminders.get(ii);

            if (rem.isEnabled())
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Channels exist only from API 26, so older devices skip this. Calling it again for an
     * existing channel keeps the user's settings for that channel.
     */
    public static void initNotificationChannel(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup group = new NotificationChannelGroup("noticus_reminder",
                    context.getResources().getString(R.string.app_name));

            manager.createNotificationChannelGroup(group);

            NotificationChannel channel = new NotificationChannel("ntc_default",
                                                                  context.getResources().getString(R.string.nc_title), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getResources().getString(R.string.nc_description));
            channel.setShowBadge(true);

            // Pattern: start at once, vibrate 300 ms, pause 300 ms, vibrate 300 ms.
            channel.setVibrationPattern(new long[] {
                    0, 300, 300, 300
            });

            // ARGB colour, the same value as lamp option 0 in ReminderReceiver.
            channel.setLightColor(0xFFFFBB00);
            channel.enableLights(true);

            channel.enableVibration(true);

            // Must equal the group id created above.
            channel.setGroup("noticus_reminder");

            manager.createNotificationChannel(channel);
        }
    }
}
