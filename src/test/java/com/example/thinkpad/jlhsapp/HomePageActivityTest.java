/*
 * Drives HomePageActivity under Robolectric against the database behind StandIn, and takes
 * expected values from SQL on that database rather than from constants. setUp builds the activity
 * and waits until five news rows are bound with the first image visible, so each test starts from
 * a filled screen. The tests cover the news, a teacher's login and module, the forced upgrade, and
 * the saved copies. Tests that change the served version restore it in a finally block, so a
 * failing assertion does not leave it changed. The last test destroys the activity and calls the
 * application's onCreate again to act as a new process start.
 */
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
import com.ralvitec.packet.Transaction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.StandIn;

/** The home screen from the launcher: news, login, modules, the forced update and the saved copies. */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    /**
     * Set in setUp before each test; news is the home screen's news container, whose first five
     * children the tests read.
     */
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
        // Both conditions are needed. Waiting on the child count alone could let a test read rows
        // whose first image is not shown yet.
        StandInRule.waitFor("news", () -> news.getChildCount() == 5 && news.getChildAt(0).findViewById(R.id.homenewsImg).getVisibility() == View.VISIBLE);
    }

    @Test
    public void launcherShowsTheNewestSeededNewsWithImages() {
        // These rows use the filter and order the screen must match: kind 1, state 1, newest
        // first, five rows. Row i of the query is compared with child i of the layout.
        List<Map<String, Object>> newest = StandInRule.standIn().query(
                "select title from dbuser.t_home_news where news_kind = 1 and state = 1 order by create_time desc fetch first 5 rows only");
        for (int i = 0; i < 5; i++)
            assertEquals(newest.get(i).get("title"), ((TextView) news.getChildAt(i).findViewById(R.id.homenewsTitle)).getText().toString());
    }

    @Test
    public void teacherLoginClosesLoginScreenAndModulesOpenTheirPages() {
        // loginForm drives the login screen opened from home and returns it. The wait ends when
        // that screen is finishing.
        MainActivity main = SessionTest.loginForm(home, "t3001", "teacher1");
        StandInRule.waitFor("FIRSTLOGIN closes the login screen", main::isFinishing);
        // Pausing and resuming home runs its resume path again after the login, before the module
        // buttons are searched.
        controller.pause().resume();

        // The label comes from the permission menu table for code 50001, so the module is found by
        // whatever name is seeded.
        Object name = StandInRule.standIn().query("select menu_name from dbuser.t_perm_menu where menu_code = 50001").get(0).get("menu_name");
        LinearLayout menus = home.findViewById(R.id.menuLayout);
        Button module = null;
        // The search stops at the first Button whose text equals the name. If none matches, module
        // stays null and the click below throws, which fails the test.
        for (int i = 0; i < menus.getChildCount() && module == null; i++)
            if (menus.getChildAt(i) instanceof Button && ((Button) menus.getChildAt(i)).getText().toString().equals(name))
                module = (Button) menus.getChildAt(i);
        module.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        String url = intent.getStringExtra("webUrl");
        // The expected URL is the server prefix, the page, and the session cookie passed as
        // authCode.
        assertEquals(SystemPerm.urlPrev + "searchWage.jsp?authCode=" + NetInterface.cookie, url);
        // Building MyWebActivity from the same intent checks that its web view loads exactly that
        // URL.
        MyWebActivity web = Robolectric.buildActivity(MyWebActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void olderClientIsForcedToUpgradeAndAForeignApkIsNotInstalled() throws Exception {
        StandIn standIn = StandInRule.standIn();
        File apk = standIn.dataDir().resolve("www/app.apk").toFile();
        // With 1.12 served, the client counts as older, and the test expects the login to raise
        // the upgrade dialog.
        standIn.setServedVersion("1.12");
        try {
            JlhsApp.loginServer(1, "s1001", "123456");
            StandInRule.waitFor("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
            // No APK on the server yet: the download fails, its dialog closes and the prompt comes back.
            AlertDialog first = dialog;
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A new dialog is required, not only the same title, so the wait cannot pass while the
            // first dialog is still the latest.
            StandInRule.waitFor("the prompt again", () -> ShadowAlertDialog.getLatestAlertDialog() != first
                    && "版本升级".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // A file now exists at the served path, but its bytes are plain text rather than an
            // APK signed like the app. The test expects the client to reject and delete it.
            Files.write(apk.toPath(), "not an apk signed like this app".getBytes());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Read right after the click, so this is the download dialog; the wait below ends when
            // it closes.
            AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
            File saved = new File(JlhsApp.savePath + "客户端.apk");
            StandInRule.waitFor("download checked", () -> !download.isShowing());
            assertFalse("a foreign APK is deleted", saved.exists());
            assertNull("no install started", shadowOf(home).getNextStartedActivity());
            assertTrue(NetInterface.netState != 2);
        } finally {
            // Restores the version and removes the written file even when an assertion above
            // fails.
            standIn.setServedVersion("1.11");
            apk.delete();
        }
    }

    @Test
    public void savedNewsAndNoticesAreShownAgainAfterARestartThatOnlyGetsTheUpgradeAnswer() {
        StandIn standIn = StandInRule.standIn();
        // Sets s1001's received but unread notices back to state 0, so this login delivers five
        // unread ones again.
        standIn.execute("update dbuser.t_notice_user set state = 0 where user_id = ? and state = 1", 1001);
        MainActivity main = SessionTest.loginForm(home, "s1001", "123456");
        StandInRule.waitFor("s1001's notices", () -> main.isFinishing() && Transaction.getNoticeUnreads() == 5);
        LinearLayout notices = home.findViewById(R.id.homenoticeLayout);
        // The notice count and the five news titles recorded here are what the restarted screen
        // must show from the saved copies.
        int schoolNotices = notices.getChildCount();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            titles.add(((TextView) news.getChildAt(i).findViewById(R.id.homenewsTitle)).getText().toString());
        assertTrue(schoolNotices > 0 && titles.contains("Science week <Nov 11-15>"));

        // The process ends; the next start gets only 410 and stays on the saved copies.
        controller.pause().stop().destroy();
        // Calls the rule's after step in mid-test, so the restart below begins from what the rule
        // leaves behind at the end of a test.
        this.standIn.after();
        standIn.setServedVersion("1.12");
        try {
            // Calling the application's onCreate again stands for a new process. The new
            // HomePageActivity then sees only the upgrade answer, and its lists must come from the
            // saved files.
            RuntimeEnvironment.getApplication().onCreate();
            HomePageActivity again = Robolectric.buildActivity(HomePageActivity.class).setup().get();
            StandInRule.waitFor("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            LinearLayout saved = again.findViewById(R.id.homenewsLayout);
            // The same five titles, in the same order, show that the news came from the saved
            // copy.
            assertEquals(5, saved.getChildCount());
            for (int i = 0; i < 5; i++)
                assertEquals(titles.get(i), ((TextView) saved.getChildAt(i).findViewById(R.id.homenewsTitle)).getText().toString());
            assertEquals(schoolNotices, ((LinearLayout) again.findViewById(R.id.homenoticeLayout)).getChildCount());
            // The unread count of five is restored on the notice button as well.
            assertEquals("通知(5)", ((TextView) again.findViewById(R.id.btnNotice)).getText().toString());
        } finally {
            standIn.setServedVersion("1.11");
        }
    }
}
