/*
 * Holds the list of save keys for the app's stores, read from and written to a JSON array under a
 * save key with the "DataObject" tag. ensureIntegrity adds any of four fixed keys that are missing
 * and saves. It runs at construction and again before each save. The default, trash and archive
 * notebooks are opened from those fixed keys.
 */
package de.bravenix.noticus;

import java.util.ArrayList;

import org.json.JSONArray;

public class RootDataObject
{
    protected String saveKey = "";
    protected ArrayList data = null;

    public RootDataObject(String saveKey)
    {
        // A null key is allowed: loading is skipped, ensureIntegrity turns it into an empty
        // string, and save then returns false.
        this.saveKey = saveKey;

        data = new ArrayList();

        if (this.saveKey != null)
        {
            try
            {
                JSONArray ids = (JSONArray)NtcFileManager.getInstance().loadObjectFromFile(this.saveKey, "DataObject");

                if (ids != null)
                {
                    for (int ii = 0; ii < ids.length(); ii++)
                    {
                        data.add(ids.getString(ii));
                    }
                }
            }
            catch (Exception ex)
            {
                // Any load error drops entries read so far, and ensureIntegrity then adds the
                // defaults again.
                data = new ArrayList();
            }
        }

        ensureIntegrity();
    }

    public void ensureIntegrity()
    {
        if (data == null)
        {
            data = new ArrayList();
        }

        if (this.saveKey == null)
        {
            this.saveKey = "";
        }

        boolean performSave = false;

        // Missing keys are appended in the order default, trashbin, archive, reminders. Existing
        // entries keep their positions.
        if (data.indexOf("idx_default") == -1)
        {
            data.add("idx_default");
            performSave = true;
        }

        if (data.indexOf("idx_trashbin") == -1)
        {
            data.add("idx_trashbin");
            performSave = true;
        }

        if (data.indexOf("idx_archive") == -1)
        {
            data.add("idx_archive");
            performSave = true;
        }

        if (data.indexOf("dat_reminders") == -1)
        {
            data.add("dat_reminders");
            performSave = true;
        }

        if (performSave)
        {
            // save calls ensureIntegrity again, but all four keys are present by then, so
            // performSave stays false and the calls do not repeat.
            save();
        }
    }

    public NoteBook loadDefaultNoteBook()
    {
        return new NoteBook(getDefaultNoteBookSaveKey());
    }

    public NoteBook loadTrashbin()
    {
        return new NoteBook(getDefaultTrashbinSaveKey());
    }

    public NoteBook loadArchive() { return new NoteBook(getDefaultArchiveSaveKey()); }

    public String getSaveKey()
    {
        return this.saveKey;
    }

    public boolean save()
    {
        ensureIntegrity();

        if (this.saveKey.length() == 0)
        {
            return false;
        }

        JSONArray ids = new JSONArray();

        for (int ii = 0; ii < data.size(); ii++)
        {
            ids.put(data.get(ii));
        }

        // Returns the file manager's result. An empty key returns false before this point.
        return NtcFileManager.getInstance().saveObjectToFile(ids, this.saveKey, "DataObject");
    }

    public String getDefaultArchiveSaveKey() { return "idx_archive"; }

    public String getDefaultNoteBookSaveKey()
    {
        return "idx_default";
    }

    public String getDefaultTrashbinSaveKey() { return "idx_trashbin"; }
}
