/*
 * Detects through PackageManager which editions of the app are installed, and stores a hasmigrated
 * flag in the default shared preferences.
 */
package de.bravenix.noticus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class NtcMigrate {
    public static final String NOTICUSFREE = "com.bravenix.noticus";
    public static final String NOTICUSPRO = "com.bravenix.noticus_pro";

    private Context ctx = null;

    public NtcMigrate(Context context) {
        ctx = context;
    }

    /**
     * A package counts as installed when getApplicationInfo finds it; NameNotFoundException maps
     * to false.
     */
    public boolean isFreeInstalled() {
        try {
            ctx.getPackageManager().getApplicationInfo(NOTICUSFREE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isProInstalled() {
        try {
            ctx.getPackageManager().getApplicationInfo(NOTICUSPRO, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    public void request() {
    }

    public void askForMigration() {
    }


    public void requestMigrate() {
    }

    /**
     * The flag is always written as true, and apply saves it asynchronously; no method here clears
     * it.
     */
    public void flagNeverAskAgain() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasmigrated", true); // Storing boolean - true/false
        editor.apply();
    }
}
