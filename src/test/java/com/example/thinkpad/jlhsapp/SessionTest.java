/*
 * Tests logins through the app's real NetInterface thread against the StandIn server, by polling
 * its static fields until a reply has been handled. setUp builds the home screen before each test,
 * which starts the session that login waits for. login then calls JlhsApp.loginServer, while
 * loginForm goes through the login screen instead. Other test classes reuse both helpers and rely
 * on login returning only once the given account is logged in with netState 2.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The session that the home screen opens, logins through the real NetInterface thread. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Built fresh in setUp; the guest test opens the login screen from it.
     */
    HomePageActivity home;

    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
    }

    static void login(String account, String password) {
        // The session the launcher opened comes first: its LOGIN reply sets the account from the
        // cookie (NetInterface.caculateUserInfo), over one given meanwhile.
        StandInRule.waitFor("the session thread", () -> NetInterface.isThreadRunning == 1 && NetInterface.netState == 2);
        JlhsApp.loginServer(1, account, password);
        // netState 2 alone would already hold after the launcher's session. reloginState 0 and the
        // matching account show that this account's own reply has been handled.
        StandInRule.waitFor(account + " logged in", () -> NetInterface.reloginState == 0 && NetInterface.netState == 2 && account.equals(NetInterface.userAccount));
    }

    /** Taps 登录 on the home screen, fills the login form and sends it; returns the form. */
    static MainActivity loginForm(Activity home, String account, String password) {
        // toolbar_back on the home screen starts the login screen, which is built here from the
        // started intent.
        home.findViewById(R.id.toolbar_back).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) main.findViewById(R.id.editAccount)).setText(account);
        ((EditText) main.findViewById(R.id.editPassword)).setText(password);
        // The login is sent in the background, so callers wait for its outcome rather than reading
        // it on return.
        main.findViewById(R.id.btnLogin).performClick();
        return main;
    }

    @Test
    public void teacherGetsCookieFieldsMenusUserTypesAndPushTags() {
        login("t3001", "teacher1");
        // The expected id and name come from t_user, so the test follows the seed data rather than
        // fixed values.
        Map<String, Object> user = StandInRule.standIn().query("select user_id, user_name from dbuser.t_user where account = ?", "t3001").get(0);
        assertEquals(((Number) user.get("user_id")).longValue(), NetInterface.userID);
        assertEquals(user.get("user_name"), NetInterface.userName);
        // Menus and the JPush alias arrive after the login reply, so they need their own wait.
        StandInRule.waitFor("menus and push tags", () -> !Transaction.mainMenuList.isEmpty() && "t3001".equals(JPushInterface.alias));
        assertNotNull("teacher type from FIRSTLOGIN", NetInterface.hashUserType.get(1));
        Set<String> tags = new HashSet<String>();
        // The push tags are compared as sets, so their order does not matter and duplicate rows
        // collapse.
        for (Map<String, Object> row : StandInRule.standIn().query("select tag from dbuser.t_user_pushtag where user_id = ?", NetInterface.userID))
            tags.add((String) row.get("tag"));
        assertEquals(tags, JPushInterface.tags);
    }

    @Test
    public void wrongPasswordIsRefusedThreeTimesThenToasted() {
        // s1001 logs in first so that the session is up before the wrong password for s1002 is
        // sent.
        login("s1001", "123456");
        JlhsApp.loginServer(1, "s1002", "wrong");
        StandInRule.waitFor("message 101", () -> "对不起，用户帐号或者密码不正确！".equals(ShadowToast.getTextOfLatestToast()));
        // The counter reaches 3 before the refusal is shown, and the session never reaches state
        // 2.
        assertEquals(3, NetInterface.pwdErrTimes);
        assertNotEquals(2, NetInterface.netState);
    }

    @Test
    public void guestLoginFromTheLoginScreenClosesIt() {
        login("s1001", "123456");
        MainActivity main = loginForm(home, "guest", "GUEST_PASSWORD");
        // The screen closes itself when the reply is handled, so the wait polls isFinishing.
        StandInRule.waitFor("message 103 closes the login screen", main::isFinishing);
        assertEquals("guest", NetInterface.userAccount);
        // The guest account gets no main menu.
        assertTrue(Transaction.mainMenuList.isEmpty());
    }
}
