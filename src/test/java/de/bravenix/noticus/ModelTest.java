package de.bravenix.noticus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.ArrayList;

/** Model rules: notebook order and keys, notes on disk, the legacy index, shared text, text helpers. */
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

    /**
     * The titles are joined so that order can be checked with one string comparison.
     */
    private String titles(NoteBook book) {
        String out = "";
        for (int i = 0; i < book.getSize(); i++) out += book.getNoteStub(i).getTitle();
        return out;
    }

    @Test
    public void unknownOrderFallsBackToAlphabeticAndAStubWithTheSameKeyReplacesTheOld() {
        NoteBook book = new NoteBook("idx_default");
        book.add(stub("k1", "b", 300));
        book.add(stub("k2", "a", 200));
        // 7 is no known order, so the book keeps alphabetical order. Sorting must then put "a"
        // first, although "b" has the later change date.
        book.setItemOrder(7);
        assertEquals(NoteBook.ITEMORDER_ALPHABET, book.getItemOrder());
        book.sort();
        assertEquals("ab", titles(book));
        // The key "k1" is already present, so this replaces the old stub: the size stays 2 and the
        // title becomes "z".
        book.add(stub("k1", "z", 1));
        assertEquals(2, book.getSize());
        assertEquals("z", book.getNoteStubBySaveKey("k1").getTitle());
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
        // Each item is a bullet, a no-break space and its text, one item per line. "open" is
        // unchecked, so it comes before "done", and the empty item is skipped.
        assertEquals("\u2022\u00a0open\n\u2022\u00a0done", s.getBrief());

        // Type 0 is neither a text note (1) nor a checklist (2), so save() refuses it.
        assertFalse(new TextNote("n_unknown", 0).save());
    }

    @Test
    public void legacyIndexWithoutAttributesDecodesEntities() throws Exception {
        // This index has no attributes block. Each &nbsp; becomes U+00A0 and each &bull; becomes
        // U+2022. The space before the first bullet turns into a newline; the second bullet, with
        // no space before it, stays inline.
        files.saveToFile("idx_default", "{\"type\":\"NoteIndex\",\"data\":{\"items\":[{\"noteKey\":\"n_1\",\"title\":\"T\","
                + "\"text\":\"a&nbsp;b &bull;c&bull;d\",\"type\":\"textnote\"}]}}");
        NoteBook legacy = new NoteBook("idx_default");
        assertEquals("a\u00a0b\n\u2022c\u2022d", legacy.getNoteStub(0).getBrief());
        // Saving and reading the index again must return the same brief.
        legacy.save();
        assertEquals("a\u00a0b\n\u2022c\u2022d", new NoteBook("idx_default").getNoteStub(0).getBrief());

        // A damaged root list is rebuilt with the four built-in keys.
        files.saveToFile("ntc_root", "{\"type\":\"DataObject\",\"data\":{}}");
        new RootDataObject("ntc_root");
        // The rebuilt root is stored as a JSON array with one entry per built-in key.
        assertEquals(4, ((JSONArray) files.loadObjectFromFile("ntc_root", "DataObject")).length());
    }

    @Test
    public void sharedSingleLineIsBodyAndFilesOfTheAppAreNeverRead() throws Exception {
        IntentSoupParser parser = new IntentSoupParser(RuntimeEnvironment.getApplication());
        assertTrue(parser.parse(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "one line")));
        // A single shared line becomes the body; the title stays empty.
        assertEquals("", parser.getTitle());
        assertEquals("one line", parser.getText());

        files.saveToFile("secret", "Secret\nnotes");
        File inside = new File(files.getFileDir(), "secret.ntc");
        // A file URI that points into the app's own note directory must be rejected and must leave
        // the text empty.
        assertFalse(parser.parse(new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(inside))));
        assertEquals("", parser.getText());
    }

    @Test
    public void limitCutsAtAWordAndCleanFoldsWhitespace() {
        // At limit 12 the text is cut back to the last whole word, "hello", and U+2026 is
        // appended.
        assertEquals("hello\u2026", NtcGlobal.limit("hello world foo", 12));
        // There is no space to cut at, so the word itself is cut: eight letters plus the ellipsis
        // fit limit 10.
        assertEquals("abcdefgh\u2026", NtcGlobal.limit("abcdefghijklmnop", 10));
        // Surrounding whitespace is trimmed, and text that fits gets no ellipsis.
        assertEquals("short", NtcGlobal.limit(" short\n", 10));
        // Tabs, newlines and carriage returns become spaces, runs of spaces collapse to one, and
        // the ends are trimmed.
        assertEquals("a b c", NtcGlobal.clean("\ta\nb\r c  "));
        assertEquals("", NtcGlobal.clean(null));
        // An unknown color name gives the same color as "white".
        assertEquals(NtcGlobal.colorByString("white"), NtcGlobal.colorByString("mauve"));
    }
}
