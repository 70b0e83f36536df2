/*
 * Callbacks from LSFilePicker: the confirmed file, or dismissal.
 */
package de.bravenix.noticus;

import java.io.File;

public interface LSFilePickerListener {
    public void onPick(File path);
    public void onCancel();
}
