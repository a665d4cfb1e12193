package com.alreto.fibasketblog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "url" extra, e.g. a news, the video channel or the staff page.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()); //keeps links and redirects inside the app
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
