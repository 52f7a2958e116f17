/*
 * Opens the KEY_URL page with a POST whose body is the KEY_DATA text, or an empty body when that
 * extra is missing.
 */
package com.ww.platform.wap;

import android.webkit.WebView;

/**
 * 网页界面：把 KEY_DATA（由Lua构造的用户参数）POST到 KEY_URL
 */
public class ActivityNotifyWap extends WapActivity {

    @Override
    protected void load(WebView webView) {
        String data = getIntent().getStringExtra("KEY_DATA");
        webView.postUrl(getIntent().getStringExtra("KEY_URL"), data == null ? new byte[0] : data.getBytes());
    }
}
