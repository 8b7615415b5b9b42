/*
 * Shows the animated image by loading a small HTML page into a WebView whose only image points at
 * the "uri" extra.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * An animated GIF (extra "uri") on the whole screen.
 */
public class FullScreenGifActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_gif);
        WebView webView = findViewById(R.id.webView);
        // Zero margin, a black background and 100% width make the image fill the screen's width.
        webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0;background:#000\"><img src=\""
                + getIntent().getStringExtra("uri") + "\" style=\"width:100%\"/></body></html>", "text/html", "UTF-8", null);
    }
}
