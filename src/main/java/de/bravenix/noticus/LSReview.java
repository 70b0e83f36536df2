/*
 * Decides when to show a dialog asking the user to rate the app, using counters kept in the
 * default SharedPreferences. The first trigger call records a start time, optionally pushed into
 * the future by a spread of days. Once minDays have passed since then, each trigger raises a
 * stored count and calls ask when it reaches minTriggers. The dialog's buttons open the store page
 * and disable further prompts, disable them directly, or lower the count via askLater. A stored
 * count of -1 marks the prompt as disabled.
 */
package de.bravenix.noticus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

public class LSReview {

    private Context context = null;

    private long minDays = -1;
    private long daySpread = 30;
    private int minTriggers = -1;
    private String appPackageName = null;
    private boolean asked = false;

    public LSReview(Context context, long minDays, long daySpread, int minTriggers, String appPackageName) {
        this.context = context;

        // Negative minimums are clamped to 0, so the -1 field defaults never survive construction
        // and the check in trigger always passes.
        minTriggers = minTriggers < 0 ? 0 : minTriggers;
        minDays = minDays < 0 ? 0 : minDays;

        this.minTriggers = minTriggers;
        this.minDays = minDays;
        this.appPackageName = appPackageName;
        // daySpread is stored as given; zero or negative means no spread.
        this.daySpread = daySpread;
    }

    public void trigger() {
        try {
            if (minTriggers > -1 && minDays > -1) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                int triggerCount = settings.getInt("LSReview_triggerCount", 0);

                // A count of -1, written by disable, skips everything below.
                if (triggerCount > -1) {
                    long firstLaunch = settings.getLong("LSReview_firstLaunch", 0);
                    final SharedPreferences.Editor editor = settings.edit();
                    // A value of 0 means no start time yet; this first call only records it and
                    // does not count as a trigger.
                    if (firstLaunch == 0) {
                        long spreadTime = 0;
                        if (daySpread > 0) {
                            //Calculate a pseudo random day offset based on the current time
                            long day = System.currentTimeMillis() % daySpread;
                            // Example: with daySpread 30 and the millisecond clock modulo 30 equal
                            // to 7, the start moves 7 days ahead, so the elapsed days stay
                            // negative and nothing counts for a week.
                            spreadTime = day * 24 * 60 * 60 * 1000;
                        }
                        editor.putLong("LSReview_firstLaunch", System.currentTimeMillis() + spreadTime);
                        editor.apply();
                    } else {
                        // Integer division counts whole days only, e.g. 2.9 days gives 2.
                        long days = ((System.currentTimeMillis() - firstLaunch) / (1000 * 60 * 60 * 24));
                        if (days >= minDays) {

                            triggerCount++;

                            // Past the threshold every later counted trigger calls ask again until
                            // the count is disabled or lowered; the dialog is asynchronous, so its
                            // buttons run after this save and overwrite it.
                            if (triggerCount >= minTriggers) {
                                ask();
                            }
                            editor.putInt("LSReview_triggerCount", triggerCount);
                            editor.apply();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, e.g. a value stored under one of these keys with another type, is
            // printed and ignored.
            e.printStackTrace();
        }
    }


    public void ask() {
        // asked blocks a second dialog while one is open; setCancelable(false) means only a button
        // press closes it, and each button resets the flag.
        if (asked) return;
        asked = true;

        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.voteTitle))
                .setMessage(context.getResources().getString(R.string.voteText))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {

                            try {
                                // The market URI opens the store app; if no activity handles it,
                                // the same page opens in a browser.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            // disable runs only if one of the two launches succeeded; any other
                            // failure is swallowed and prompting stays enabled.
                            disable();
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                        asked = false;
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                disable();
                dialog.dismiss();
                asked = false;
            }
        }).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                askLater();
                dialog.dismiss();
                asked = false;
            }
        }).setCancelable(false).show();
    }

    public void disable() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LSReview_triggerCount", -1);
        editor.apply();
    }

    public void askLater() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int triggerCount = settings.getInt("LSReview_triggerCount", 0);
        // Example: with minTriggers 20 and a count of 20, Later stores 10, so ten more counted
        // triggers reopen the dialog; counts below 10 become 0.
        triggerCount -= 10;
        triggerCount = triggerCount < 0 ? 0 : triggerCount;

        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LSReview_triggerCount", triggerCount);
        editor.apply();
    }
}
