/*
 * Holds one note, either plain text or a list of ChecklistItem objects, and converts it to and
 * from a JSON object that NtcFileManager stores under the note's save key with "Note" as the
 * second argument. reload reads that object and sets the fields and the type; save writes the same
 * keys back, and both use state 1 for a checked item and 0 for an unchecked one. getPreviewText,
 * getSortKey and toText build short or full text from the same fields and list unchecked items
 * before checked ones. The one-argument constructor loads at once, while the two-argument one only
 * sets the type and reads nothing.
 */
package de.bravenix.noticus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Note holding either plain text (TYPE_TEXTNOTE) or a checklist (TYPE_CHECKLIST), stored as JSON
 * under its save key.
 */
public class TextNote extends Note {

    /**
     * setText maps null to "", so this is never null once set; it is used only by text notes.
     */
    protected String text = "";
    /**
     * Raw list of ChecklistItem objects. The constructors and setItems replace the null start
     * value with a list, so it is never null afterwards.
     */
    protected ArrayList items = null;

    /**
     * Loads at once. If nothing usable is stored under the key, the fields keep their defaults
     * from Note and this class.
     */
    public TextNote(String saveKey) {

        super();

        this.items = new ArrayList();

        setSaveKey(saveKey);

        reload();
    }

    /**
     * Does not call reload, so the note starts empty with the given type.
     */
    public TextNote(String saveKey, int type) {

        super();

        this.items = new ArrayList();

        this.type = type;

        setSaveKey(saveKey);
    }

