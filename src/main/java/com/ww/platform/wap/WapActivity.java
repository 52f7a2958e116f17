/*
 * Shows a full-screen WebView with JavaScript enabled and loads the key_url extra. Because load
 * runs last in onCreate, a subclass can override it to load a page differently.
 */
package com.ww.platform.wap;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页界面：打开 key_url 指定的页面
 */
public class WapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks inside this WebView instead of passing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        load(webView);
    }

    protected void load(WebView webView) {
        webView.loadUrl(getIntent().getStringExtra("key_url"));
    }
}
