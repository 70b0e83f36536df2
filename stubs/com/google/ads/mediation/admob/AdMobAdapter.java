/* Stand-in for the Google Mobile Ads AdMob adapter: only the class itself, which the app uses as
 * the key for a network extras bundle. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
