/*
 * Shows a full-screen WebView that displays a GIF from the raw resources, centred and enlarged by
 * a whole-number factor. onCreate reads the resource bytes, embeds them as a Base64 data URI in an
 * inline HTML page with a small script, and loads that page. Touches are consumed to show a toast
 * instead of reaching the page, and the toolbar's home action closes the activity.
 */
package de.bravenix.noticus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class LSBubbleActivity extends AppCompatActivity {

    /**
     * Keeps the activity reachable as the Toast context inside the anonymous touch listener, where
     * this refers to the listener.
     */
    private LSBubbleActivity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("Bubble");
        WebView webview = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(params);
        // File, content, storage, database, cache, zoom-control and geolocation features are
        // turned off. JavaScript stays on because the page's script creates and sizes the image.
        webview.getSettings().setAllowContentAccess(false);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.getSettings().setAppCacheEnabled(false);
        webview.getSettings().setDatabaseEnabled(false);
        webview.getSettings().setDomStorageEnabled(false);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setGeolocationEnabled(false);
        setContentView(webview);
        try {
            InputStream is = this.getResources().openRawResource(R.raw.bubble);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b;
            byte[] data = new byte[1024];
            while ((b = is.read(data)) != -1) buffer.write(data, 0, b);
            buffer.close();
            is.close();
            data = buffer.toByteArray();
            // NO_WRAP keeps the Base64 text on one line so it fits inside the script's string
            // literal. In the page, init runs both on window load and after a one-second timeout,
            // and it clears the bubble variable after its first run, so the image is added only
            // once. The "on" class then fades it in over one second.
            String bubble = Base64.encodeToString(data, Base64.NO_WRAP);
            // resize sizes the image so each image pixel covers a whole number of device pixels:
            // bw = naturalWidth × ceil(dpr) / dpr. The scale s is half the smaller fit factor,
            // rounded down and at least 1. For example, a 40×30 GIF at dpr 2.625 gives bw ≈ 45.7
            // and bh ≈ 34.3. On a 411×731 viewport that is ww ≈ 9.0 and wh ≈ 21.3, so s = 4, about
            // 183×137 px, centred.
            webview.loadDataWithBaseURL(null, "<!DOCTYPE html>" +
                    "<html>" +
                    "<head>" +
                    "<meta charset=\"utf-8\"/>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>" +
                    "<title>Ein Steuermann!</title>" +
                    "<style type=\"text/css\">" +
                    "html, body {margin:0;padding:0;border:0;background-color:#fafafa;font-size:16px;font-family:sans-serif;height:100%;overflow:hidden;width:100%;}" +
                    "img {display:block;margin:0;padding:0;border:0;opacity:0;position:absolute;-ms-interpolation-mode: nearest-neighbor; image-rendering: -webkit-optimize-contrast;" +
                    "image-rendering: -webkit-crisp-edges;" +
                    "image-rendering: -moz-crisp-edges;" +
                    "image-rendering: -o-crisp-edges;" +
                    "image-rendering: pixelated;" +
                    "image-rendering: crisp-edges;}" +
                    ".on {-webkit-transition:opacity 1000ms ease;transition:opacity 1000ms ease;opacity:1;}" +
                    "* {-webkit-tap-highlight-color: transparent;-webkit-tap-highlight-color: rgba(0,0,0,0);tap-highlight-color: rgba(0,0,0,0);-webkit-touch-callout:none;touch-callout:none;tap-highlight-color: transparent;-webkit-touch-callout: none;-moz-user-select: none;-webkit-user-select: none;-khtml-user-select: none;-webkit-text-size-adjust:none; -moz-user-select: none;-ms-user-select: none;user-select: none;-webkit-text-size-adjust:none;-ms-text-size-adjust:none;-moz-text-size-adjust:none;text-size-adjust:none;outline: 0;}" +
                    "</style>" +
                    "</head>" +
                    "<body oncontextmenu=\"return false;\">" +
                    "<script type=\"text/javascript\">" +
                    "var dpr = 0;" +
                    "var bubble = \"data:image/gif;base64," + bubble + "\";" +
                    "function init() {" +
                    "if (!bubble) return;" +
                    "bubbleEl = document.createElement(\"IMG\");" +
                    "bubbleEl.src = bubble;" +
                    "bubbleEl.onload = function() {" +
                    "var resize = function() {" +
                    "dpr = window.devicePixelRatio;" +
                    "var w = window.innerWidth;" +
                    "var h = window.innerHeight;" +
                    "var d = Math.ceil(dpr);" +
                    "if (d < 1) d = 1;" +
                    "var bw = (bubbleEl.naturalWidth * d) / dpr;" +
                    "var bh = (bubbleEl.naturalHeight * d) / dpr;" +
                    "var ww = w / bw;" +
                    "var wh = h / bh;" +
                    "var s = Math.floor((ww < wh ? ww : wh) / 2);" +
                    "if (s < 1) s = 1;" +
                    "bubbleEl.style.top = ((h - bh * s)/2).toString() + \"px\";" +
                    "bubbleEl.style.left = ((w - bw * s)/2).toString() + \"px\";" +
                    "bubbleEl.style.width = (bw * s).toString() + \"px\";" +
                    "bubbleEl.style.height = (bh * s).toString() + \"px\";" +
                    "};" +
                    "window.onresize = function() {resize();};" +
                    "resize();" +
                    "bubbleEl.className = \"on\";" +
                    "};" +
                    "document.body.appendChild(bubbleEl);" +
                    "bubble = null;" +
                    "}" +
                    "window.onload = function() {" +
                    "init();" +
                    "};" +
                    "setTimeout(function() {init();}, 1000);" +
                    "</script>" +
                    "</body>" +
                    "</html>", "text/html", "UTF-8", null);
            webview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The toast appears only on ACTION_DOWN, but returning true consumes every
                    // touch event, so the page never receives any.
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        Toast.makeText(thisActivity, "Bubble ist ein Blasenwichtel!", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home (up) button simply finishes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
