package com.example.thinkpad.jlhsapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;

/**
 * Shows the web page named by the "webUrl" extra: home news, web modules of the home menu,
 * question paper previews and answers.
 */
public class MyWebActivity extends AppCompatActivity {

    MyWebActivity selfActivity;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_web);
        selfActivity = this;
        JlhsApp.addActivity(this);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
        textViewTitle.setText(R.string.app_name);
        TextView textViewBack = (TextView)findViewById(R.id.toolbar_back);
        textViewBack.setText("<返回");
        textViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen, not in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        String webUrl = getIntent().getStringExtra("webUrl");
        if (webUrl != null)
            webView.loadUrl(webUrl);
    }
}
