/*
 * Runs the Google consent SDK flow for one publisher ID. ensureConsent fetches the stored consent
 * status: outside the EEA it grants personalized ads at once, and inside it reports a stored
 * choice or opens the consent form through requestConsent. Outcomes go only to the caller's
 * LSDSGVOListener, as onGrant with whether ads may be personalized, onUserWantsAdFree, onDeny or
 * onError. The form is kept in a field so its loaded callback can show it.
 */
package de.bravenix.noticus;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class LSDSGVO {
    String publisherId = null;
    Context context = null;
    ConsentForm form = null;
    String privacyPolicyURL;

    public LSDSGVO(Context context, String publisherId, String privacyPolicyURL) {
        this.publisherId = publisherId;
        this.context = context;
        this.privacyPolicyURL = privacyPolicyURL;
    }

    /**
     * Needs publisherId, context and the privacy URL to be non-null. Otherwise onError is called
     * at once and nothing is requested.
     */
    public void ensureConsent(final LSDSGVOListener listener) {
        if (this.publisherId != null
            && this.context != null
                && privacyPolicyURL != null)
        {
            final ConsentInformation consentInformation = ConsentInformation.getInstance(this.context);
            String[] publisherIds = {publisherId};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.
                    boolean inEEA = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
                    // A location reported as unknown is handled like the EEA, so consent is asked
                    // for.
                    if (inEEA) {
                        if (consentStatus == ConsentStatus.PERSONALIZED
                                || consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            listener.onGrant(consentStatus == ConsentStatus.PERSONALIZED);
                        } else {
                            // Consent status UNKNOWN
                            requestConsent(listener, context);
                        }
                    } else {
                        // Outside the EEA, consent is granted with personalized ads without
                        // showing any form.
                        listener.onGrant(true);
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                    listener.onError();
                }
            });
        } else
        {
            listener.onError();
        }
    }

    /**
     * Uses the context passed in rather than the stored one. ensureConsent passes its stored
     * context. A malformed privacy URL is reported through onError before any form is built.
     */
    public void requestConsent(final LSDSGVOListener listener, Context context) {
        if (this.publisherId != null
                && context != null
                && this.privacyPolicyURL != null)
        {
            URL privacyUrl = null;
            try {
                privacyUrl = new URL(this.privacyPolicyURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (privacyUrl == null)
            {
                listener.onError();
                return;
            }
            // The form offers the non-personalized ads option, and its listener maps each outcome
            // onto LSDSGVOListener.
            this.form = new ConsentForm.Builder(context, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // Consent form loaded successfully.
                            try {
                                // show is called only after the asynchronous load succeeds. If it
                                // throws, onError is reported.
                                form.show();
                            } catch (Exception e) {
                                listener.onError();
                            }
                        }

                        @Override
                        public void onConsentFormOpened() {
                            // Consent form was displayed.
                        }

                        @Override
                        public void onConsentFormClosed(
                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // The ad-free preference is checked before the consent status. An
                            // UNKNOWN status after the form closes counts as a denial.
                            if (userPrefersAdFree) {
                                listener.onUserWantsAdFree();
                            } else {
                                if (consentStatus == ConsentStatus.PERSONALIZED
                                        || consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                    listener.onGrant(consentStatus == ConsentStatus.PERSONALIZED);
                                } else {
                                    // Consent status UNKNOWN
                                    listener.onDeny();
                                }
                            }
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                            // Consent form error.
                            listener.onError();
                        }
                    })
                    .withNonPersonalizedAdsOption()
                    .build();
            // Loading is asynchronous, so this returns at once and the listener callbacks run
            // later.
            this.form.load();
        } else
        {
            listener.onError();
        }
    }
}
