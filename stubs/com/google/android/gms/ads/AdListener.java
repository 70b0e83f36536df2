/* Stand-in for the Google Mobile Ads SDK's AdListener: banner events, all empty here so a
 * subclass overrides only what it needs. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
