/* Stand-in for the Google Mobile Ads SDK's AdView: an empty banner View that can never get an ad
 * here. Each loadAd reports onAdFailedToLoad with the "no fill" code (3) to the listener, posted to
 * the main thread as a network answer would be, so the app's own fallback runs. Ad unit and size
 * are accepted and not used. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    /** The request was fine, but there was no ad to show. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Needs no ad unit or size first, unlike the SDK, which throws IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }
}
