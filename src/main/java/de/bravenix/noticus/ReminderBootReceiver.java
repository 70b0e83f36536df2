/*
 * Reschedules every reminder after a boot, quick boot or time zone change. It may run when no
 * activity has started the app, so it calls initApplication first to give the singletons a files
 * directory and a context.
 */
package de.bravenix.noticus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderBootReceiver extends BroadcastReceiver {
    Context alarmContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null ) return;
        String action = intent.getAction();
        if(action == null) return;

        // Actions are compared case-insensitively; any other intent, or a null context, is
        // ignored.
        if (context != null
                && (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") ||
                    action.equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON") ||
                    action.equalsIgnoreCase("com.htc.intent.action.QUICKBOOT_POWERON") ||
                    action.equalsIgnoreCase("android.intent.action.TIMEZONE_CHANGED")
            )) {
            alarmContext = context;
            rescheduleAll();
        }
    }

    private void rescheduleAll() {
        NtcGlobal.initApplication(alarmContext);

        NtcGlobal.getInstance().getReminderManager().scheduleAll();
    }
}
