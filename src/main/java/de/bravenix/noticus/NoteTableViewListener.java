/*
 * Callbacks a NoteTableView uses to report refreshes and hand over editor intents.
 */
package de.bravenix.noticus;

import android.content.Intent;

public interface NoteTableViewListener {
    public void onReload();
    public void onEditorIntent(Intent intent, NoteStub stub, boolean readOnly, boolean isFresh);
}