    public void reload() {

        // An empty save key leaves the note exactly as it is.
        if (getSaveKey().length() > 0) {

            try {

                // Any exception, such as a field with the wrong JSON type or a list entry that is
                // not an object, ends loading without notice; fields already set keep their new
                // values.
                JSONObject note = (JSONObject) NtcFileManager.getInstance().loadObjectFromFile(this.getSaveKey(), "Note");

                // A missing object, a missing type or an unknown type string changes nothing,
                // because the type field is only assigned inside the two known branches.
                if (note != null && note.has("type")) {

                    // Each field is read only if present, so a file lacking a key keeps the
                    // current value for that field.
                    if (note.getString("type").equals("textnote") == true) {

                        if (note.has("title")) {
                            this.setTitle(note.getString("title"));
                        }

                        if (note.has("text")) {
                            this.setText(note.getString("text"));
                        }

                        if (note.has("color")) {
                            this.setColor(note.getString("color"));
                        }

                        if (note.has("creationDate")) {
                            this.setCreationDate(note.getLong("creationDate"));
                        }

                        if (note.has("changeDate")) {
                            this.setChangeDate(note.getLong("changeDate"));
                        }

                        // done and priority sit in a nested attributes object, which both branches
                        // read the same way.
                        if (note.has("attributes")) {

                            JSONObject attributes = note.getJSONObject("attributes");
                            if (attributes != null) {

                                if (attributes.has("done")) {
                                    this.setDone(attributes.getBoolean("done"));
                                }

                                if (attributes.has("priority")) {
                                    this.setPriority(attributes.getInt("priority"));
                                }
                            }
                        }

                        // 1 = Textnotiz
                        type = TYPE_TEXTNOTE;

                    } else if (note.getString("type").equals("checklist") == true) {

                        if (note.has("title")) {
                            this.setTitle(note.getString("title"));
                        }

                        if (note.has("color")) {
                            this.setColor(note.getString("color"));
                        }

                        if (note.has("creationDate")) {
                            this.setCreationDate(note.getLong("creationDate"));
                        }

                        if (note.has("changeDate")) {
                            this.setChangeDate(note.getLong("changeDate"));
                        }

                        if (note.has("attributes")) {

                            JSONObject attributes = note.getJSONObject("attributes");
                            if (attributes != null) {

                                if (attributes.has("done")) {
                                    this.setDone(attributes.getBoolean("done"));
                                }

                                if (attributes.has("priority")) {
                                    this.setPriority(attributes.getInt("priority"));
                                }
                            }
                        }

                        // Entries lacking text or state are skipped. A state of 1 means checked
                        // and any other number unchecked, which matches save writing 1 or 0.
                        if (note.has("items")) {

                            JSONArray jItems = note.getJSONArray("items");

                            ArrayList _items = new ArrayList();

                            for (int i = 0; i < jItems.length(); i++) {

                                JSONObject jItem = (JSONObject) jItems.get(i);

                                if (jItem.has("text") && jItem.has("state")) {

                                    ChecklistItem item = new ChecklistItem();

                                    if (jItem.getInt("state") == 1) {
                                        item.setChecked(true);
                                    } else {
                                        item.setChecked(false);
                                    }

                                    item.setText(jItem.getString("text"));

                                    _items.add(item);
                                }
                            }

                            // Replaces the whole list, dropping any items held before; if the file
                            // has no items key, the old list stays.
                            this.setItems(_items);
                        }

                        // 2 = Checkliste
                        type = TYPE_CHECKLIST;
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    @Override
    public String getPreviewText() {

        // For a text note the preview is the text passed through NtcGlobal.limit with 128.
        if (this.type == TYPE_TEXTNOTE) {

            // Gib den Text für die Vorschau zurück
            return NtcGlobal.limit(this.text, 128);

        } else if (this.type == TYPE_CHECKLIST) {

            // Gib bis zu drei Items als Vorschau zurück, unerledigte zuerst

            int i = 0, c = 0;
            // The first pass takes unchecked items and the second fills the remaining slots, up to
            // three, with checked ones, both in list order. For example, A unchecked, B checked, C
            // unchecked and D checked give A, C, B on three lines.
            String str = "";

            // Führe TODO ein
            while (i < this.items.size() && c < 3) {

                ChecklistItem item = (ChecklistItem) this.items.get(i);

                // Items whose limited text is empty are skipped and do not use up a slot.
                String itemText = NtcGlobal.limit(item.getText(), 32);

                if (item.isChecked() == false && itemText.length() > 0) {

                    if (c > 0) {
                        str += "\n";
                    }

                    // Each line starts with two fixed characters built from char codes, followed
                    // by the item text.
                    str += Character.toString((char) 8226) + Character.toString((char) 160) + itemText;

                    c++;
                }

                i++;
            }

            // ... falls es dreimal TODO gibt, machst du schluß...
            // ... sonst führe DONE ein
            i = 0;
            // i starts again at 0 but c carries over, so this pass adds nothing once three
            // unchecked items were found.
            while (i < this.items.size() && c < 3) {

                ChecklistItem item = (ChecklistItem) this.items.get(i);

                String itemText = NtcGlobal.limit(item.getText(), 32);

                if (item.isChecked() == true && itemText.length() > 0) {

                    if (c > 0) {
                        str += "\n";
                    }

                    str += Character.toString((char) 8226) + Character.toString((char) 160) + itemText;

                    c++;
                }

                i++;
            }

            return str;

        } else {

            // Any other type has no preview.
            return "";
        }
    }

    @Override
    public String getSortKey() {

        // Lowercased so that sorting by this key ignores case.
        if (this.type == TYPE_TEXTNOTE) {

            // Bei Textnoten ist der Schlüssel immer dieser Text
            return NtcGlobal.limit(this.text, 64).toLowerCase();

        } else if (this.type == TYPE_CHECKLIST) {

            // Bei einer Checkliste ist dieser Schlüssel die TODO/DONE-Auflistung

            int i = 0, c = 0;
            // Same selection as getPreviewText, but joined without separators or prefixes; the
            // example above gives "acb".
            String str = "";

            // Führe TODO ein
            while (i < this.items.size() && c < 3) {

                ChecklistItem item = (ChecklistItem) this.items.get(i);

                String itemText = NtcGlobal.limit(item.getText(), 32);

                if (item.isChecked() == false && itemText.length() > 0) {

                    str += itemText;

                    c++;
                }

                i++;
            }

            // ... falls es dreimal TODO gibt, machst du schluß...
            // ... sonst führe DONE ein
            i = 0;
            while (i < this.items.size() && c < 3) {

                ChecklistItem item = (ChecklistItem) this.items.get(i);

                String itemText = NtcGlobal.limit(item.getText(), 32);

                if (item.isChecked() == true && itemText.length() > 0) {

                    str += itemText;

                    c++;
                }

                i++;
            }

            return str.toLowerCase();

        } else {

            return "";
        }
    }

    @Override
    protected String toText() {

        // Full text form: an optional trimmed title line, then either the whole text or every
        // checklist item, with no limit of three.
        String out = "";

        // Führe nur dann den Titel ein, wenn einer existiert
        if (NtcGlobal.clean(this.title).length() > 0) {
            out = this.title.trim() + "\n";
        }

        if (this.type == TYPE_TEXTNOTE) {

            // Bei Textnoten,ist das der komplette Inhalt
            out += this.text;

        } else if (this.type == TYPE_CHECKLIST) {

            // Bei einer Checkliste sind es die TODO/DONE-Listen

            int c = 0;

            // Führe TODO ein
            for (int k = 0; k < this.items.size(); k++) {

                ChecklistItem item = (ChecklistItem) this.items.get(k);

                String itemText = NtcGlobal.limit(item.getText(), 32);

                // Unchecked items get "- " and checked ones "x ", unchecked first. c counts lines
                // across both loops, so a newline goes before every item except the first.
                if (item.isChecked() == false && itemText.length() > 0) {

                    if (c > 0) {
                        out += "\n";
                    }

                    out += "- " + itemText;

                    c++;
                }
            }


            for (int k = 0; k < this.items.size(); k++) {

                ChecklistItem item = (ChecklistItem) this.items.get(k);

                String itemText = NtcGlobal.limit(item.getText(), 32);

                if (item.isChecked() == true && itemText.length() > 0) {

                    if (c > 0) {
                        out += "\n";
                    }

                    out += "x " + itemText;

                    c++;
                }
            }
        }

        return out;
    }

    /**
     * Returns false without writing when the save key is empty or the type is neither text nor
     * checklist; otherwise it returns the result of saveObjectToFile.
     */
    public boolean save() {

        if (this.saveKey.length() == 0) {
            return false;
        }

        // updateTimestamp runs while the creation date is still 0, so a note saved for the first
        // time gets its timestamps before they are written.
        if (this.creationDate == 0) {
            this.updateTimestamp();
        }

        try {

            JSONObject noteJson = new JSONObject();

            JSONObject attributesJson = new JSONObject();
            attributesJson.put("done", this.isDone());
            attributesJson.put("priority", this.getPriority());

            noteJson.put("attributes", attributesJson);
            noteJson.put("changeDate", this.getChangeDate());
            noteJson.put("color", this.getColor());
            noteJson.put("creationDate", this.getCreationDate());
            noteJson.put("title", this.getTitle());
            // reload only accepts "textnote" or "checklist" here, so the value from getTypeString
            // decides whether the file can be read back.
            noteJson.put("type", this.getTypeString());

            // Only text notes and checklists are written; any other type returns false without saving.
            if (this.type == TYPE_TEXTNOTE) {

                noteJson.put("text", this.getText());

                return NtcFileManager.getInstance().saveObjectToFile(noteJson, this.getSaveKey(), "Note");

            } else if (this.type == TYPE_CHECKLIST) {

                JSONArray itemsJson = new JSONArray();

                for (int i = 0; i < this.items.size(); i++) {

                    JSONObject itemJson = new JSONObject();

                    ChecklistItem item = (ChecklistItem) this.items.get(i);

                    // Checked items are written as state 1 and unchecked ones as 0, the encoding
                    // reload expects.
                    if (item.isChecked() == true) {
                        itemJson.put("state", 1);
                    } else {
                        itemJson.put("state", 0);
                    }

                    itemJson.put("text", item.getText());

                    itemsJson.put(itemJson);
                }

                noteJson.put("items", itemsJson);

                return NtcFileManager.getInstance().saveObjectToFile(noteJson, this.getSaveKey(), "Note");

            } else {
                return false;
            }

        } catch (Exception e) {
        }

        // Reached only when building the JSON throws.
        return false;
    }

    public void setText(String text) {
        // null becomes "", so getText and the text methods above never see null.
        this.text = (text == null) ? "" : text;
    }

    public String getText() {
        return this.text;
    }

    public void setItems(ArrayList items) {
        // null becomes a new empty list, keeping the items list non-null for the loops in this
        // class.
        this.items = (items == null) ? new ArrayList() : items;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes to it are what save writes next.
     */
    public ArrayList getItems() {
        return this.items;
    }
}
