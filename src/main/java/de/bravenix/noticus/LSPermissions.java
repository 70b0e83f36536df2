/*
 * Requests a single Android runtime permission and reports the answer to a listener. request
 * stores the listener in a map keyed by permission name and then either grants at once or starts
 * the system request. onRequestPermissionsResult, when given the system's answer, looks up the
 * listener by the first permission name, calls it and removes it. Both methods do their work on
 * the UI thread via runOnUiThread.
 */
package de.bravenix.noticus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;

public class LSPermissions {

    Activity context = null;

    /**
     * Raw map from permission name to its pending LSPermissionListener; a second request for the
     * same permission replaces the earlier listener.
     */
    HashMap permissionListeners = null;
    LSPermissions(Activity context){
        permissionListeners = new HashMap();

        this.context = context;
    }

    // always yields 0 for a non-null permission name
    public int getPermissionID(String permission){
        // The result serves as the request code, so all requests share code 0 and results are
        // matched by permission name instead.
        return permission.indexOf(permission);
    }



    public void request(final String permission, final LSPermissionListener listener, final String explaination){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before Android 6.0 permissions are granted at install time, so onGrant is called
                // at once and nothing is stored.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    if (listener != null) listener.onGrant();
                    return;
                }

                // On newer versions a null listener skips the request entirely.
                if (listener == null) return;

                permissionListeners.put(permission, listener);

                if (ContextCompat.checkSelfPermission(LSPermissions.this.context, permission)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(LSPermissions.this.context,
                            permission)) {

                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        if (explaination != null) {
                            // The permission is requested only when OK is pressed; dismissing the
                            // dialog another way leaves the listener stored with no request made.
                            AlertDialog.Builder b = new AlertDialog.Builder(context);
                            b.setMessage(explaination)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(LSPermissions.this.context,
                                                    new String[]{permission},
                                                    LSPermissions.this.getPermissionID(permission));
                                        }
                                    });

                            AlertDialog d = b.create();
                            d.show();
                        } else {
                            ActivityCompat.requestPermissions(LSPermissions.this.context,
                                    new String[]{permission},
                                    LSPermissions.this.getPermissionID(permission));
                        }

                    } else {

                        // No explanation needed, we can request the permission.

                        ActivityCompat.requestPermissions(LSPermissions.this.context,
                                new String[]{permission},
                                LSPermissions.this.getPermissionID(permission));
                    }
                } else {
                    // Already granted: onGrant runs immediately and the stored entry is dropped.
                    listener.onGrant();
                    permissionListeners.remove(permission);
                }

            }
        });
    }


    /**
     * requestCode is not consulted; only permissions[0] is looked up, so only the first permission
     * of a multi-permission result is answered.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty arrays mean the request was interrupted, and no listener is called then.
                if (permissions.length > 0) {
                    LSPermissionListener listener = (LSPermissionListener) permissionListeners.get(permissions[0]);

                    if (listener != null) {
                        // An empty grantResults or any non-granted value counts as denial; either
                        // way the entry is removed, so the listener fires once.
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            listener.onGrant();
                            permissionListeners.remove(permissions[0]);
                        }else{
                            listener.onDeny();
                            permissionListeners.remove(permissions[0]);
                        }
                    }
                }
            }
        });
    }


}
