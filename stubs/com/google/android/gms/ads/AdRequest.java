/* Stand-in for the Google Mobile Ads SDK's AdRequest: built and passed to AdView.loadAd; there is
 * no ad service here, so the test devices and extras are accepted and not kept. */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
