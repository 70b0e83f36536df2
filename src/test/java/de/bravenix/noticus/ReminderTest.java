/*
 * Checks reminder scheduling end to end: reminders built relative to the current clock go into the
 * shared ReminderManager, and the tests watch the shadow AlarmManager and NotificationManager. A
 * fired alarm must post a notification whose tap intent opens the note in the editor, and system
 * broadcasts must rebuild alarms from the saved file. Broadcast ids and replacement by id follow
 * fixed rules, and saved data must reload field for field. SettingsTest and OthersTest reuse the
 * static helpers.
 */
package de.bravenix.noticus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    static final long HOUR = 3600_000L;
    Application app;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a reminder of type 1 at now plus offsetMs, cut to whole minutes. With offsetMs = 2 *
     * HOUR at 10:15:40, the fields hold 12:15 and the seconds are dropped. A negative offset gives
     * an overdue reminder.
     */
    static Reminder reminder(String id, long offsetMs, boolean enabled) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + offsetMs);
        Reminder r = new Reminder();
        r.setId(id);
        r.setType(1);
        r.setYear(c.get(Calendar.YEAR));
        r.setMonth(c.get(Calendar.MONTH));
        r.setDay(c.get(Calendar.DAY_OF_MONTH));
        r.setHour(c.get(Calendar.HOUR_OF_DAY));
        r.setMinute(c.get(Calendar.MINUTE));
        r.setEnabled(enabled);
        return r;
    }

    /** A text note listed in the default notebook; returns its save key. */
    static String listedNote(String title) {
        TextNote note = new TextNote(NtcFileManager.getSaveKey("n_"), 1);
        note.setTitle(title);
        assertTrue(note.save());
        NoteBook book = new NoteBook("idx_default");
        book.add(note.createNoteStub());
        assertTrue(book.save());
        return note.getSaveKey();
    }

    static ReminderManager manager() {
        return NtcGlobal.getInstance().getReminderManager();
    }

    /**
     * Joins type, timestamp, enabled flag and broadcast id into one string, so a single
     * assertEquals compares all four and shows them all on failure.
     */
    static String fields(Reminder r) {
        return r.getType() + " " + r.getTimestamp() + " " + r.isEnabled() + " " + r.getBroadcastId();
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void firedAlarmNotifiesAndTapOpensNoteInEditor() {
        String key = listedNote("Buy milk");
        Reminder r = reminder(key, 2 * HOUR, true);
        manager().add(r);
        // An enabled future reminder gets a wake-up alarm at exactly its timestamp.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(r.getTimestamp(), alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        // The alarm's broadcast is delivered through the main looper, so the looper must be idled
        // before the notification exists.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.reminderLabel), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Buy milk", text(n));

        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        // A PendingIntent for several activities keeps them in order, and the last one ends on
        // top, so that is the intent checked.
        Intent show = tap[tap.length - 1];
        assertEquals("SHOW_NOTE", show.getAction());
        assertEquals(new ComponentName(app, MainActivity.class), show.getComponent());
        assertEquals(key, show.getStringExtra("id"));
        assertEquals(1, show.getIntExtra("type", 0));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, show).setup();
        // MainActivity handles SHOW_NOTE by starting the editor for a result, keyed by saveKey
        // rather than by id.
        Intent editor = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(app, TextNoteEditorActivity.class), editor.getComponent());
        assertEquals(key, editor.getStringExtra("saveKey"));

        main.newIntent(new Intent(show).putExtra("id", "n_gone")); // a note deleted meanwhile
        // Delivering the same intent again with an unknown id must show the not-found toast
        // instead.
        assertEquals(app.getString(R.string.errorNoteNotFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootQuickBootAndTimeZoneChangeRescheduleAllRemindersAfterCancelAll() {
        Reminder future = reminder(listedNote("Later"), 3 * HOUR, true);
        manager().add(future);
        manager().add(reminder(listedNote("Overdue"), -HOUR, true));
        assertTrue(manager().save());

        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_TIMEZONE_CHANGED}) {
            manager().cancelAll(); // leaves what a reboot leaves: no alarms, no notifications
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            assertEquals(0, notifications.size());
            TestSupport.freshProcess();
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();

            // For each action, the future reminder gets its single alarm back at the same time.
            // The overdue one gets no alarm and is shown at once as a notification.
            assertEquals(action, 1, alarms.getScheduledAlarms().size());
            assertEquals(action, future.getTimestamp(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
            assertEquals(action, 1, notifications.size());
            assertEquals("Overdue", text(notifications.getAllNotifications().get(0)));
        }
    }

    @Test
    public void broadcastIdsAreSmallestFreeAboveTenAndAddReplacesSameId() {
        ReminderManager rm = manager();
        Reminder a = reminder("a", HOUR, true), b = reminder("b", 2 * HOUR, true), c = reminder("c", 3 * HOUR, true);
        rm.add(a);
        rm.add(b);
        rm.add(c);
        // Ids start at 11, and each new reminder takes the smallest free id above ten. After 11,
        // 12 and 13, removing b frees 12, so d gets 12 and not 14.
        assertArrayEquals(new int[]{11, 12, 13}, new int[]{a.getBroadcastId(), b.getBroadcastId(), c.getBroadcastId()});
        rm.remove(b);
        Reminder d = reminder("d", 4 * HOUR, true);
        rm.add(d);
        assertEquals(12, d.getBroadcastId());

        Reminder a2 = reminder("a", 5 * HOUR, true);
        // A reminder with an existing id replaces the old one: the count stays at 3 (a2, c, d). No
        // alarm remains at a's old time, so a's alarm was cancelled with it.
        rm.add(a2);
        assertSame(a2, rm.getReminderById("a"));
        assertEquals(3, rm.countActiveReminders());
        assertEquals(3, alarms.getScheduledAlarms().size());
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) assertNotEquals(a.getTimestamp(), alarm.getTriggerAtMs());
    }

    @Test
    public void saveReloadRoundTripSkipsIncompleteEntriesAndDisabledGetNoAlarm() throws Exception {
        ReminderManager rm = manager();
        Reminder on = reminder("on", HOUR, true), off = reminder("off", 2 * HOUR, false);
        // Added first because the edit below strips the minute from entry 0 of the saved array,
        // and "broken" is the reminder expected to vanish on reload.
        rm.add(reminder("broken", 3 * HOUR, true));
        rm.add(on);
        rm.add(off);
        // Only the two enabled reminders get alarms. "off" is stored but not scheduled.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(rm.save());

        NtcFileManager fm = NtcFileManager.getInstance();
        JSONObject data = (JSONObject) fm.loadObjectFromFile("dat_reminders", "Reminders");
        data.getJSONArray("reminders").getJSONObject(0).remove("minute");
        assertTrue(fm.saveObjectToFile(data, "dat_reminders", "Reminders"));

        // A second manager reads the edited file. The entry without a minute is skipped without
        // failing the whole load, and of the two left only "on" counts as active.
        ReminderManager reloaded = new ReminderManager("dat_reminders", app);
        assertNull(reloaded.getReminderById("broken"));
        assertEquals(1, reloaded.countActiveReminders());
        for (Reminder want : new Reminder[]{on, off}) assertEquals(fields(want), fields(reloaded.getReminderById(want.getId())));
    }
}
