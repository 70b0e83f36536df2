/*
 * Drives the settings screen through its PreferenceFragment. Click listeners are invoked directly
 * and dialogs are answered through their positive buttons. Results are read back as started
 * intents, snackbar text, alarms, files on external storage and zip entries. Backup and restore
 * post their outcome to the main looper from other threads, so the tests poll with await and
 * awaitAlert, which idle the looper between short sleeps. open must run before click, confirm,
 * snackbar or restore, because those use the activity and fragment it stores.
 */
package de.bravenix.noticus;

import static de.bravenix.noticus.ReminderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.*;
import android.preference.*;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * An array because onRequestPermissionsResult takes the permission list as an array. WRITE[0]
     * is used where a single name is needed.
     */
    static final String[] WRITE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final String READ = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    Application app;
    /**
     * The folder on external storage where created backups land and where the picker is pointed.
     */
    File noticusDir;
    SettingsActivity a;
    PreferenceFragment f;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        noticusDir = new File(Environment.getExternalStorageDirectory(), "Noticus");
    }

    void open() {
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Runs the preference's click listener directly instead of clicking a view, then idles so that
     * posted work and dialogs appear. A preference without a listener fails here with a
     * NullPointerException.
     */
    void click(String key) {
        Preference p = f.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
    }

    void confirm(String key) {
        click(key);
        // Accepts the dialog the click opened last, which must be an AlertDialog or the cast in
        // positive fails.
        positive(ShadowDialog.getLatestDialog());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** NtcBackupManager's threads post their outcome to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 99 times, 100 ms apart with an idle after each sleep, which gives a
        // condition roughly ten seconds before the final check fails with "timed out".
        for (int i = 0; i < 99 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * notThis lets a caller wait for the next alert while an earlier one is still the latest
     * dialog. null accepts any alert.
     */
    static AlertDialog awaitAlert(Dialog notThis) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != notThis);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static AlertDialog positive(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Returns the dialog so calls can be chained, as in awaitAlert(positive(...)).
        return (AlertDialog) d;
    }

    boolean snackbar(int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole decor view for any view showing the string, which finds a snackbar's
        // text without a reference to the snackbar.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** Restore button, then pick the file in the LSFilePicker dialog. */
    void restore(String name) {
        click("restorebackupbutton");
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row is built from the adapter and matched by its text. The matching row is
            // clicked through the list, so the picker records the selection as a tap would.
            if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) list.performItemClick(row, i, i);
        }
        picker.findViewById(R.id.buttonOk).performClick();
        // A picker that has closed after OK is taken as proof that the named file was picked.
        assertFalse(name + " not picked", picker.isShowing());
    }

    @Test
    public void settingsScreenShowsPreferencesAndChannelLink() {
        open();
        for (String key : "ringtone lamp vibrate".split(" ")) assertNull(f.findPreference("notifications_new_message_" + key));
        assertNull(f.findPreference("migrate"));
        assertEquals(10, f.getPreferenceScreen().getPreferenceCount()); // the other ten of pref_general
        click("notifications_new_message_settings");
        Intent channel = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(a.getPackageName(), channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("ntc_default", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void createBackupAsksPermissionAndZipsAllNtcFiles() throws Exception {
        listedNote("Kept");
        open();
        confirm("createbackupbutton");
        assertEquals(WRITE[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A denial only shows the permission snackbar and writes nothing, which the single backup
        // file found later confirms.
        a.onRequestPermissionsResult(0, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(snackbar(R.string.permissionDenied));

        confirm("createbackupbutton");
        // The grant is set on the shadow before the result arrives, so any permission check made
        // while handling the result sees it as granted.
        shadowOf(app).grantPermissions(WRITE);
        a.onRequestPermissionsResult(0, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> snackbar(R.string.backupCreationSuccess));

        File[] backups = noticusDir.listFiles();
        assertEquals(1, backups.length);
        // Expects noticus_ followed by a four-digit group and five two-digit groups, all separated
        // by underscores, ending in .bkp.
        assertTrue(backups[0].getName().matches("noticus_\\d{4}(_\\d\\d){5}\\.bkp"));
        // The archive must hold exactly the note directory's files plus the metadata entry.
        Set<String> expected = new HashSet<>(Arrays.asList(NtcFileManager.getInstance().getFileDir().list()));
        expected.add("thisbackup.ntc");
        try (ZipFile zip = new ZipFile(backups[0])) {
            Set<String> names = new HashSet<>();
            zip.stream().forEach(e -> names.add(e.getName()));
            assertEquals(expected, names);
            String meta = new String(zip.getInputStream(zip.getEntry("thisbackup.ntc")).readAllBytes(), "UTF-8");
            assertTrue(meta, meta.startsWith("NOTICUS BACKUP\nV:2\nD:"));
            // The header "NOTICUS BACKUP\nV:2\nD:" is 14 + 1 + 3 + 1 + 2 = 21 characters, so
            // substring(21) is the stored millisecond time. That time must lie within a minute of
            // now.
            assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(meta.substring(21).trim())) < 60_000);
        }
    }

    /**
     * Writes a zip that holds only the metadata entry with the given text, which is enough to test
     * how restore reads the header.
     */
    void writeBackup(String name, String meta) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(noticusDir, name)))) {
            zip.putNextEntry(new ZipEntry("thisbackup.ntc"));
            zip.write(meta.getBytes("UTF-8"));
        }
    }

    @Test
    public void restoreBackupReplacesDataAndRestartsMainButRefusesBrokenOrNewer() throws Exception {
        String kept = listedNote("Backed up");
        ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
        rm.add(reminder(kept, 48 * HOUR, true));
        assertTrue(rm.save());
        shadowOf(app).grantPermissions(WRITE[0], READ);
        open();
        confirm("createbackupbutton");
        await(() -> snackbar(R.string.backupCreationSuccess));
        // The backup just created is the only file in the folder at this point.
        String backup = noticusDir.list()[0];

        // Changes made after the backup: a renamed note, a new note and no reminders, all of which
        // the restore must undo.
        TextNote changed = new TextNote(kept);
        changed.setTitle("Changed");
        changed.save();
        String later = listedNote("Added later");
        rm.removeAll();
        rm.save();

        // One header has the wrong first line, and the other has version 3 instead of the 2 that
        // createbackupbutton writes.
        writeBackup("broken.bkp", "SOMETHING ELSE\nV:2\nD:1600000000000\n");
        writeBackup("newer.bkp", "NOTICUS BACKUP\nV:3\nD:1600000000000\n");
        restore("broken.bkp");
        AlertDialog refused = positive(awaitAlert(null));
        assertEquals(a.getString(R.string.brokenBackup), message(refused));
        restore("newer.bkp");
        refused = positive(awaitAlert(refused));
        assertEquals(a.getString(R.string.incompatibleBackup), message(refused));
        // Both refused restores leave the current data untouched.
        assertEquals("Changed", new TextNote(kept).getTitle());

        restore(backup);
        // Restoring the real backup first asks for confirmation. Accepting it leads to a second,
        // new alert that reports success.
        AlertDialog done = awaitAlert(positive(awaitAlert(refused)));
        assertEquals(a.getString(R.string.restored), message(done));
        positive(done);
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName(a, MainActivity.class), restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        assertEquals("Backed up", new TextNote(kept).getTitle());
        // The note added later is both removed from the notebook and deleted as a file.
        assertNull(new NoteBook("idx_default").getNoteStubBySaveKey(later));
        assertFalse(new File(NtcFileManager.getInstance().getFileDir(), later + ".ntc").exists());
        // The reminder saved in the backup, 48 hours ahead, is scheduled again.
        assertEquals(1, alarms());
    }

    @Test
    public void backupAndRestoreWithoutAListenerStillEndTheirSpinnersAndAsk() throws Exception {
        String kept = listedNote("Kept");
        open();
        // A manager built directly has no listener attached, and the test checks that its progress
        // dialogs still close.
        NtcBackupManager m = new NtcBackupManager(a, NtcFileManager.getInstance().getFileDir());
        m.createBackupWithoutPermissionPrompt("plain.bkp", new Date());
        Dialog spinner = ShadowDialog.getLatestDialog();
        await(() -> !spinner.isShowing());

        TextNote changed = new TextNote(kept);
        changed.setTitle("Changed");
        changed.save();
        m.restoreFromFile(new File(noticusDir, "plain.bkp"));
        // Restoring first shows a reading dialog and then asks. After the answer the reading
        // dialog is gone, and a restoring dialog stays up until the work ends.
        Dialog reading = ShadowDialog.getLatestDialog();
        positive(awaitAlert(null));
        assertFalse(reading.isShowing());
        Dialog restoring = ShadowDialog.getLatestDialog();
        await(() -> !restoring.isShowing());
        assertEquals("Kept", new TextNote(kept).getTitle());
    }

    @Test
    public void filePickerOpensAgainAfterBackClosedIt() {
        open();
        LSFilePicker picker = new LSFilePicker(a);
        picker.show(noticusDir, new String[]{"bkp"});
        Dialog first = ShadowDialog.getLatestDialog();
        // Closing the dialog with back must still let a later show build and display a new dialog.
        first.onBackPressed();
        idle();
        assertFalse(first.isShowing());
        picker.show(noticusDir, new String[]{"bkp"});
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteAllRemindersEmptiesFileAndCancelsAlarms() {
        ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
        rm.add(reminder(listedNote("One"), 48 * HOUR, true));
        rm.add(reminder(listedNote("Two"), 49 * HOUR, true));
        assertTrue(rm.save());
        assertEquals(2, alarms());

        open();
        confirm("deleteAllReminders");
        assertEquals(0, alarms());
        assertTrue(snackbar(R.string.deleteAllRemindersSuccessful));
        // The saved file must hold an empty reminders array rather than be missing.
        assertEquals("{\"reminders\":[]}", NtcFileManager.getInstance().loadObjectFromFile("dat_reminders", "Reminders").toString());
    }
}
