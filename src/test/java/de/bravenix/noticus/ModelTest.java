package de.bravenix.noticus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The rules under the jobs: notebooks, notes, the legacy index, shared text and text helpers. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final NtcFileManager files = NtcFileManager.getInstance();

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    private NoteStub stub(String key, String title, long changeDate) {
        NoteStub s = new NoteStub();
        s.setNoteSaveKey(key);
        s.setTitle(title);
        s.setBrief("brief");
        s.setChangeDate(changeDate);
        return s;
    }

    private String titles(NoteBook book) {
        String out = "";
        for (int i = 0; i < book.getSize(); i++) out += book.getNoteStub(i).getTitle();
        return out;
    }

    @Test
    public void sortingFollowsOrderCodeAndFallsBackToAlphabetic() {
        NoteBook book = new NoteBook("idx_default");
        book.add(stub("k1", "b", 300));
        book.add(stub("k2", "C", 100));
        book.add(stub("k3", "a", 200));
        book.sort();
        assertEquals("abC", titles(book));
        book.setItemOrder(NoteBook.ITEMORDER_NEWEST_FIRST);
        book.sort();
        assertEquals("baC", titles(book));
        book.setItemOrder(NoteBook.ITEMORDER_OLDEST_FIRST);
        book.sort();
        assertEquals("Cab", titles(book));
        book.setItemOrder(7);
        assertEquals(NoteBook.ITEMORDER_ALPHABET, book.getItemOrder());
        // A stub with the same key replaces the old one instead of adding a second row.
        book.add(stub("k1", "z", 1));
        assertEquals(3, book.getSize());
        assertEquals("z", book.getNoteStubBySaveKey("k1").getTitle());
    }

    @Test
    public void movingToTrashAndBackSavesBothListsAndDropsTheReminder() {
        NoteBook book = new NoteBook("idx_default");
        NoteStub s = stub("n_1", "t", 100);
        book.add(s);
        book.save();
        Reminder r = new Reminder();
        r.setId("n_1");
        r.setType(1);
        r.setYear(2100);
        r.setEnabled(true);
        NtcGlobal.getInstance().getReminderManager().add(r);
        NtcGlobal.getInstance().getReminderManager().save();

        assertTrue(book.recycle(s));
        assertEquals(0, new NoteBook("idx_default").getSize());
        NoteBook trash = new NoteBook("idx_trashbin");
        assertEquals(1, trash.getSize());
        assertTrue(trash.getNoteStub(0).getTrashDate() > 0);
        assertNull(new ReminderManager("dat_reminders", RuntimeEnvironment.getApplication()).getReminderById("n_1"));

        assertTrue(trash.restore(trash.getNoteStub(0)));
        NoteBook restored = new NoteBook("idx_default");
        assertEquals(0, new NoteBook("idx_trashbin").getSize());
        assertTrue(restored.archive(restored.getNoteStubBySaveKey("n_1")));
        assertEquals(1, new NoteBook("idx_archive").getSize());
        assertEquals(0, new NoteBook("idx_default").getSize());
    }

    @Test
    public void purgingRemovesOnlyOldTrashAndEmptyNotesWithTheirFiles() {
        long now = System.currentTimeMillis() / 1000;
        NoteBook trash = new NoteBook("idx_trashbin");
        NoteStub old = stub("old", "old", now);
        old.setTrashDate(now - 3 * 86400);
        NoteStub fresh = stub("fresh", "fresh", now - 10);
        fresh.setTrashDate(now - 86400);
        NoteStub undated = stub("undated", "undated", 0);
        trash.add(old);
        trash.add(fresh);
        trash.add(undated);
        new TextNote("old", 1).save();
        assertEquals(1, trash.deleteTrashedOlderThanDays(2));
        assertNull(trash.getNoteStubBySaveKey("old"));
        assertFalse(new File(files.getFileDir(), "old.ntc").exists());
        // Age by change date never removes a stub without one.
        assertEquals(1, trash.deleteOlderThanDays(0));
        assertEquals("undated", trash.getNoteStub(0).getTitle());

        NoteBook book = new NoteBook("idx_default");
        NoteStub blank = stub("blank", " \t\n ", now);
        blank.setBrief("  ");
        book.add(blank);
        book.add(stub("full", "full", now));
        assertEquals(1, book.deleteEmptyNotes());
        assertEquals("full", titles(book));
    }

    @Test
    public void textNotesAndChecklistsSurviveSaveAndReload() {
        TextNote text = new TextNote("n_text", 1);
        text.setTitle("Title");
        text.setText("Body");
        text.setColor("blue");
        text.setDone(true);
        assertTrue(text.save());
        TextNote loaded = new TextNote("n_text");
        assertEquals(1, loaded.getType());
        assertEquals("Title", loaded.getTitle());
        assertEquals("Body", loaded.getText());
        assertEquals("blue", loaded.getColor());
        assertTrue(loaded.isDone());
        assertTrue(loaded.getCreationDate() > 0);

        TextNote list = new TextNote("n_list", 2);
        ArrayList items = new ArrayList();
        for (String t : new String[]{"done", "open", ""}) {
            ChecklistItem item = new ChecklistItem();
            item.setText(t);
            item.setChecked(t.equals("done"));
            items.add(item);
        }
        list.setItems(items);
        assertTrue(list.save());
        TextNote back = new TextNote("n_list");
        assertEquals(2, back.getType());
        assertEquals(3, back.getItems().size());
        assertTrue(((ChecklistItem) back.getItems().get(0)).isChecked());
        // The preview lists open items first and skips empty ones.
        NoteStub s = back.createNoteStub();
        assertEquals("checklist", s.getType());
        assertEquals("\u2022\u00a0open\n\u2022\u00a0done", s.getBrief());

        assertFalse(new TextNote("n_unknown", 0).save());
    }

    @Test
    public void legacyIndexWithoutAttributesDecodesEntities() throws Exception {
        files.saveToFile("idx_default", "{\"type\":\"NoteIndex\",\"data\":{\"items\":[{\"noteKey\":\"n_1\",\"title\":\"T\","
                + "\"text\":\"a&nbsp;b &bull;c&bull;d\",\"type\":\"textnote\"}]}}");
        NoteBook legacy = new NoteBook("idx_default");
        assertEquals("a\u00a0b\n\u2022c\u2022d", legacy.getNoteStub(0).getBrief());
        legacy.save();
        assertEquals("a\u00a0b\n\u2022c\u2022d", new NoteBook("idx_default").getNoteStub(0).getBrief());

        // A damaged root list is rebuilt with the four built-in keys.
        files.saveToFile("ntc_root", "{\"type\":\"DataObject\",\"data\":{}}");
        new RootDataObject("ntc_root");
        assertEquals(4, ((JSONArray) files.loadObjectFromFile("ntc_root", "DataObject")).length());
    }

    @Test
    public void sharedTextGetsItsTitleOnlyFromAShortFirstLine() throws Exception {
        IntentSoupParser parser = new IntentSoupParser(RuntimeEnvironment.getApplication());
        assertTrue(parser.parse(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " Shopping \nmilk\neggs")));
        assertEquals("Shopping", parser.getTitle());
        assertEquals("milk\neggs", parser.getText());
        assertTrue(parser.parse(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "a first line longer than twenty\nsecond")));
        assertEquals("", parser.getTitle());
        assertEquals("a first line longer than twenty\nsecond", parser.getText());
        assertTrue(parser.parse(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "one line")));
        assertEquals("", parser.getTitle());

        File outside = File.createTempFile("shared", ".txt");
        try (FileOutputStream out = new FileOutputStream(outside)) {
            out.write("Title\nfrom a file".getBytes("UTF-8"));
        }
        assertTrue(parser.parse(new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(outside))));
        assertEquals("Title", parser.getTitle());

        // Files inside the app's own data directory are never read.
        files.saveToFile("secret", "Secret\nnotes");
        File inside = new File(files.getFileDir(), "secret.ntc");
        assertFalse(parser.parse(new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(inside))));
        assertEquals("", parser.getText());
    }

    @Test
    public void limitCutsAtAWordAndCleanFoldsWhitespace() {
        assertEquals("hello\u2026", NtcGlobal.limit("hello world foo", 12));
        assertEquals("abcdefgh\u2026", NtcGlobal.limit("abcdefghijklmnop", 10));
        assertEquals("short", NtcGlobal.limit(" short\n", 10));
        assertEquals("a b c", NtcGlobal.clean("\ta\nb\r c  "));
        assertEquals("", NtcGlobal.clean(null));
        assertEquals(NtcGlobal.colorByString("white"), NtcGlobal.colorByString("mauve"));
    }
}
