/*
 * Robolectric tests that drive TextNoteEditorActivity the way a user would. Each test writes notes
 * to storage with note, and reminders with remind, then opens the editor with open using the
 * extras the notebook list sends. It acts through views, toolbar menu items, dialogs and
 * snackbars. Results are checked by reading new TextNote, NoteBook and ReminderManager objects, so
 * the assertions see what reached storage and not the editor's in-memory state. After every action
 * the helpers run the main looper, so posted work is done before the test asserts.
 */
package de.bravenix.noticus;

import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.android.colorpicker.ColorPickerSwatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /**
     * Save key of the notebook the tests fill; the archive and trash tests move notes from it to
     * idx_archive and idx_trashbin and back.
     */
    static final String BOOK = "idx_default";

    @Test
    public void textNoteEditsAreSavedOnPauseAndTheNotebookRowFollows() {
        note("n_text", 1, "Old title", "old text", BOOK);
        // fresh is false, so the editor treats this as an existing note.
        ActivityController<TextNoteEditorActivity> c = open("n_text", BOOK, false);
        TextNoteEditorActivity a = c.get();
        assertEquals("old text", text(a, R.id.editor));
        ((TextView) a.findViewById(R.id.headline)).setText("Groceries");
        ((TextView) a.findViewById(R.id.editor)).setText("apples and pears");
        // Both checks come after pause, because the pause is where the edits are expected to be
        // written; the stub's brief is expected to carry the note text.
        c.pause();
        TextNote saved = new TextNote("n_text");
        assertEquals("Groceries|apples and pears", saved.getTitle() + "|" + saved.getText());
        NoteStub row = new NoteBook(BOOK).getNoteStubBySaveKey("n_text");
        assertEquals("Groceries|apples and pears", row.getTitle() + "|" + row.getBrief());
    }

    @Test
    public void checklistItemsAreSwipedAddedSplitCheckedAndEmptyOnesDropped() {
        // Type 2 turns each body line into its own unchecked item, so this list starts as Milk,
        // Soap.
        note("n_list", 2, "Shopping", "Milk\nSoap", BOOK);
        ActivityController<TextNoteEditorActivity> c = open("n_list", BOOK, false);
        TextNoteEditorActivity a = c.get();
        ChecklistView list = a.findViewById(R.id.checklist);
        // swiping is off while an editor has focus; Robolectric's window is not in touch mode, where
        // a blur hands the focus on to the headline, so the swipe comes first
        syncFocus(a);
        // Swipes row 1, Soap, off the list before any editor takes focus.
        swipeLeft(list, 1);
        assertEquals("[Milk]", items(list.getItems()));

        a.findViewById(R.id.additembutton).performClick();
        idle();
        // The added item is expected at position 1 with focus already in its text field.
        NtcEditText added = row(list, 1).text;
        assertTrue(added.hasFocus());
        added.setText("EggsHam");
        // Putting the cursor at 4 before Enter splits EggsHam into Eggs, which stays in row 1, and
        // Ham, a new row 2 that receives the focus.
        added.setSelection(4);
        added.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        added.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("[Milk, Eggs, Ham]", items(list.getItems()));
        assertTrue(row(list, 2).text.hasFocus());

        // checking saves at once, without a pause
        row(list, 0).checkBox.performClick();
        // A new TextNote reads the file, so this proves the checkbox click saved without any
        // pause.
        assertEquals("[+Milk, Eggs, Ham]", items(new TextNote("n_list").getItems()));
        row(list, 0).checkBox.performClick();
        assertEquals("[Milk, Eggs, Ham]", items(new TextNote("n_list").getItems()));

        // an added item left empty is dropped when a tap outside takes the focus away
        a.findViewById(R.id.additembutton).performClick();
        idle();
        // The fourth row is the empty item that was just added; tapping the date view moves focus
        // away from it, and it is expected to be dropped.
        assertEquals(4, list.getItems().size());
        tap(a, a.findViewById(R.id.changedate));
        assertEquals("[Milk, Eggs, Ham]", items(list.getItems()));
        c.pause();
        assertEquals("[Milk, Eggs, Ham]", items(new TextNote("n_list").getItems()));
    }

    @Test
    public void writeProtectionDoneToggleAndBackgroundColour() {
        note("n_wp", 1, "Title", "text", BOOK);
        TextNoteEditorActivity a = open("n_wp", BOOK, false).get();
        View headline = a.findViewById(R.id.headline), editor = a.findViewById(R.id.editor);
        ((TextView) editor).setText("edited");
        // Turning write protection on makes both text views unfocusable and also saves the edit
        // made just before.
        menu(a, R.id.action_writeprotecton);
        assertFalse(headline.isFocusable() || editor.isFocusable());
        assertEquals("edited", new TextNote("n_wp").getText()); // pending edits are saved
        // The menu offers only the opposite toggle of the current state.
        assertTrue(offered(a, R.id.action_writeprotectoff) && !offered(a, R.id.action_writeprotecton));
        menu(a, R.id.action_writeprotectoff);
        assertTrue(headline.isFocusable() && editor.isFocusable());

        // Each click on the done view toggles the stored done flag.
        a.findViewById(R.id.done).performClick();
        assertTrue(new TextNote("n_wp").isDone());
        a.findViewById(R.id.done).performClick();
        assertFalse(new TextNote("n_wp").isDone());

        menu(a, R.id.action_bgcolor);
        List<View> swatches = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorPickerSwatch.class, swatches);
        // The colour dialog holds ten swatches; in the expected order the one at index 2 gives
        // red, which is applied to the card and stored in both the note and its notebook row.
        assertEquals(10, swatches.size());
        swatches.get(2).performClick();
        idle();
        assertEquals(NtcGlobal.colorByString("red"), ((ColorDrawable) a.findViewById(R.id.card).getBackground()).getColor());
        assertEquals("red", new TextNote("n_wp").getColor());
        assertEquals("red", new NoteBook(BOOK).getNoteStubBySaveKey("n_wp").getColor());
    }

    @Test
    public void convertTextToChecklistAndBackWithUndoAndPurgeCheckedWithUndo() {
        // Lines start with x, - and o markers and include a blank line. On conversion the x marks
        // its item checked, the - and o markers are dropped, and the blank line gives no item.
        // Converting back writes checked items with an x prefix and the others as plain lines.
        String text = "x Paid rent\n- Call mum\no Water plants\n\nRead";
        note("n_conv", 1, "Todo", text, BOOK);
        TextNoteEditorActivity a = open("n_conv", BOOK, false).get();
        ChecklistView list = a.findViewById(R.id.checklist);

        menu(a, R.id.action_converttochecklist);
        assertTrue(list.isShown());
        assertEquals("[+Paid rent, Call mum, Water plants, Read]", items(list.getItems()));
        // Undo from the snackbar restores the exact original text, markers and blank line
        // included.
        clickSnackbarAction(a);
        assertFalse(list.isShown());
        assertTrue(shown(a, R.id.editor));
        assertEquals(text, text(a, R.id.editor));

        menu(a, R.id.action_converttochecklist);
        menu(a, R.id.action_converttotextnote);
        assertTrue(shown(a, R.id.editor));
        assertEquals("x Paid rent\nCall mum\nWater plants\nRead", text(a, R.id.editor));
        clickSnackbarAction(a);
        assertTrue(list.isShown());
        assertEquals("[+Paid rent, Call mum, Water plants, Read]", items(list.getItems()));

        // Purging removes the checked items; undo puts Paid rent back at the head of the list.
        menu(a, R.id.action_purgeDone);
        assertEquals("[Call mum, Water plants, Read]", items(list.getItems()));
        clickSnackbarAction(a);
        assertEquals("[+Paid rent, Call mum, Water plants, Read]", items(list.getItems()));
    }

    @Test
    public void archiveTrashDiscardRestoreAndShareFromTheEditor() {
        note("n_a", 2, "Plan", "Step one", BOOK);
        // Gives the note a reminder one day ahead, so the archive step below has a reminder to
        // clear.
        remind("n_a", 60 * 24);
        TextNoteEditorActivity a = open("n_a", BOOK, false).get();
        menu(a, R.id.action_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, then one line per item prefixed with "- ".
        assertEquals("Plan\n- Step one", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(a, R.id.action_archive);
        confirm();
        assertTrue(a.isFinishing());
        assertFalse(listed(BOOK, "n_a"));
        assertTrue(listed("idx_archive", "n_a"));
        // Archiving after confirmation closes the editor, moves the row to the archive and removes
        // the note's reminder from the file.
        assertNull(stored("n_a"));

        a = open("n_a", "idx_archive", false).get();
        // Notes opened from the archive or the trash show a notice and can only be restored.
        assertReadOnly(a, R.string.cantEditarchive);
        menu(a, R.id.action_restore);
        assertTrue(a.isFinishing());
        assertFalse(listed("idx_archive", "n_a"));

        a = open("n_a", BOOK, false).get();
        menu(a, R.id.action_trash);
        confirm();
        assertTrue(a.isFinishing());
        assertTrue(listed("idx_trashbin", "n_a"));
        a = open("n_a", "idx_trashbin", false).get();
        assertReadOnly(a, R.string.cantEditTrash);
        menu(a, R.id.action_restore);
        assertTrue(a.isFinishing());
        assertFalse(listed("idx_trashbin", "n_a"));
        assertTrue(listed(BOOK, "n_a"));

        // a fresh note, as the add-note flow saves and opens it, offers discard instead of trash
        note("n_fresh", 1, "", "", BOOK);
        a = open("n_fresh", BOOK, true).get();
        assertTrue(offered(a, R.id.action_discard));
        assertFalse(offered(a, R.id.action_trash));
        menu(a, R.id.action_discard);
        confirm();
        assertTrue(a.isFinishing());
        assertFalse(listed(BOOK, "n_fresh"));
        // Discarding deletes the note's file as well as its notebook row.
        assertFalse(new File(NtcFileManager.getInstance().getFileDir(), "n_fresh.ntc").exists());
    }

    @Test
    public void reminderIsPickedShownScheduledAndRemovedAndTooSoonIsRefused() {
        note("n_rem", 1, "Dentist", "call", BOOK);
        TextNoteEditorActivity a = open("n_rem", BOOK, false).get();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);

        menu(a, R.id.action_reminder);
        Dialog picker = ShadowDialog.getLatestDialog();
        // A time only three minutes ahead is refused with the in-past message; nothing is stored
        // and the picker stays open.
        pick(picker, 3);
        assertEquals(a.getString(R.string.reminderIsInPast), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(stored("n_rem"));
        assertTrue(picker.isShowing());

        // Six minutes ahead is accepted: the picker closes, the reminder is stored enabled and the
        // bell bar appears.
        Calendar when = pick(picker, 6);
        assertFalse(picker.isShowing());
        assertTrue(stored("n_rem").isEnabled());
        assertTrue(shown(a, R.id.bellView));
        assertTrue(text(a, R.id.bellTextView).startsWith(a.getString(R.string.reminderLabel) + ":"));
        // The alarm fires at the start of the chosen minute; integer division drops seconds and
        // milliseconds, e.g. 10:06:42.500 gives 10:06:00.000.
        assertEquals(when.getTimeInMillis() / 60000 * 60000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

        // Removing an enabled reminder asks for confirmation, then clears the file, the bell bar
        // and the alarm.
        a.findViewById(R.id.bellTrash).performClick();
        confirm();
        assertNull(stored("n_rem"));
        assertFalse(shown(a, R.id.bellView));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void freeVersionAllowsOneActiveReminderAndOffersPro() {
        note("n_one", 1, "One", "x", BOOK);
        note("n_two", 1, "Two", "y", BOOK);
        // n_one already holds an enabled reminder, which uses up the free version's single active
        // one.
        Reminder other = remind("n_one", 60 * 24);

        TextNoteEditorActivity a = open("n_two", BOOK, false).get();
        menu(a, R.id.action_reminder);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.freeLimitReminder), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Confirming the limit dialog opens a market link, and no picker dialog follows it.
        confirm();
        Intent pro = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertTrue(pro.getDataString().startsWith("market://"));
        assertSame(d, ShadowDialog.getLatestDialog()); // no picker
        assertNull(stored("n_two"));

        // the note holding the active reminder may still move it; the picker starts at its time
        a = open("n_one", BOOK, false).get();
        menu(a, R.id.action_reminder);
        TimePicker time = ShadowDialog.getLatestDialog().findViewById(R.id.timePicker);
        // The picker opens at the hour and minute of the reminder already stored.
        assertEquals(other.getHour() + ":" + other.getMinute(), time.getHour() + ":" + time.getMinute());
    }

    @Test
    public void pastReminderIsDisabledOnOpeningAndRemovedWithoutAsking() {
        note("n_past", 1, "Old", "z", BOOK);
        // Sixty minutes in the past, so opening the note finds the reminder already due.
        remind("n_past", -60);
        TextNoteEditorActivity a = open("n_past", BOOK, false).get();
        // Opening the editor stores the reminder as disabled, keeps the bar visible, hides the
        // bell icon and shows the disabled label.
        assertFalse(stored("n_past").isEnabled());
        assertTrue(shown(a, R.id.bellView));
        assertFalse(shown(a, R.id.bell));
        assertTrue(text(a, R.id.bellTextView).startsWith(a.getString(R.string.reminderDisabledLabel) + ":"));

        a.findViewById(R.id.bellTrash).performClick();
        // A disabled reminder is removed with no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(stored("n_past"));
        assertFalse(shown(a, R.id.bellView));
    }

    /**
     * Type 1 stores body as the note text; any other type splits body on newlines into unchecked
     * items. Both the note file and its stub in book must save, or the test fails here.
     */
    static void note(String key, int type, String title, String body, String book) {
        TextNote n = new TextNote(key, type);
        n.setTitle(title);
        if (type == 1) n.setText(body);
        else for (String line : body.split("\n")) {
            ChecklistItem i = new ChecklistItem();
            i.setText(line);
            n.getItems().add(i);
        }
        assertTrue(n.save());
        NoteBook b = new NoteBook(book);
        b.add(n.createNoteStub());
        assertTrue(b.save());
    }

    /**
     * ReminderTest.reminder takes milliseconds, so minutes are multiplied by 60000; a negative
     * value gives a reminder in the past.
     */
    static Reminder remind(String key, int minutesAhead) {
        Reminder r = ReminderTest.reminder(key, minutesAhead * 60_000L, true);
        ReminderManager rm = ReminderTest.manager();
        rm.add(r);
        assertTrue(rm.save());
        return r;
    }

    // launched with the intent NoteTableView.launchEditor builds
    static ActivityController<TextNoteEditorActivity> open(String key, String book, boolean fresh) {
        // saveKey, the notebook key, the notebook's editor type and the fresh flag are what the
        // editor reads; writeProtected and unsaved are always false here.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TextNoteEditorActivity.class)
                .putExtra("saveKey", key).putExtra("noteBookSaveKey", book).putExtra("writeProtected", false)
                .putExtra("editorType", new NoteBook(book).getType()).putExtra("unsaved", false).putExtra("fresh", fresh);
        // setup runs the full create, start, resume and visible sequence.
        ActivityController<TextNoteEditorActivity> c = Robolectric.buildActivity(TextNoteEditorActivity.class, i).setup();
        idle();
        return c;
    }

    static void idle() {
        // Advances the main looper clock by 300 ms, so tasks posted with a delay up to that run
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    static boolean listed(String book, String key) {
        return new NoteBook(book).getNoteStubBySaveKey(key) != null;
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // the reminder as saved in the file
    static Reminder stored(String key) {
        // A new manager reads the dat_reminders file, so this returns null whenever the reminder
        // was removed from storage.
        return new ReminderManager("dat_reminders", RuntimeEnvironment.getApplication()).getReminderById(key);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static boolean offered(Activity a, int id) {
        // Reads visibility from the toolbar's menu, since the editor shows or hides items rather
        // than removing them.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    /**
     * Expects the read-only state of n_a with its single item Step one: notice shown, headline and
     * item text unfocusable, no write-protect or reminder entry, restore offered.
     */
    static void assertReadOnly(Activity a, int notice) {
        assertTrue(shown(a, R.id.notification));
        assertEquals(a.getString(notice), text(a, R.id.notification));
        assertFalse(a.findViewById(R.id.headline).isFocusable());
        assertFalse(offered(a, R.id.action_writeprotectoff) || offered(a, R.id.action_reminder));
        assertTrue(offered(a, R.id.action_restore));
        ChecklistView list = a.findViewById(R.id.checklist);
        assertFalse(row(list, 0).text.isFocusable());
        // The click must leave the item unchecked.
        row(list, 0).checkBox.performClick(); // nor can items be checked
        assertEquals("[Step one]", items(list.getItems()));
    }

    static ChecklistView.NViewHolder row(ChecklistView list, int i) {
        // Returns null for a position that is not laid out, so callers use rows on screen.
        return (ChecklistView.NViewHolder) list.findViewHolderForAdapterPosition(i);
    }

    // item texts, checked ones marked "+"
    static String items(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) out.add((((ChecklistItem) o).isChecked() ? "+" : "") + ((ChecklistItem) o).getText());
        return out.toString();
    }

    static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        // Depth-first walk that adds every view of the given class, the root included, in child
        // order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    static void clickSnackbarAction(Activity a) {
        a.findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    // Robolectric's Activity.getCurrentFocus() only reports what a test sets: hand it the real focus
    static void syncFocus(Activity a) {
        // Without this the activity would report no focused view, and the tap and swipe handling
        // would not know an editor has focus.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
    }

    static void tap(Activity a, View target) {
        syncFocus(a);
        int[] xy = new int[2];
        target.getLocationInWindow(xy);
        // Presses one pixel inside the target's top-left corner and releases 50 ms later at the
        // same point.
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, xy[0] + 1, xy[1] + 1));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, xy[0] + 1, xy[1] + 1));
        idle();
    }

    // a real left swipe through ChecklistView's ItemTouchHelper
    static void swipeLeft(ChecklistView list, int position) {
        View item = row(list, position).itemView;
        // Starts 10 px from the right edge at the row's vertical centre. Ten moves of x/10 each,
        // 10 ms apart, end at 0; at s = 10 the position is x - x = 0.
        float y = item.getTop() + item.getHeight() / 2f, x = list.getWidth() - 10;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, x, y));
        for (int s = 1; s <= 10; s++) list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, s * 10, x - s * x / 10, y));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110, 0, y));
        // Two seconds lets the swipe-away animation and the removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static MotionEvent touch(int action, long after, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event shares one down time, and after sets how far its event time lies past it.
        return MotionEvent.obtain(now, now + after, action, x, y, 0);
    }

    // date, Next, time, Done in the LSTimePicker dialog; returns the time chosen
    static Calendar pick(Dialog picker, int minutesAhead) {
        // The target time is now plus minutesAhead, read back field by field, so a value past
        // midnight also moves the date.
        Calendar c = Calendar.getInstance();
        c.add(MINUTE, minutesAhead);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(c.get(YEAR), c.get(MONTH), c.get(DAY_OF_MONTH));
        // Next moves the dialog from the date page to the time page before the time is set.
        picker.findViewById(R.id.buttonNext).performClick();
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setHour(c.get(HOUR_OF_DAY));
        time.setMinute(c.get(MINUTE));
        picker.findViewById(R.id.buttonDone).performClick();
        idle();
        return c;
    }
}
