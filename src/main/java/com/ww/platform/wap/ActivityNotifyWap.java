package com.ww.platform.wap;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页界面：把 KEY_DATA（由Lua构造的用户参数）POST到 KEY_URL
 */
public class ActivityNotifyWap extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String data = getIntent().getStringExtra("KEY_DATA");
        webView.postUrl(getIntent().getStringExtra("KEY_URL"), data == null ? new byte[0] : data.getBytes());
    }
}
