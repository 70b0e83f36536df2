/*
 * Callbacks ChecklistView fires when an item's check state or text changes.
 */
package de.bravenix.noticus;

public interface ChecklistViewListener {
    public void onCheckStateChange();
    public void onNoteChange();
}
