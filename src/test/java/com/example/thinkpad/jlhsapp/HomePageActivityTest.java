package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.SystemPerm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.server.StandIn;

/** J1, J2, J3, J5, J6 from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    ActivityController<HomePageActivity> controller;
    HomePageActivity home;
    LinearLayout news;

    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home = controller.get();
        news = home.findViewById(R.id.homenewsLayout);
        StandInRule.waitFor("news", () -> news.getChildCount() == 5 && news.getChildAt(0).findViewById(R.id.homenewsImg).getVisibility() == View.VISIBLE);
    }

    @Test
    public void launcherShowsTheNewestSeededNewsWithImages() {
        List<Map<String, Object>> newest = StandInRule.standIn().query(
                "select title from dbuser.t_home_news where news_kind = 1 and state = 1 order by create_time desc fetch first 5 rows only");
        for (int i = 0; i < 5; i++)
            assertEquals(newest.get(i).get("title"), ((TextView) news.getChildAt(i).findViewById(R.id.homenewsTitle)).getText().toString());
    }

    @Test
    public void teacherLoginClosesLoginScreenAndModulesOpenTheirPages() {
        MainActivity main = SessionTest.loginForm(home, "t3001", "teacher1");
        StandInRule.waitFor("FIRSTLOGIN closes the login screen", main::isFinishing);
        controller.pause().resume();

        Object name = StandInRule.standIn().query("select menu_name from dbuser.t_perm_menu where menu_code = 50001").get(0).get("menu_name");
        LinearLayout menus = home.findViewById(R.id.menuLayout);
        Button module = null;
        for (int i = 0; i < menus.getChildCount() && module == null; i++)
            if (menus.getChildAt(i) instanceof Button && ((Button) menus.getChildAt(i)).getText().toString().equals(name))
                module = (Button) menus.getChildAt(i);
        module.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        String url = intent.getStringExtra("webUrl");
        assertEquals(SystemPerm.urlPrev + "searchWage.jsp?authCode=" + NetInterface.cookie, url);
        MyWebActivity web = Robolectric.buildActivity(MyWebActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void olderClientIsForcedToUpgradeAndAForeignApkIsNotInstalled() throws Exception {
        StandIn standIn = StandInRule.standIn();
        File apk = standIn.dataDir().resolve("www/app.apk").toFile();
        Files.write(apk.toPath(), "not an apk signed like this app".getBytes());
        standIn.setServedVersion("1.12");
        try {
            JlhsApp.loginServer(1, "s1001", "123456");
            StandInRule.waitFor("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
            File saved = new File(JlhsApp.savePath + "客户端.apk");
            StandInRule.waitFor("download checked", () -> !download.isShowing());
            assertFalse("a foreign APK is deleted", saved.exists());
            assertNull("no install started", shadowOf(home).getNextStartedActivity());
            assertTrue(NetInterface.netState != 2);
        } finally {
            standIn.setServedVersion("1.11");
            apk.delete();
        }
    }
}
