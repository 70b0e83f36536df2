/*
 * Creates and restores zip backups of the app's .ntc data files. createBackup asks for write
 * permission, and then createBackupWithoutPermissionPrompt zips the top-level .ntc files of
 * fileDir, plus a metadata entry, into a backup folder on a worker thread. promptRestore asks for
 * read permission and lets the user pick a file. restoreFromFile checks that file's metadata and
 * asks for confirmation, and only then does restoreDataFromZipFile empty fileDir and unpack the
 * archive, cancelling and rescheduling reminders around it. The shared spinner field tracks one
 * modal wait dialog that covers each background step, and outcomes are posted to the single
 * listener through runOnUiThread.
 */
package de.bravenix.noticus;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Manages backups for the application by its own.
 *
 */
public class NtcBackupManager {
    /**
     * Written into the V: line of every metadata entry; a V: value of 0, or no V: line at all,
     * still passes the check in restoreFromFile.
     */
    private static final int BACKUP_LEVEL = 2; // Version of the backup file format! The restore function fails if the backup file reports a higher backup level than this number!

    /**
     * Codes passed to onFailure: 1 when the metadata entry is absent, lacks its header line or has
     * no nonzero D: date; 2 when its V: level exceeds BACKUP_LEVEL. Other failures report 0.
     */
    public static final int BACKUP_ERROR_CORRUPT = 1;
    public static final int BACKUP_ERROR_OUTDATED = 2;

    /**
     * Backup folder; null until initExtFileDir fills in the default or setOutputFilesDir sets one,
     * and read by the backup and picker code only after initExtFileDir returns true.
     */
    private File extFileDir = null;
    private LSPermissions permissions = null;

    /**
     * Needed for permission requests, dialogs, string resources and the runOnUiThread hops back
     * from worker threads.
     */
    private Activity activity = null;
    /**
     * Live data directory: the source of the .ntc files on backup and the directory that a restore
     * empties and refills.
     */
    private File fileDir;

    /**
     * Every callback is null-checked, so outcomes are dropped silently while no listener is set.
     */
    private NtcBackupManagerListener listener = null;
    /**
     * Non-null exactly while the wait dialog is showing; both spinner methods test it, so repeated
     * starts don't stack dialogs and repeated stops don't dismiss twice.
     */
    private ProgressDialog spinner = null;

    /**
     * Permission results reach this helper through onRequestPermissionsResult below.
     */
    public NtcBackupManager(Activity activity, File fileDir) {
        permissions = new LSPermissions(activity);
        this.activity = activity;
        this.fileDir = fileDir;
    }

    /**
     * Resolves the folder lazily, defaulting to a Noticus folder at the external storage root, and
     * creates it one level deep if missing. Returns false only when mkdir fails, which makes
     * callers skip the whole operation; a folder set through setOutputFilesDir is created the same
     * way.
     */
    private boolean initExtFileDir() {
        if(extFileDir == null) {
            this.extFileDir = new File(Environment.getExternalStorageDirectory(), "Noticus");
        }
        if(!this.extFileDir.exists()) {
            return this.extFileDir.mkdir();
        }
        return true;
    }

    public void stopSpinning() {
        if(spinner != null) {
            spinner.dismiss();
            spinner = null;
        }
    }

    /**
     * Builds a non-cancelable ProgressDialog titled with pleaseWait; callers start it before
     * launching their worker thread.
     */
    public void startSpinning() {
        if(spinner == null) {
            spinner = new ProgressDialog(activity);
            spinner.setCancelable(false);
            spinner.setTitle(activity.getResources().getString(R.string.pleaseWait));
            spinner.show();
        }
    }

