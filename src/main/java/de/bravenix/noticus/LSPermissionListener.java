/*
 * Outcome callbacks for an LSPermissions request: granted or denied.
 */
package de.bravenix.noticus;

public interface LSPermissionListener {
    void onGrant();
    void onDeny();
}
