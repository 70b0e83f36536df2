/*
 * Callbacks NtcBackupManager uses to report backup and restore outcomes.
 */
package de.bravenix.noticus;

import java.io.File;

public interface NtcBackupManagerListener {
    public void onFailure(int code);
    public void onSuccess(File zipFilePath);
    public void onCancel();
    public void noPermissions();
}
