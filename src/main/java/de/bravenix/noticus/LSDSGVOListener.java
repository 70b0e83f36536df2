/*
 * Outcomes of the consent flow that LSDSGVO reports back to its caller.
 */
package de.bravenix.noticus;

public interface LSDSGVOListener {
    void onGrant(boolean personalized);
    void onUserWantsAdFree();
    void onDeny();
    void onError();
}
