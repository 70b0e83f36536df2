/*
 * Shared helpers: a singleton that holds one active toast, a lazily created ReminderManager and
 * the application context, plus static helpers for note colors, text shortening, dp conversion and
 * opening the pro edition in the store. initApplication wires the file manager and this singleton
 * together. getReminderManager builds its manager with whatever context is stored at the moment of
 * its first call.
 */
package de.bravenix.noticus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

/**
 * General class with some useful static functions.
 *
 */
public class NtcGlobal {
    public final static boolean isPro = false;

    /**
     * Parallel to colors: the name at index i selects the color at index i, so both arrays must
     * keep the same order, and colorStr must be at least as long.
     */
    private static String[] colorStr = new String[]{"blue", "green", "cyan", "red", "pink", "yellow", "gray", "orange", "brown", "white"};
    private static boolean isInitialized = false;
    private static int[] colors = new int[]{
            Color.parseColor("#ccccff"),
            Color.parseColor("#ccffcc"),
            Color.parseColor("#ccffff"),
            Color.parseColor("#ffcccc"),
            Color.parseColor("#ffccff"),
            Color.parseColor("#ffffcc"),
            Color.parseColor("#dddddd"),
            Color.parseColor("#ffeecc"),
            Color.parseColor("#ffccaa"),
            Color.parseColor("#ffffff"),
    };
    /**
     * Only the most recent toast is kept, so the next toast call can cancel it.
     */
    private Toast toast = null;
    private ReminderManager reminderManager = null;
    private Context appContext = null;

    private static final class InstanceHolder {
        static final NtcGlobal INSTANCE = new NtcGlobal();
    }

    private NtcGlobal() {
    }


    /**
     * Matching is exact and case-sensitive; null or an unknown name such as Blue falls back to the
     * last entry, the one named white.
     */
    public static int colorByString(String identifier) {
        if(identifier == null) {
            return colors[colors.length-1];
        }
        for(int i=0; i<colors.length; i++) {
            if(identifier.equals(colorStr[i])) {
                return colors[i];
            }
        }
        return colors[colors.length-1];
    }

    public void cancelToast() {
        if(toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * The previous toast is cancelled first, so a new message replaces it instead of waiting
     * behind it.
     */
    public void toast(Context ctx, String text) {
        cancelToast();

        toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Created once, with the reminders key and the stored app context; a later setAppContext does
     * not reach an existing manager.
     */
    public ReminderManager getReminderManager() {
        if(reminderManager == null) {
            reminderManager = new ReminderManager("dat_reminders", this.appContext);
        }
        return this.reminderManager;
    }

    public static NtcGlobal getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Cleans the text, then, if it is longer than limitNum, cuts it to limitNum-2 chars, backs up
     * to the last space and appends an ellipsis. With limitNum 10, hello big world becomes hello
     * bi, then hello plus the ellipsis. Text with no space after the first char is cut mid-word,
     * and limitNum under 2 throws for any longer text.
     */
    public static String limit(String txt, int limitNum) {
        txt = clean(txt);
        if (txt.length() > limitNum) {
            txt = txt.substring(0, limitNum-2);
            int i = txt.lastIndexOf(" ");
            if(i > 0) {
                txt = txt.substring(0, i);
            }
            txt = txt + Character.toString ((char) 0x2026);
        }
        return txt;
    }

    public static String clean(String text)
    {
        if(text == null) { return ""; }
        // Null becomes the empty string. Tabs and line breaks become spaces, and the double-space
        // replacement runs only once, so three or four spaces still leave two.
        return text.replaceAll("\\t", " ").replaceAll("\\n", " ").replaceAll("\\r", " ").replaceAll("  ", " ").trim();
    }


    public Snackbar snack(View view, CharSequence message, int duration) {
        return Snackbar.make(view, message, duration);
    }

    public static void presentProVersion(Context ctx) {
        // Noticus PRO auf Google Play anbieten:
        try {
            // Tries the store app's link first; if no activity handles it, the web page; if that
            // also fails, shows a dialog in which the # in errorPresentProVersion is replaced by
            // the web address.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravenix.noticus_pro")));
        } catch(ActivityNotFoundException e ) {
            // Versuch es mit normalem Link:
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.bravenix.noticus_pro")));
            }
            catch(Exception e2) {
                String html = ctx.getResources().getString(R.string.errorPresentProVersion);
                html = html.replace("#", "https://play.google.com/store/apps/details?id=com.bravenix.noticus_pro");

                new AlertDialog.Builder(ctx)
                        .setMessage(html)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Multiplies by density, so it converts dp to px, rounding up.
     */
    public static int dpToPx(int dp, Context ctx) {
        // 10 dp at density 1.5 gives 15; 3 dp at 1.5 gives ceil(4.5) = 5.
        return (int) Math.ceil(dp * ctx.getResources().getDisplayMetrics().density);
    }


    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Points the file manager at the app's private files directory, installs a new root object
     * keyed ntc_root and stores the context; each call, including those from ReminderBootReceiver,
     * replaces the root object.
     */
    public static void initApplication(Context ctx) {
        NtcFileManager.getInstance().setFileDir(ctx.getFilesDir());

        RootDataObject root = new RootDataObject("ntc_root");
        NtcFileManager.getInstance().setCurrentRootDataObject(root);

        NtcGlobal.getInstance().setAppContext(ctx);
    }

}
