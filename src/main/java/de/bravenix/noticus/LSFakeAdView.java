/*
 * Shows a bundled HTML asset as an ad inside a WebView and reports presses on it to a click
 * listener. The first loadAdAsset call configures the view once, and each call then loads the
 * named asset. setOnAdClickListener may be called before or after loading, because the touch
 * handler reads the field on each touch.
 */
package de.bravenix.noticus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LSFakeAdView extends WebView{
    public LSFakeAdView(Context context) {
        super(context);
    }

    public LSFakeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LSFakeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LSFakeAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public LSFakeAdView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Guards the one-time setup so repeated loads don't register clients and listeners again.
     */
    private boolean isBootstrapped = false;

    public void loadAdAsset(String adAsset){
        if(!isBootstrapped){
            // Setting any WebViewClient keeps link navigation inside this view instead of handing
            // URLs to another app.
            this.setWebViewClient(new WebViewClient() {

            });
            this.setWebChromeClient(new WebChromeClient() {

            });

            this.setVerticalScrollBarEnabled(false);
            this.setHorizontalScrollBarEnabled(false);

            this.setClickable(true);

            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN fires the listener, so a tap reports once and not again for
                    // each move or up event.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (onAdClickListener != null) {
                            onAdClickListener.onClick(v);
                        }
                    }
                    // Returning false leaves the event unconsumed, so the WebView still receives
                    // the touch and links keep working.
                    return  false;
                }
            });

            isBootstrapped = true;
        }

        this.loadUrl("file:///android_asset/"+adAsset);
    }

    private View.OnClickListener onAdClickListener = null;
    public void setOnAdClickListener(View.OnClickListener listener){
        onAdClickListener = listener;
    }
}
