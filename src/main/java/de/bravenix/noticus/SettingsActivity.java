/*
 * Shows the app's general settings screen and connects its entries to actions. onCreate puts
 * GeneralPreferenceFragment in as the whole content. That fragment loads the preference XML and
 * keeps the summaries of several entries in step with their stored values through one shared
 * static listener. It also attaches click handlers that create or restore backups, delete all
 * reminders and open the system channel settings. All backup work goes through one
 * NtcBackupManager that the activity creates on first use; each button installs its own result
 * listener before starting, and the activity passes permission results on to that manager.
 */
package de.bravenix.noticus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Shared by every bound preference, it turns the new value into a summary line. It returns
     * true on every path, so the new value is always accepted and stored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();

            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the stored string matches none of the entry
                // values, for example "" when nothing was stored yet. The summary is then cleared
                // instead of indexing the entries array out of range.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof RingtonePreference) {

                // An empty ringtone URI string means no sound was chosen, so the summary shows the
                // silent text instead of a title.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {

                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                    // RingtoneManager.getRingtone can return null when the URI cannot be loaded;
                    // the summary is then blank rather than a title.
                    if (null == ringtone) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else {
                // Any other preference type shows its raw string value as the summary.
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    /**
     * Registers the shared listener, then calls it once by hand with the currently stored string,
     * or "" when nothing is stored. The listener itself only fires on later changes, so without
     * this call the summary would stay empty until the user changed the value.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {

        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    /**
     * Created lazily by getBkpManager and kept as long as the activity lives, so permission
     * results can reach the same manager that asked for them.
     */
    private NtcBackupManager bkpManager = null;

    private SettingsActivity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupActionBar();

        // Replaces the default content view with the settings fragment, which holds every
        // preference and all the wiring.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
    }

    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // Shows the up arrow; the fragment's onOptionsItemSelected handles the resulting home
            // item by finishing the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {

        // Only these two fragment class names are allowed to be created for this activity by name;
        // any other name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName) || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    public NtcBackupManager getBkpManager() {

        if (bkpManager == null) {
            // The manager is built once, on the file directory from NtcFileManager, and reused by
            // both the backup and the restore button.
            bkpManager = new NtcBackupManager(this, NtcFileManager.getInstance().getFileDir());
        }

        return bkpManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results that arrive before any backup action created the manager are dropped, because no
        // manager exists to handle them.
        if (bkpManager != null) {
            bkpManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * All wiring happens in onCreate. Each key looked up below must exist in R.xml.pref_general,
     * since the result of findPreference is used without a null check.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_general);
            // Needed so the home item reaches onOptionsItemSelected below.
            setHasOptionsMenu(true);

            getActivity().setTitle(R.string.action_settings);

            // These summary bindings run before the Android 8 branch further down, which may
            // remove the two notification entries again; binding only sets summaries, so removing
            // them later does no harm.
            bindPreferenceSummaryToValue(findPreference("trashpurge"));
            bindPreferenceSummaryToValue(findPreference("preferredviewcolumns"));

            // ====> beginn <==== methode(n) für apis < 26 (ab 26 -> nonotification channel...)
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_lamp"));
            // ====> end <====

            (findPreference("createbackupbutton")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Asks for confirmation first; the backup starts only from the positive
                    // button.
                    new AlertDialog.Builder(GeneralPreferenceFragment.this.getActivity()).setTitle(GeneralPreferenceFragment.this.getResources().getString(R.string.createBackupTitle)).setMessage(GeneralPreferenceFragment.this.getResources().getString(R.string.createBackupText)).setPositiveButton(GeneralPreferenceFragment.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            // The manager is shared with the restore button, so its listener is
                            // replaced on every confirmed backup to route results to this flow's
                            // snackbars.
                            NtcBackupManager bkpManager = ((SettingsActivity) GeneralPreferenceFragment.this.getActivity()).getBkpManager();
                            bkpManager.setListener(new NtcBackupManagerListener() {

                                @Override
                                public void onSuccess(File backupFile) {

                                    NtcGlobal.getInstance().snack(GeneralPreferenceFragment.this.getView(), GeneralPreferenceFragment.this.getResources().getString(R.string.backupCreationSuccess), Snackbar.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailure(int error) {

                                    NtcGlobal.getInstance().snack(GeneralPreferenceFragment.this.getView(), GeneralPreferenceFragment.this.getResources().getString(R.string.backupCreationFailed), Snackbar.LENGTH_LONG).show();
                                }

                                // A cancelled backup shows no message.
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void noPermissions() {

                                    NtcGlobal.getInstance().snack(GeneralPreferenceFragment.this.getView(), GeneralPreferenceFragment.this.getResources().getString(R.string.permissionDenied), Snackbar.LENGTH_LONG).show();
                                }

                            });

                            // Locale.US keeps the formatted digits independent of the device
                            // language. Together with the pattern this gives names of the form
                            // noticus_yyyy_MM_dd_HH_mm_ss.bkp, separated only by underscores.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                            Date today = new Date();

                            // The same Date object goes into both the file name and the call, so
                            // the two agree on the moment of the backup.
                            bkpManager.createBackup("noticus_" + sdf.format(today) + ".bkp", today);
                        }

                    }).setNegativeButton(GeneralPreferenceFragment.this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        // Cancelling by back press or an outside touch only closes the dialog,
                        // without starting a backup.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }

                    }).create().show();

                    return true;
                }
            });

            (findPreference("restorebackupbutton")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Taken from the activity, which owns the one manager that is also used by the
                    // backup button.
                    NtcBackupManager bkpManager = ((SettingsActivity) GeneralPreferenceFragment.this.getActivity()).getBkpManager();
                    bkpManager.setListener(new NtcBackupManagerListener() {

                        // Starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so if MainActivity
                        // already runs in the task, every activity above it is finished and it
                        // comes to the front.
                        private void triggerRebirth(Context context) {
                            Intent mIntent = new Intent(context, MainActivity.class);

                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(mIntent);
                        }

                        @Override
                        public void onSuccess(File backupFile) {

                            // Both the OK button and cancelling the dialog call triggerRebirth, so
                            // every way of closing this dialog leads back to MainActivity.
                            new AlertDialog.Builder(GeneralPreferenceFragment.this.getActivity()).setTitle("Noticus").setMessage(GeneralPreferenceFragment.this.getResources().getString(R.string.restored)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    triggerRebirth(GeneralPreferenceFragment.this.getActivity());
                                }

                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    triggerRebirth(GeneralPreferenceFragment.this.getActivity());
                                }

                            }).create().show();
                        }

                        @Override
                        public void onFailure(int error) {

                            // Corrupt and outdated backups each get their own error text under the
                            // error title.
                            switch (error) {
                                // Any other code shows a generic restore failure.
                                case NtcBackupManager.BACKUP_ERROR_CORRUPT:
                                    new AlertDialog.Builder(GeneralPreferenceFragment.this.getActivity()).setTitle(GeneralPreferenceFragment.this.getResources().getString(R.string.errorTitle)).setMessage(GeneralPreferenceFragment.this.getResources().getString(R.string.brokenBackup)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }

                                    }).create().show();
                                    break;

                                case NtcBackupManager.BACKUP_ERROR_OUTDATED:
                                    new AlertDialog.Builder(GeneralPreferenceFragment.this.getActivity()).setTitle(GeneralPreferenceFragment.this.getResources().getString(R.string.errorTitle)).setMessage(GeneralPreferenceFragment.this.getResources().getString(R.string.incompatibleBackup)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }

                                    }).create().show();
                                    break;

                                default:
                                    new AlertDialog.Builder(GeneralPreferenceFragment.this.getActivity()).setTitle("Noticus").setMessage(GeneralPreferenceFragment.this.getResources().getString(R.string.restoreFailed)).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }

                                    }).create().show();
                                    break;
                            }
                        }

                        // A cancelled restore shows no message.
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void noPermissions() {

                            NtcGlobal.getInstance().snack(GeneralPreferenceFragment.this.getView(), GeneralPreferenceFragment.this.getResources().getString(R.string.permissionDenied), Snackbar.LENGTH_LONG).show();
                        }
                    });

                    // Must come after setListener above, so the outcome reaches this restore
                    // listener and not one left over from an earlier backup.
                    bkpManager.promptRestore();

                    return true;
                }
            });

            (findPreference("deleteAllReminders")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(GeneralPreferenceFragment.this.getActivity());
                    builder.setTitle(R.string.askDeleteAllRemindersTitle).setMessage(R.string.askDeleteAllRemindersText);

                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            // The reminder manager comes from NtcGlobal. removeAll runs first,
                            // then save, and only the result of save decides whether the success
                            // or the error snackbar appears.
                            ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
                            rm.removeAll();

                            if (rm.save()) {
                                NtcGlobal.getInstance().snack(GeneralPreferenceFragment.this.getView(), GeneralPreferenceFragment.this.getResources().getString(R.string.deleteAllRemindersSuccessful), Snackbar.LENGTH_SHORT).show();
                            } else {
                                NtcGlobal.getInstance().snack(GeneralPreferenceFragment.this.getView(), GeneralPreferenceFragment.this.getResources().getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Reminders are touched only from the positive button; the negative one just
                    // closes the dialog.
                    builder.show();

                    return true;
                }
            });

            // ====> beginn <==== nur für android 8 und größer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // From Android 8 on, the separate ringtone, lamp and vibrate entries are removed,
                // and the remaining settings entry instead opens the system page for one
                // notification channel.
                PreferenceScreen sc = this.getPreferenceScreen();

                // Entferne die obsoleten Settings...
                sc.removePreference(this.findPreference("notifications_new_message_ringtone"));
                sc.removePreference(this.findPreference("notifications_new_message_lamp"));
                sc.removePreference(this.findPreference("notifications_new_message_vibrate"));

                // und öffne systemweite Einstellungen für eigene Channels
                (findPreference("notifications_new_message_settings")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, GeneralPreferenceFragment.this.getActivity().getPackageName());
                        // This id names the channel whose system settings page opens.
                        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "ntc_default");
                        startActivity(intent);

                        return true;
                    }
                });

            } else {

                // Nix für ältere apis...
                getPreferenceScreen().removePreference(findPreference("notifications_new_message_settings"));
            }
            // ====> end <====

            Preference preferenceInactive = (Preference) findPreference("advertising");
            // Returning false rejects every change, so the stored value of this entry stays as it
            // was; any attempt to change it shows the pro-version offer instead.
            preferenceInactive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    NtcGlobal.presentProVersion(GeneralPreferenceFragment.this.getActivity());

                    return false;
                }
            });

            // A plain click on the entry also shows the offer.
            preferenceInactive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    NtcGlobal.presentProVersion(GeneralPreferenceFragment.this.getActivity());

                    return true;
                }
            });

            // Removed on every run, so the migrate entry never shows on this screen.
            getPreferenceScreen().removePreference(findPreference("migrate"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();

            // The up arrow enabled in setupActionBar arrives as android.R.id.home. Finishing the
            // activity returns to the screen below it; other items go to the default handling.
            if (id == android.R.id.home) {

                getActivity().finish();

                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }
}
