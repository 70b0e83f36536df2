/*
 * Exports the app's data as a backup file and hands it to a fixed activity in another package. On
 * creation it points the file manager singleton at the app's files directory and builds a backup
 * manager that writes into a "shared" folder under the cache directory. It then starts the backup
 * at once, without a permission prompt. The listener drives the rest. On success the file is
 * wrapped in a FileProvider content URI and sent by explicit intent. On failure, or if that
 * hand-off throws, an error dialog appears, and closing it in either way finishes the activity.
 */
package de.bravenix.noticus;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.Date;

public class MigrateActivity extends AppCompatActivity {

    private NtcBackupManager bkpManager = null;
    /**
     * Lets the anonymous listener and dialog classes below reach the activity, since inside them
     * "this" is the anonymous object.
     */
    private MigrateActivity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migrate);
        NtcFileManager.getInstance().setFileDir(this.getFilesDir());

        bkpManager = new NtcBackupManager(this, this.getFilesDir());

        File targetDir = new File(getCacheDir(),"shared");

        bkpManager.setOutputFilesDir(targetDir);
        // The listener must be set before the backup starts at the end of onCreate, because
        // results arrive only through these callbacks.
        bkpManager.setListener(new NtcBackupManagerListener() {
            @Override
            public void onSuccess(File file) {
                try {
                    Intent shareIntent = new Intent();
                    // An explicit component in another package; if no such activity is installed,
                    // startActivity throws and the catch below shows the error dialog.
                    shareIntent.setComponent(new ComponentName("com.bravenix.noticus_pro", "de.bravenix.noticus.MigrateActivity"));
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // paths configured for this authority, so the cache "shared" folder must be
                    // covered by it.
                    Uri uri = FileProvider.getUriForFile(
                            thisActivity,
                            "com.bravenix.noticus.migrate",
                            file);
                    shareIntent.setData(uri);
                    shareIntent.putExtra("transferVersion",1);
                    // Grants the receiving activity temporary read and write access to this
                    // content URI; without the flags it could not open the file.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    thisActivity.startActivity(shareIntent);
                } catch (Exception e) {
                    // Any exception from building the URI or launching the target lands here; both
                    // OK and cancel finish the activity.
                    AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity)
                            .setTitle(getResources().getString(R.string.error))
                            .setMessage(getResources().getString(R.string.migratePermissionError))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }})
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                    alert.show();

                }

            }

            @Override
            public void onFailure(int errorCode) {
                AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity)
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(getResources().getString(R.string.errorFileIO))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                alert.show();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void noPermissions() {

            }
        });

        // Starts the backup named "migrate.dat", stamped with the current time; the outcome comes
        // back through the listener above.
        bkpManager.createBackupWithoutPermissionPrompt("migrate.dat", new Date());


    }

    private void triggerRebirth() {
        Intent mStartActivity = new Intent(thisActivity, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, so the user
        // lands back on it.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
    }

}
