package com.example.thinkpad.jlhsapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

/**
 * Shows one notice opened from NoticeActivity. With the "webUrl" extra (news notices, type 17)
 * the page is shown in a WebView. Otherwise the "noticeID" extra is looked up in the shared notice
 * cache and its title, type, sender, send time and content are shown as text.
 *
 * NoticeActivity has already marked the notice read and sent the state change before starting
 * this screen, so nothing is sent from here.
 */
public class InformActivity extends AppCompatActivity {

    InformActivity selfActivity;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform);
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

        String webUrl = getIntent().getStringExtra("webUrl");
        if (webUrl != null) {
            showWebPage(webUrl);
        } else {
            showNotice(getIntent().getLongExtra("noticeID", 0));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        JlhsApp.atomicSetForeground(true);
    }

    private void showWebPage(String webUrl) {
        findViewById(R.id.informScroll).setVisibility(View.GONE);
        webView = (WebView)findViewById(R.id.informWebView);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // http and https links open inside this screen. Other schemes are dropped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webView.loadUrl(webUrl);
    }

    /**
     * The fields are copied while the read lock is held and shown after it is released. A notice
     * no longer in the cache shows only a short message.
     */
    private void showNotice(long noticeID) {
        boolean found = false;
        String title = "";
        String typeName = "";
        String sender = "";
        String sendTime = "";
        String content = "";
        Transaction.noticeLock.readLock().lock();
        try {
            DbInterface.DbNotice notice = Transaction.hashNotice.get(noticeID);
            if (notice == null) {
                for (int i = 0; i < Transaction.noticeList.size(); i++) {
                    if (Transaction.noticeList.get(i).noticeID == noticeID) {
                        notice = Transaction.noticeList.get(i);
                        break;
                    }
                }
            }
            if (notice != null) {
                found = true;
                title = notice.title;
                typeName = notice.noticeTypeName;
                sender = notice.sendUserName;
                sendTime = notice.sendTime;
                content = notice.content;
            }
        } finally {
            Transaction.noticeLock.readLock().unlock();
        }

        TextView titleView = (TextView)findViewById(R.id.informTitle);
        TextView typeView = (TextView)findViewById(R.id.informType);
        TextView senderView = (TextView)findViewById(R.id.informSender);
        TextView timeView = (TextView)findViewById(R.id.informTime);
        TextView contentView = (TextView)findViewById(R.id.informContent);
        if (!found) {
            titleView.setText("该消息不存在或已被删除");
            typeView.setVisibility(View.GONE);
            senderView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            return;
        }
        titleView.setText(nullToEmpty(title));
        typeView.setText("类型：" + nullToEmpty(typeName));
        senderView.setText("发送人：" + nullToEmpty(sender));
        timeView.setText("时间：" + nullToEmpty(sendTime));
        contentView.setText(nullToEmpty(content));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Detached first so the destroyed WebView is never drawn again.
            ((ViewGroup)webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
