/*
 * Callback for LSTimePicker: a cancel, or a pick read from the passed picker.
 */
package de.bravenix.noticus;

public interface LSTimePickerListener {
    void onCancel();
    void onPick(LSTimePicker timePicker);
}
