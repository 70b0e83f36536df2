/* Stand-in for the Google consent SDK's ConsentForm: a plain AlertDialog asking whether the app
 * may show personalized ads or (if withNonPersonalizedAdsOption was asked for) non-personalized
 * ads. A choice is kept through ConsentInformation and reported to the listener; leaving the
 * dialog without a choice reports UNKNOWN. There is no ad-free choice, so that is always FALSE. */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean nonPersonalizedOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** Nothing to fetch here, so the form is ready at once. */
    public void load() {
        if (listener != null) {
            listener.onConsentFormLoaded();
        }
    }

    /**
     * Shows even when load was not called; the SDK's form reports onConsentFormError instead when
     * it is not loaded.
     */
    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Ads in this app")
                .setMessage("This app is paid for by ads. Please choose which ads it may show."
                        + " Privacy policy: " + privacyUrl)
                .setPositiveButton("Personalized ads", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        choose(ConsentStatus.PERSONALIZED);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        closed(ConsentStatus.UNKNOWN);
                    }
                });
        if (nonPersonalizedOption) {
            dialog.setNegativeButton("Non-personalized ads", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    choose(ConsentStatus.NON_PERSONALIZED);
                }
            });
        }
        dialog.show();
        if (listener != null) {
            listener.onConsentFormOpened();
        }
    }

    private void choose(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        closed(status);
    }

    private void closed(ConsentStatus status) {
        if (listener != null) {
            listener.onConsentFormClosed(status, Boolean.FALSE);
        }
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The personalized choice is always offered; this Builder has no
         * withPersonalizedAdsOption.
         */
        public Builder withNonPersonalizedAdsOption() {
            this.nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