    /**
     * Skips the permission request, so write access to the backup folder must already be granted.
     * archFilename is the file name inside the backup folder and now supplies the D: timestamp.
     */
    public void createBackupWithoutPermissionPrompt(final String archFilename, final Date now)
    {
        startSpinning();
        Thread t = new Thread()
        {
            public void run(){
                // Set only after the archive has been written and closed; any exception leaves it
                // false and sends control to the failure branch below.
                boolean backupCreated = false;
                File zipFilePath = null;
                try {
                    if(initExtFileDir()) {
                        zipFilePath = new File(extFileDir, archFilename);
                        // createNewFile does nothing if the name already exists; the output stream
                        // opened next truncates it either way.
                        zipFilePath.createNewFile();

                        // Daten sichern:
                        FileOutputStream fos = new FileOutputStream(zipFilePath);
                        ZipOutputStream zos = new ZipOutputStream(fos);

                        int bytesRead;
                        byte[] buffer = new byte[2048];

                        // Only regular files directly in fileDir whose names end in .ntc are
                        // stored, under their bare names, so a restore puts them back flat in
                        // fileDir.
                        File[] fileList = fileDir.listFiles();
                        for(int i=0; i<fileList.length; i++) {
                            if (!fileList[i].isDirectory()) {
                                File file = fileList[i];
                                if(file.getName().endsWith(".ntc")) {
                                    FileInputStream in = new FileInputStream(file);
                                    zos.putNextEntry(new ZipEntry(file.getName()));
                                    // Copies in 2048-byte chunks until read returns 0 or -1.
                                    while ((bytesRead = in.read(buffer)) > 0) {
                                        zos.write(buffer, 0, bytesRead);
                                    }
                                    zos.closeEntry();
                                    in.close();
                                }
                            }
                        }

                        // Backup Infos:
                        String metaInfo = "NOTICUS BACKUP"+"\n"+
                                          "V:"+Integer.toString(BACKUP_LEVEL)+"\n"+
                                          "D:"+Long.toString(now.getTime())+"\n";

                        // The metadata is stored last as thisbackup.ntc; with now at 1500000000000
                        // ms its text is the header line, V:2 and D:1500000000000. restoreFromFile
                        // finds it by this exact name, and restoreDataFromZipFile never writes it
                        // out.
                        byte[] bytes = metaInfo.getBytes(StandardCharsets.UTF_8);
                        ZipEntry zipEntry = new ZipEntry("thisbackup.ntc");
                        zipEntry.setSize(bytes.length);
                        zos.putNextEntry(zipEntry);
                        zos.write(bytes);
                        zos.closeEntry();

                        zos.flush();
                        zos.close();
                        fos.flush();
                        fos.close();

                        backupCreated = true;
                    }
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Keeps the wait dialog up one more second before the result is posted, on
                    // both the success and the failure path.
                    sleep(1000);
                } catch (Exception e) {
                }

                if(backupCreated) {
                    final File finalZipFilePath = zipFilePath;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            stopSpinning();
                            if (listener != null) listener.onSuccess(finalZipFilePath);
                        }
                    });
                }  else {
                    // The failure branch deletes any partial archive; when initExtFileDir failed,
                    // zipFilePath is still null, and the delete's exception is absorbed by the
                    // empty catch before onFailure(0) is sent.
                    final File finalZipFilePath = zipFilePath;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            stopSpinning();
                            try {
                                finalZipFilePath.delete();
                            } catch (Exception e) {}
                            if (listener != null) listener.onFailure(0);
                        }
                    });
                }
            }
        };
        t.start();


    }

    /**
     * Starts the backup only once WRITE_EXTERNAL_STORAGE is granted; on denial, noPermissions is
     * reported and nothing is written.
     */
    public void createBackup(final String archFilename, final Date now) {

        permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, new LSPermissionListener() {
            @Override
            public void onGrant() {
                createBackupWithoutPermissionPrompt(archFilename, now);
            }

            @Override
            public void onDeny() {
                if(listener != null) { listener.noPermissions(); }
            }
        }, null);
    }



    /**
     * Runs on a worker thread, with the ZipFile already opened and validated by restoreFromFile.
     * Reminders are cancelled first, then the regular files in fileDir are deleted, then entries
     * are unpacked; reload and scheduleAll run even after an exception, so reminders follow
     * whatever ended up on disk. Returns false on any exception, and fileDir may then hold only
     * part of the backup.
     */
    private boolean restoreDataFromZipFile(ZipFile zipFile)
    {
        boolean success = true;
        final ReminderManager reminderManager = NtcGlobal.getInstance().getReminderManager();
        reminderManager.cancelAll();

        try {
            // Lösche alle Dateien, die aktuell in diesem Verzeichnis liegen, OHNE Beachtung eventueller Unterverzeichnisse!
            File[] files = fileDir.listFiles();
            // Subdirectories are left untouched; data files that are not in the backup are gone
            // after the restore.
            if(files.length > 0) {
                for(int i=files.length-1; i>=0; i--) {
                    if (!files[i].isDirectory()) {
                        files[i].delete();
                    }
                }
            }

            // Kopiere alle Dateien in das Verzeichnis
            // Bereits vorhandene Dateien, die im Zip enthalten sind, werden ÜBERgeschrieben (keine doppelten Files möglich)
            Enumeration e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry)e.nextElement();

                // Directory entries and the metadata entry are never written to fileDir.
                if(!ze.isDirectory() && !ze.getName().equals("thisbackup.ntc")) {
                    // The buffer is sized from the entry's recorded uncompressed size, and the
                    // loop below fills it in pieces, stopping early if the stream ends. An unknown
                    // size of -1 throws during allocation and fails the whole restore through the
                    // catch.
                    long zipsize  = ze.getSize();
                    InputStream entryInputStream = zipFile.getInputStream(ze);
                    byte[] zipbuffer = new byte[(int)zipsize];
                    // Eintrag vollständig einlesen, read() liefert evtl. nur Teilstücke
                    int offset = 0;
                    while (offset < zipbuffer.length) {
                        int read = entryInputStream.read(zipbuffer, offset, zipbuffer.length - offset);
                        if (read <= 0) {
                            break;
                        }
                        offset += read;
                    }
                    File file = new File(fileDir, ze.getName());
                    // Nur Einträge innerhalb des Datenverzeichnisses zulassen
                    if (!file.getCanonicalPath().startsWith(fileDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    file.createNewFile();
                    // Opened without append, so a file of the same name is replaced completely.
                    FileOutputStream fos = new FileOutputStream(file, false);
                    fos.write(zipbuffer);
                    fos.flush();
                    fos.close();
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            success = false;
        }

        // ALC neu aufbauen
        reminderManager.reload();

        // Erinnerungen erneut aktivieren, dazu alle, sicherheitshalber
        reminderManager.scheduleAll();

        return success;
    }

    /**
     * Uses the default title and confirmation text from the string resources.
     */
    public void restoreFromFile(final File zipFile) {
        restoreFromFile(
            zipFile,
            activity.getResources().getString(R.string.restoreBackupTitle),
            activity.getResources().getString(R.string.restoreConfirmation)

        );
    }

    /**
     * Reads the metadata first and asks the user to confirm before anything is overwritten. Every
     * "$" in text is replaced by the backup date.
     */
    public void restoreFromFile(final File zipFile, final String title, final String text)
    {
        startSpinning();
        // This worker only validates: it scans for the metadata entry, rejects bad or newer
        // archives, then hands the still-open ZipFile to a confirmation dialog on the UI thread.
        // Nothing in fileDir changes until the user says yes.
        Thread t = new Thread()
        {
            public void run(){
                try {
                    // Keeps the wait dialog visible for a second before the archive is opened.
                    sleep(1000);
                } catch (Exception e) {
                }

                try {
                    // ZIP file einlesen
                    ZipFile zif = new ZipFile(zipFile);

                    Enumeration e = zif.entries();
                    // These defaults fail validation unless the metadata overrides them: no header
                    // or a date of 0 means corrupt, while level 0 passes. An archive without
                    // thisbackup.ntc therefore counts as corrupt.
                    boolean hasMetafile = false;
                    long date = 0;
                    int level = 0;
                    while (e.hasMoreElements()) {
                        ZipEntry ze = (ZipEntry) e.nextElement();

                        if (!ze.isDirectory() && ze.getName().equals("thisbackup.ntc")) {
                            long zipsize = ze.getSize();
                            InputStream entryInputStream = zif.getInputStream(ze);
                            byte[] zipbuffer = new byte[(int) zipsize];

                            entryInputStream.read(zipbuffer, 0, (int) zipsize);
                            String metaContents = new String(zipbuffer, "UTF-8");

                            // Metadaten zeilenweise auswerten
                            String[] metaLines = metaContents.split("\\r?\\n");
                            // Lines match by prefix in any order; D:1500000000000 sets date to
                            // 1500000000000 ms. A non-numeric V: or D: value throws
                            // NumberFormatException and ends in onFailure(0).
                            for(int i=0; i<metaLines.length; i++) {
                                if(metaLines[i].startsWith("NOTICUS BACKUP")) {
                                    hasMetafile = true;
                                }
                                if(metaLines[i].startsWith("V:"))
                                {
                                    level = Integer.parseInt(metaLines[i].replace("V:","").trim());
                                }
                                if(metaLines[i].startsWith("D:"))
                                {
                                    date = Long.parseLong(metaLines[i].replace("D:","").trim());
                                }
                            }
                        }
                    }

                    if(!hasMetafile || date == 0)
                    {
                        zif.close();
                        stopSpinning();
                        if (listener != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    stopSpinning();
                                    listener.onFailure(BACKUP_ERROR_CORRUPT);
                                }
                            });
                        }
                        return;
                    }
                    // A backup in a newer format is refused with code 2 before any confirmation;
                    // equal or lower levels go on.
                    if(level > BACKUP_LEVEL)
                    {
                        zif.close();
                        stopSpinning();
                        if (listener != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    stopSpinning();
                                    listener.onFailure(BACKUP_ERROR_OUTDATED);
                                }
                            });
                        }
                        return;
                    }

                    // Backup-Datum bestimmen
                    final String datestr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);

                    // The millisecond timestamp is formatted as date and time in the default
                    // locale's MEDIUM style.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            stopSpinning();

                            // setCancelable(false) forces a choice, and whichever button is
                            // pressed closes zif.
                            new AlertDialog.Builder(activity)
                                    .setTitle(title)
                                    .setMessage(text.replace("$", datestr))
                                    .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            // The ZipFile stays open until the user answers. It
                                            // is used by the restore thread and closed after it.
                                            startSpinning();

                                            // restoreDataFromZipFile rewrites fileDir here; on
                                            // success the listener receives the picked archive,
                                            // not a data path.
                                            Thread t = new Thread() {
                                                public void run() {
                                                    // Daten aus dem Backup zurückspielen
                                                    final boolean restored = restoreDataFromZipFile(zif);
                                                    try { zif.close(); } catch (Exception e) {}

                                                    try {
                                                        sleep(1000);
                                                    } catch (Exception e) {
                                                    }

                                                    // restoreDataFromZipFile returns only a boolean, so
                                                    // every failure is reported as code 0.
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            if (restored) {
                                                                stopSpinning();
                                                                if (listener != null) listener.onSuccess(zipFile);
                                                            } else {
                                                                stopSpinning();
                                                                if (listener != null) listener.onFailure(0);
                                                            }
                                                        }
                                                    });
                                                }
                                            };
                                            t.start();

                                        }
                                    })
                                    .setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        // Declining closes the archive and reports onCancel;
                                        // fileDir and the reminders are untouched.
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            try { zif.close(); } catch (Exception e) {}
                                            if (listener != null) {
                                                listener.onCancel();
                                            }
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    });
                }
                catch(Exception e)
                {
                    // Errors while opening or scanning the archive, such as a picked file that is
                    // not a zip, end here with code 0.
                    e.printStackTrace();
                    stopSpinning();

                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                stopSpinning();
                                listener.onFailure(0);
                            }
                        });
                    }
                }
            }
        };
        t.start();
    }


    /**
     * Shows a file picker rooted at the backup folder and filtered to the bkp extension, and
     * passes the picked file to restoreFromFile with the default texts. Denial and cancel do
     * nothing and call no listener method.
     */
    public void promptRestore()
    {
        permissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, new LSPermissionListener() {
            @Override
            public void onGrant() {
                if(initExtFileDir()) {
                    LSFilePicker picker = new LSFilePicker(activity);
                    picker.setTitle(activity.getResources().getString(R.string.selectBackupFile));
                    picker.setListener(new LSFilePickerListener() {
                        public void onPick(File file) {
                            restoreFromFile(file);
                        }

                        public void onCancel() {

                        }
                    });
                    picker.show(extFileDir, new String[]{"bkp"});
                }
            }

            @Override
            public void onDeny() {

            }
        }, null);

    }


    public NtcBackupManagerListener getListener() {
        return listener;
    }

    public void setListener(NtcBackupManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards the activity's permission results to the helper that made the requests in
     * createBackup and promptRestore.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(this.permissions != null) {
            this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Legt das Verzeichnis fest, in dem Backup-Dateien abgelegt und gesucht werden:
    public void setOutputFilesDir(File path) {
        // The path is used as given; initExtFileDir creates it on next use if absent, and a null
        // path brings back the default folder.
        this.extFileDir = path;
    }
}
