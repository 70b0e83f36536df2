/*
 * Holds one AdMob banner for the whole app, so the same ad view can move between screens. Callers
 * set the context and ids. The first addToLayout call with a context creates the view, and every
 * call attaches it to the given layout. requestAd works only after that: it waits for consent
 * through LSDSGVO and then loads an ad. onPause and onResume pass lifecycle calls on to the
 * banner.
 */
package de.bravenix.noticus;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class LSSharedBannerView {

    /**
     * Defaults until the setters replace them; they are read when addToLayout first builds the
     * view and, for pubId, when the consent helper is created.
     */
    private String adId = "ca-app-pub-3940256099942544/6300978111";
    private String adUnit = "ca-app-pub-3940256099942544/6300978111";
    private String pubId = "pub-3940256099942544";
    private String privacyPolicyURL = null;

    private AdView adView = null;
    private Context context = null;

    /**
     * Set by the first addToLayout that had a context; it gates requestAd and stops the view from
     * being created again.
     */
    private boolean initalized = false;

    private LSDSGVO dsgvo = null;
    private LSDSGVOListener dsgvoListener = null;
    /**
     * Becomes true on the first granted consent and is never reset.
     */
    private boolean hadOneConsent = false;

    private AdListener adListener = null;

    private LSSharedBannerView(){
    }

    /**
     * The holder's instance is created on the first getInstance call, and JVM class initialization
     * guarantees that happens once across threads.
     */
    private static final class InstanceHolder{
        static final LSSharedBannerView INSTANCE = new LSSharedBannerView();
    }

    public static LSSharedBannerView getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public void setPrivacyPolicyURL(String privacyPolicyURL) {
        this.privacyPolicyURL = privacyPolicyURL;
    }

    public void setDSGVOListener(LSDSGVOListener dsgvoListener) {
        this.dsgvoListener = dsgvoListener;
    }

    public void setAdListener(AdListener adListener){
        this.adListener = adListener;
    }

    public boolean isHadOneConsent() {
        return hadOneConsent;
    }


    /**
     * Needed before the first addToLayout; later changes reach only a consent helper not yet
     * created.
     */
    public void setContext(Context context){
        this.context = context;
    }

    public void setUnitId(String adUnitId){
        this.adUnit = adUnitId;
    }

    public void setAdId(String adId){
        this.adId = adId;
    }

    public void setPubId(String pubId){
        this.pubId = pubId;
    }

    public void addToLayout(ViewGroup layoutView){
        if(!initalized && context != null) {
            //boot
            MobileAds.initialize(context, adId);

            // Built once with the context and ids current at that moment; later calls reuse this
            // view.
            adView = new AdView(context);
            adView.setAdUnitId(adUnit);
            adView.setAdSize(AdSize.SMART_BANNER);

        }
        //add to layout
        if(adView != null && layoutView != null) {
            // A view can have only one parent and addView throws otherwise, so the banner is
            // detached from its previous layout first.
            if(adView.getParent()!=null) {
                ViewGroup parent = (ViewGroup)adView.getParent();
                if(parent!=null){
                    parent.removeView(adView);
                }
            }

            layoutView.addView(adView);
        }

        // The flag is set only when a context existed, so a call without one leaves creation to a
        // later call.
        if(!initalized && context!=null){
            initalized = true;
        }
    }

    public void requestAd(){
        // Without a prior addToLayout the view doesn't exist yet, so the call does nothing.
        if(!initalized) return;

        // The banner stays hidden until an ad has loaded, and a failed load leaves it hidden.
        adView.setVisibility(View.GONE);
        if (initalized && context != null) {
            // The consent helper is created lazily with the pubId and privacy URL current then;
            // later setter calls don't reach it.
            initDsgvo();

            dsgvo.ensureConsent(new LSDSGVOListener() {
                @Override
                public void onGrant(boolean personalized) {
                    hadOneConsent = true;

                    // A fresh forwarding listener per grant shows the view on load and passes
                    // every event to the optional adListener.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            adView.setVisibility(View.VISIBLE);
                            if(adListener!=null) adListener.onAdLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            if(adListener!=null) adListener.onAdFailedToLoad(errorCode);
                        }

                        @Override
                        public void onAdOpened() {
                            if(adListener!=null) adListener.onAdOpened();
                        }

                        @Override
                        public void onAdLeftApplication() {
                            if(adListener!=null) adListener.onAdLeftApplication();
                        }

                        @Override
                        public void onAdClosed() {
                            if(adListener!=null) adListener.onAdClosed();
                        }
                    });

                    //request ad
                    Bundle extras = new Bundle();
                    // The "npa" extra set to "1" asks AdMob for non-personalized ads.
                    extras.putString("npa", "1");

                    // The listed ids are registered as test devices, which receive test ads.
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("C80F0DD35FFA41EDE86E47BDE0D48D63")
                            .addTestDevice("26A2C5E901AFB10F5A367FDFD78F6C90")
                            .addTestDevice("7040E6EAA24F257C583CA1185B43C184")
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();

                    adView.loadAd(adRequest);

                    if(dsgvoListener!=null) dsgvoListener.onGrant(personalized);

                }

                @Override
                public void onDeny() {
                    // Each non-grant outcome reports a load failure with code 0 to adListener and
                    // passes the outcome on to dsgvoListener.
                    if(adListener!=null) adListener.onAdFailedToLoad(0);
                    if(dsgvoListener!=null) dsgvoListener.onDeny();
                }

                @Override
                public void onError() {
                    if(adListener!=null) adListener.onAdFailedToLoad(0);
                    if(dsgvoListener!=null) dsgvoListener.onError();
                }

                @Override
                public void onUserWantsAdFree() {
                    if(adListener!=null) adListener.onAdFailedToLoad(0);
                    if(dsgvoListener!=null) dsgvoListener.onUserWantsAdFree();
                }
            });
        }
    }


    public void onPause(){
        // Both lifecycle calls are skipped until the banner exists.
        if(adView!=null) adView.pause();
    }

    public void onResume(){
        if(adView!=null) adView.resume();
    }

    private void initDsgvo(){
        if (dsgvo == null) {
            dsgvo = new LSDSGVO(context, pubId, privacyPolicyURL);
        }
    }
}
