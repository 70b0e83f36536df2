/*
 * Robolectric tests of MainActivity's note list, drawer, menus, sharing into the app, banner and
 * review prompt. Each test saves notes and notebooks to storage first, launches the activity, and
 * reads results back from new NoteBook, TextNote and ReminderManager objects or from the note
 * files. Dates are in seconds, counted back from the now taken when the test object is built. The
 * rows helper lays the list out at a fixed size, so every row has a bound view before the tests
 * look at it.
 */
package de.bravenix.noticus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** The main screen, used through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in seconds, the unit used for the notes' dates.
     */
    private static final long DAY = 24 * 60 * 60;
    private static final String NOTES = "idx_default", ARCHIVE = "idx_archive", TRASH = "idx_trashbin";
    private final long now = System.currentTimeMillis() / 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /** Saves a text note; returns its stub. */
    private static NoteStub note(String title, String text, long changed) {
        // getSaveKey supplies a new key with the n_ prefix. The note gets one time for both
        // creation and change, and is saved as a file. The returned stub is not yet in any
        // notebook.
        TextNote n = new TextNote(NtcFileManager.getSaveKey("n_"), 1);
        n.setTitle(title);
        n.setText(text);
        n.setCreationDate(changed);
        n.setChangeDate(changed);
        n.save();
        return n.createNoteStub();
    }

    private static NoteStub trashed(NoteStub s, long when) {
        s.setTrashDate(when);
        return s;
    }

    /**
     * Adds the stubs in the order given and saves the notebook.
     */
    private static void put(String book, NoteStub... stubs) {
        NoteBook b = new NoteBook(book);
        for (NoteStub s : stubs) b.add(s);
        b.save();
    }

    private static boolean exists(NoteStub s) {
        return new File(NtcFileManager.getInstance().getFileDir(), s.getNoteSaveKey() + ".ntc").exists();
    }

    /**
     * Titles in the order stored in the notebook, joined with commas; empty when the notebook
     * holds no stubs.
     */
    private static String onDisk(String book) {
        NoteBook b = new NoteBook(book);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < b.getSize(); i++) t.add(b.getNoteStub(i).getTitle());
        return String.join(",", t);
    }

    private static void remindIn3000(String id) {
        // Only the year is set, so the reminder falls on the first of January 3000 at midnight
        // (month 0 is January), which stays in the future.
        Reminder r = new Reminder();
        r.setId(id);
        r.setYear(3000);
        r.setEnabled(true);
        // Added to the manager NtcGlobal holds, so the app's own instance contains it.
        ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
        rm.add(r);
        rm.save();
    }

    private Reminder savedReminder(NoteStub s) {
        // A new manager reads the dat_reminders file, so null means the reminder is gone from
        // storage.
        return new ReminderManager("dat_reminders", app).getReminderById(s.getNoteSaveKey());
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private NoteTableView list() {
        return activity.findViewById(R.id.list);
    }

    /** Lays the list out; its rows in order. */
    private List<View> rows() {
        idle();
        NoteTableView list = list();
        // A 480 by 4000 pixel layout gives room to bind every row;
        // findViewHolderForAdapterPosition returns null for any row that is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private String titles() {
        List<String> t = new ArrayList<>();
        for (View r : rows()) t.add(text(r, R.id.title));
        return String.join(",", t);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private void drawer(int id) {
        // Calls the drawer's selection handler directly with the item from the navigation menu.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
        idle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private PopupMenu rowMenu(int row, boolean longPress) {
        View r = rows().get(row);
        if (longPress) r.performLongClick();
        else r.findViewById(R.id.hamburger).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void pick(PopupMenu popup, int id) {
        // Calls the popup's listener directly with the menu item, the way a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent editorIntent() {
        // The editor is started for a result, so it is read from the started-for-result queue.
        Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextNoteEditorActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void startShowsDefaultNotebookAsCardsOrTheEmptyText() {
        launch(null);
        assertEquals("Notes", activity.getTitle().toString());
        // An empty default notebook shows the empty text in place of the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyNote).getVisibility());

        NoteStub alpha = note("Alpha", "first text", now);
        alpha.setColor("red");
        alpha.setDone(true);
        put(NOTES, alpha, note("Beta", "", now));
        // Alpha gets a future reminder, so its row shows the bell and Beta's does not.
        remindIn3000(alpha.getNoteSaveKey());
        launch(null);
        List<View> rows = rows();
        assertEquals(View.GONE, activity.findViewById(R.id.emptyNote).getVisibility());
        View a = rows.get(0), b = rows.get(1);
        assertEquals("Alpha", text(a, R.id.title));
        assertEquals("first text", text(a, R.id.text));
        // The stub colour red is expected to give this card background, and done shows the ticked
        // hamburger icon.
        assertEquals(0xffffcccc, ((ColorDrawable) a.getBackground()).getColor());
        assertEquals(R.drawable.hamburgersmall_ticked,
                shadowOf(((ImageView) a.findViewById(R.id.hamburger)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bell).getVisibility());
        // A note with empty text shows this placeholder.
        assertEquals("- no content -", text(b, R.id.text));
        assertEquals(View.GONE, b.findViewById(R.id.bell).getVisibility());
    }

    @Test
    public void addNoteMenuCreatesAChecklistListsItAndOpensTheEditor() {
        launch(null);
        menu(R.id.action_insertnote);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Checklist", text(choices.getAdapter().getView(1, null, choices), R.id.text));
        // Choice 1 is Checklist: it saves a type 2 note, puts its stub first in the notebook and
        // opens the editor with fresh set.
        choices.performItemClick(null, 1, 1);
        idle();

        Intent i = editorIntent();
        String key = i.getStringExtra("saveKey");
        assertTrue(i.getBooleanExtra("fresh", false));
        assertEquals(2, new TextNote(key).getType());
        assertEquals(key, new NoteBook(NOTES).getNoteStub(0).getNoteSaveKey());
        assertEquals(1, rows().size());
    }

    @Test
    public void sortMenuReordersRowsAndSavesTheOrderWithTheNotebook() {
        // Ages are Banana 3 days, apple 1 day, Cherry 2 days. The first order,
        // apple,Banana,Cherry, ignores case.
        put(NOTES, note("Banana", "b", now - 3 * DAY), note("apple", "a", now - DAY), note("Cherry", "c", now - 2 * DAY));
        launch(null);
        assertEquals("apple,Banana,Cherry", titles());
        int[] ids = {R.id.sortnewest, R.id.sortoldest, R.id.sortalphabetic};
        // Newest puts apple (1 day) before Cherry (2) and Banana (3); oldest is the reverse. Each
        // sort stores its order code, 2, 3 and 1, with the notebook and reorders the stubs on
        // disk.
        String[] expected = {"apple,Cherry,Banana", "Banana,Cherry,apple", "apple,Banana,Cherry"};
        for (int k = 0; k < 3; k++) {
            menu(ids[k]);
            assertEquals(expected[k], titles());
            assertEquals(new int[]{2, 3, 1}[k], new NoteBook(NOTES).getItemOrder());
            assertEquals(expected[k], onDisk(NOTES));
        }
    }

    @Test
    public void drawerSwitchesNotebooksPurgesOldTrashAndStartsSettingsAndAbout() {
        // Both notes changed 20 days ago, but only the trash dates differ. With a 7-day purge
        // setting, Old, trashed 10 days ago, is purged and its file deleted, while Recent, trashed
        // 2 days ago, stays.
        NoteStub old = trashed(note("Old", "o", now - 20 * DAY), now - 10 * DAY);
        NoteStub recent = trashed(note("Recent", "r", now - 20 * DAY), now - 2 * DAY);
        put(TRASH, old, recent);
        put(ARCHIVE, note("Archived", "x", now));
        prefs.edit().putString("trashpurge", "7").commit();
        launch(null);

        drawer(R.id.nav_archive);
        assertEquals("Archive", activity.getTitle().toString());
        assertEquals("Archived", titles());
        drawer(R.id.nav_trashbin);
        assertEquals("Trash", activity.getTitle().toString());
        assertEquals("Recent", titles());
        assertFalse(exists(old));
        drawer(R.id.nav_default);
        assertEquals("Recent", onDisk(TRASH)); // the purge is kept when the trash bin is left
        assertEquals("Notes", activity.getTitle().toString());

        drawer(R.id.nav_manage);
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        drawer(R.id.nav_about);
        assertEquals(AboutActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void emptyTrashDeletesEverythingAfterConfirmation() {
        NoteStub a = trashed(note("A", "a", now), now), b = trashed(note("B", "b", now), now);
        put(TRASH, a, b);
        launch(null);
        drawer(R.id.nav_trashbin);
        menu(R.id.action_emptytrash);
        // Nothing is deleted until the confirmation dialog is accepted.
        assertEquals("A,B", onDisk(TRASH));
        confirm();
        assertEquals("", onDisk(TRASH));
        assertFalse(exists(a) || exists(b));
    }

    @Test
    public void rowMenuMarksDoneSharesArchivesRestoresTrashesAndDeletes() {
        NoteStub alpha = note("Alpha", "alpha text", now);
        put(NOTES, alpha, note("Beta", "b", now));
        launch(null);
        PopupMenu p = rowMenu(0, false);
        // For a note not yet done, the popup hides restore and not-done in the default notebook.
        assertFalse(p.getMenu().findItem(R.id.action_restore).isVisible());
        assertFalse(p.getMenu().findItem(R.id.action_notdone).isVisible());
        pick(p, R.id.action_done);
        assertTrue(new TextNote(alpha.getNoteSaveKey()).isDone());
        p = rowMenu(0, true);
        assertFalse(p.getMenu().findItem(R.id.action_done).isVisible());
        pick(p, R.id.action_notdone);
        assertFalse(new TextNote(alpha.getNoteSaveKey()).isDone());
        pick(rowMenu(0, false), R.id.action_share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Alpha\nalpha text", share.getStringExtra(Intent.EXTRA_TEXT));
        // Archiving Beta leaves Alpha as row 0, which is then trashed, so the default notebook
        // ends up empty.
        pick(rowMenu(1, false), R.id.action_archive);
        pick(rowMenu(0, false), R.id.action_trash);
        assertEquals("", onDisk(NOTES));

        drawer(R.id.nav_archive);
        p = rowMenu(0, false);
        // In the archive, the popup hides archive and offers restore, which moves Beta back to the
        // default notebook.
        assertFalse(p.getMenu().findItem(R.id.action_archive).isVisible());
        pick(p, R.id.action_restore);
        assertEquals("Beta", onDisk(NOTES));
        assertEquals("", onDisk(ARCHIVE));

        drawer(R.id.nav_trashbin);
        p = rowMenu(0, false);
        // In the trash, the trash item becomes a permanent delete that needs confirmation; the
        // file survives until then.
        assertEquals("Delete permanently", p.getMenu().findItem(R.id.action_trash).getTitle().toString());
        pick(p, R.id.action_trash);
        assertTrue(exists(alpha));
        confirm();
        assertFalse(exists(alpha));
        assertEquals("", onDisk(TRASH));
    }

    /** A real left swipe, then time for its animation. */
    private void swipeLeft(View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Starts at x 470 on a 480-pixel-wide list and moves 45 px every 10 ms, ending near x 20,
        // then gives the animation a second.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 470, y, 0));
        for (int i = 1; i <= 10; i++) {
            list().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 470 - i * 45, y, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeLeftTrashesWhenEnabledAndUndoRestoresNoteAndReminder() {
        NoteStub alpha = note("Alpha", "a", now);
        put(NOTES, alpha);
        remindIn3000(alpha.getNoteSaveKey());
        // With swipe-to-delete off, the swipe leaves the note where it is.
        prefs.edit().putBoolean("swipetodelete", false).commit();
        launch(null);
        swipeLeft(rows().get(0));
        assertEquals("Alpha", onDisk(NOTES));

        prefs.edit().putBoolean("swipetodelete", true).commit();
        // Pause and resume make the activity read the changed setting again.
        controller.pause().resume();
        swipeLeft(rows().get(0));
        assertEquals("", onDisk(NOTES));
        assertEquals("Alpha", onDisk(TRASH));
        // Trashing by swipe also removes the note's reminder from storage; the snackbar undo
        // restores both the row and the reminder.
        assertNull(savedReminder(alpha));

        View undo = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        undo.performClick();
        idle();
        assertEquals("Alpha", onDisk(NOTES));
        assertEquals("", onDisk(TRASH));
        assertNotNull(savedReminder(alpha));
    }

    @Test
    public void tapOnRowOpensTheNoteWriteProtectedAndALongPressOnlyShowsItsMenu() {
        NoteStub alpha = note("Alpha", "a", now);
        put(NOTES, alpha);
        prefs.edit().putBoolean("writeprotect", true).commit();
        launch(null);
        View row = rows().get(0);
        long t = SystemClock.uptimeMillis();
        // Holding the press for a second makes a long press: it opens the row's popup and starts
        // no editor.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        rows().get(0).performClick();
        Intent i = editorIntent();
        assertEquals(alpha.getNoteSaveKey(), i.getStringExtra("saveKey"));
        // With the writeprotect setting on, a tap opens the editor write-protected.
        assertTrue(i.getBooleanExtra("writeProtected", false));
    }

    /** Shares to the app; returns the note made and opened. */
    private TextNote share(Intent send) {
        // The activity creates the note, adds it to the default notebook, opens the editor and
        // finishes itself.
        launch(send);
        assertTrue(activity.isFinishing());
        String key = editorIntent().getStringExtra("saveKey");
        assertNotNull(new NoteBook(NOTES).getNoteStubBySaveKey(key));
        return new TextNote(key);
    }

    @Test
    public void sharedTextFileOrContentBecomesAnOpenedNoteAndFailureShowsTheError() throws Exception {
        // The first line becomes the title and the rest the text.
        TextNote n = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Shopping\nmilk\neggs"));
        assertEquals("Shopping", n.getTitle());
        assertEquals("milk\neggs", n.getText());
        // A first line this long gives no title.
        n = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "A first line over twenty\nmore"));
        assertEquals("", n.getTitle());

        File f = File.createTempFile("shared", ".txt");
        Files.write(f.toPath(), "Title\nfrom a file\n".getBytes());
        // A file URI and a content URI are both read as text and split the same way.
        n = share(new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(f)));
        assertEquals("Title", n.getTitle());
        assertEquals("from a file", n.getText());

        Uri content = Uri.parse("content://some.provider/doc");
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("Memo\nfrom a provider".getBytes()));
        n = share(new Intent(Intent.ACTION_SEND).setData(content));
        assertEquals("Memo", n.getTitle());
        assertEquals("from a provider", n.getText());

        // A send with neither text nor data shows the error toast, finishes the activity and opens
        // no editor.
        launch(new Intent(Intent.ACTION_SEND));
        assertTrue(activity.isFinishing());
        assertEquals("An error occurred.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void resumeDeletesEmptyNotesAndAppliesColumnsAndChangeDate() {
        // A note whose title and text are empty or whitespace only counts as empty; launching
        // deletes both, files included, with the plural toast.
        NoteStub e1 = note("", "", now), e2 = note(" ", "\n", now);
        put(NOTES, e1, e2, note("Kept", "k", 1700000000L)); // changed in November 2023
        launch(null);
        assertEquals("Empty notes were deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Kept", onDisk(NOTES));
        assertFalse(exists(e1) || exists(e2));

        // Choice 0 makes a text note that is never filled in; it is deleted on the next resume
        // with the singular toast.
        menu(R.id.action_insertnote); // a new text note, left empty in the editor
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Three columns and the change-date setting take effect on resume, so Kept shows a date in
        // 2023.
        prefs.edit().putString("preferredviewcolumns", "3").putBoolean("showchangedate", true).commit();
        controller.pause().resume();
        assertEquals("An empty note was deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Kept", onDisk(NOTES));
        assertEquals(3, ((StaggeredGridLayoutManager) list().getLayoutManager()).getSpanCount());
        View date = rows().get(0).findViewById(R.id.changedate);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertTrue(((TextView) date).getText().toString().contains("2023"));
    }

    /** After the banner's 100 ms delay the consent stand-in asks. */
    private android.app.AlertDialog consentDialog() {
        // No dialog shows right after launch; 150 ms on the looper clock covers the banner's 100
        // ms delay.
        launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void bannerAfterConsentShowsTheInHouseAdWhoseTouchOffersPro() {
        // In this dialog the negative button lets the app go on; the banner bar then shows, with
        // the in-house page as its last child.
        consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        LinearLayout bar = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, bar.getVisibility());
        LSFakeAdView fake = (LSFakeAdView) bar.getChildAt(bar.getChildCount() - 1);
        assertEquals("file:///android_asset/inhousead_ntc_en.html", shadowOf(fake).getLastLoadedUrl());

        // A touch on that page opens the pro version's market page.
        fake.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("market://details?id=com.bravenix.noticus_pro", started().getDataString());
    }

    @Test
    public void decliningConsentEndsTheApp() {
        // Cancelling the consent dialog kills the app's process.
        consentDialog().cancel();
        idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void reopenWithFiveNotesAsksForAReviewOnceTheTriggerCountIsReached() {
        for (int i = 0; i < 5; i++) put(NOTES, note("N" + i, "t", now));
        // First launch 30 days back, with a trigger count of 19 already recorded; the reopen
        // through newIntent is then expected to reach the review trigger and show the rating
        // dialog.
        prefs.edit().putLong("LSReview_firstLaunch", System.currentTimeMillis() - 30 * DAY * 1000)
                .putInt("LSReview_triggerCount", 19).commit();
        launch(null);
        controller.newIntent(new Intent(app, MainActivity.class));
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate Noticus", text(d.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
    }
}
