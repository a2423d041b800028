/*
 * Builds the home screen and starts the app's session, then keeps the screen in step with shared
 * static state. onCreate wires the navigation buttons, creates the main-looper handler before
 * JlhsApp.initJlhsApp, and fills the news and notice lists from Transaction. onResume restarts the
 * session when needed and redraws the user line, the unread notice count and the permission menu
 * from NetInterface and Transaction. Both menu buttons and news rows open their pages in
 * MyWebActivity through openWeb.
 */
package com.example.thinkpad.jlhsapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MyHandler;
import com.ralvitec.packet.DbInterface.DbHomenews;
import com.ralvitec.packet.DbInterface.DbPermMenu;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.SystemPerm;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;

/**
 * Home screen the app starts on: opens the session, shows the home news and school notices, the
 * web modules the logged-in user may use and the unread notice count, and leads to the other
 * screens.
 */
public class HomePageActivity extends AppCompatActivity {

    HomePageActivity selfActivity;
    TextView textViewUser;
    Button btnNotice;
    LinearLayout homenewsLayout;
    LinearLayout homenoticeLayout;
    /**
     * Holds one header TextView per menu group followed by that group's buttons, and is emptied
     * and rebuilt on every switchButtonFunc call.
     */
    LinearLayout menuLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        selfActivity = this;
        JlhsApp.addActivity(this);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown in the layout's own toolbar_title TextView instead of the action bar
        // title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
        textViewTitle.setText(R.string.app_name);
        // The toolbar's back slot serves here as the login link to MainActivity.
        TextView textViewLogin = (TextView)findViewById(R.id.toolbar_back);
        textViewLogin.setText("登录");
        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        });

        textViewUser = (TextView)findViewById(R.id.textViewUser);
        homenewsLayout = (LinearLayout)findViewById(R.id.homenewsLayout);
        homenoticeLayout = (LinearLayout)findViewById(R.id.homenoticeLayout);
        menuLayout = (LinearLayout)findViewById(R.id.menuLayout);
        btnNotice = (Button)findViewById(R.id.btnNotice);
        btnNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), NoticeActivity.class));
            }
        });
        findViewById(R.id.btnHomework).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HomeworkEntryActivity.class));
            }
        });
        findViewById(R.id.btnQuestionPaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), QuestionPaperActivity.class));
            }
        });

        // The handler must exist before the session starts, or its messages are dropped.
        MyHandler.initMyHandle(getMainLooper());
        JlhsApp.initJlhsApp();
        // Draws whatever the news lists hold at this moment, which may still be empty.
        switchHomenewsFunc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the session when its thread has ended (for example after a refused login).
        // Until the thread that initJlhsApp started has run, a second start would fail.
        if (NetInterface.isStartThread == 1)
            JlhsApp.initAppData();
        switchButtonFunc();
    }

    /**
     * The target page travels as the "webUrl" extra.
     */
    void openWeb(String webUrl) {
        Intent intent = new Intent(getApplicationContext(), MyWebActivity.class);
        intent.putExtra("webUrl", webUrl);
        startActivity(intent);
    }

    // 刷新用户, 功能菜单和未读消息数量
    public void switchButtonFunc() {
        // The name is shown only while userName is non-empty and netState is 2; in any other case
        // the line falls back to the guest label.
        if (NetInterface.userName != null && NetInterface.userName.length() > 0 && NetInterface.netState == 2)
            textViewUser.setText("当前用户: " + NetInterface.userName);
        else
            textViewUser.setText("当前用户: 游客");

        int unreads = Transaction.getNoticeUnreads();
        // With 3 unread notices the button reads "通知(3)"; with 0 it reads plain "通知".
        btnNotice.setText(unreads > 0 ? "通知(" + unreads + ")" : "通知");

        menuLayout.removeAllViews();
        // The loop runs over a copy of mainMenuList taken at this point.
        ArrayList<DbPermMenu> mainMenuList = new ArrayList<DbPermMenu>(Transaction.mainMenuList);
        for (DbPermMenu group : mainMenuList) {
            TextView groupView = new TextView(this);
            groupView.setText(group.menuName);
            menuLayout.addView(groupView);
            if (group.childList == null)
                continue;
            for (DbPermMenu menu : group.childList) {
                // Permissions are keyed by the menu code turned into a string, so a code of 12 is
                // looked up as "12".
                final SystemPerm systemPerm = SystemPerm.hashPerm.get(menu.permMenuCode + "");
                // Entries with no matching permission or an empty url get no button, so a group
                // can end up showing only its header.
                if (systemPerm == null || systemPerm.url == null || systemPerm.url.length() == 0)
                    continue;
                Button button = new Button(this);
                // The label comes from the permission entry, not from the menu entry's own name.
                button.setText(systemPerm.menuName);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = systemPerm.url;
                        // The cookie is read when the button is clicked, not when the menu is
                        // built. The separator depends on an existing query: "page.html" becomes
                        // "page.html?authCode=…", while "page.html?id=5" becomes
                        // "page.html?id=5&authCode=…".
                        openWeb(url + (url.indexOf('?') == -1 ? "?" : "&") + "authCode=" + NetInterface.cookie);
                    }
                });
                menuLayout.addView(button);
            }
        }
    }

    // 刷新首页新闻和学校通知
    public void switchHomenewsFunc() {
        // Both lists are drawn under one read lock, so they are read together and a writer holding
        // the lock cannot change them partway through.
        Transaction.homenewsLock.readLock().lock();
        try {
            fillHomenews(homenewsLayout, Transaction.homenewsList);
            fillHomenews(homenoticeLayout, Transaction.homenoticeList);
        } finally {
            Transaction.homenewsLock.readLock().unlock();
        }
    }

    /**
     * Clears the layout, then adds one inflated homenews_item row per entry in list order.
     */
    void fillHomenews(LinearLayout layout, ArrayList<DbHomenews> list) {
        layout.removeAllViews();
        for (final DbHomenews homenews : list) {
            // The parent is passed so the row gets proper layout params; attachment is left to
            // addView below.
            View row = getLayoutInflater().inflate(R.layout.homenews_item, layout, false);
            ImageView image = (ImageView)row.findViewById(R.id.homenewsImg);
            // Rows without a bitmap hide the image view entirely, so the title takes its space.
            if (homenews.bmp != null)
                image.setImageBitmap(homenews.bmp);
            else
                image.setVisibility(View.GONE);
            ((TextView)row.findViewById(R.id.homenewsTitle)).setText(homenews.title);
            ((TextView)row.findViewById(R.id.homenewsTime)).setText(homenews.createTime);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows with a null or empty url ignore clicks.
                    if (homenews.url != null && homenews.url.length() > 0)
                        openWeb(homenews.url);
                }
            });
            layout.addView(row);
        }
    }
}
