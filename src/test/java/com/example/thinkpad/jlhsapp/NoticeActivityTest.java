/*
 * Walks the notice screen from start to end for s1001 under Robolectric: login through the form,
 * polled delivery, opening, a web notice, swipe delete, paging and delete-all. Each step checks
 * the list, the notice_user state in the StandIn database, and the saved JlhsMyNotice.cfg. setUp
 * makes s1001's received but unread notices undelivered again, so each run starts with five
 * unread. The home controller is kept in a field, so the test can pause and resume it around the
 * notice screen and check the count on its button.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;
import com.swipemenulistview.SwipeMenuLayout;
import com.swipemenulistview.SwipeMenuListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import standin.server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
    @Rule
    public StandInRule rule = new StandInRule();
    private StandIn standIn;
    /**
     * Set by loginAndOpenNotices and resumed later to check the notice button's count.
     */
    private ActivityController<HomePageActivity> home;

    @Before
    public void setUp() {
        standIn = StandInRule.standIn();
        // As on a new phone: notices another session got but did not read are delivered again.
        standIn.execute("update dbuser.t_notice_user set state = 0 where user_id = ? and state = 1", 1001);
    }

    /** Starts the app, logs in through the form and opens the notice screen from the home button. */
    private NoticeActivity loginAndOpenNotices(String account, String password, String unread) {
        home = Robolectric.buildActivity(HomePageActivity.class).setup();
        MainActivity login = SessionTest.loginForm(home.get(), account, password);
        TextView button = home.get().findViewById(R.id.btnNotice);
        // Waits until the login screen is finishing and the button shows the expected label, such
        // as 通知(5).
        StandInRule.waitFor("login of " + account, () -> login.isFinishing()
                && button.getText().toString().equals(unread));
        button.performClick();
        // Home is paused as it would be when covered, so its later resume, which the test checks,
        // redraws the count.
        home.pause();
        return Robolectric.buildActivity(NoticeActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
    }

    private int state(long noticeId, long userId) {
        return ((Number) standIn.query("select state from dbuser.t_notice_user where notice_id = ? and user_id = ?",
                noticeId, userId).get(0).get("state")).intValue();
    }

    private int row(SwipeMenuListView list, long noticeId) {
        // Searches the data rows only, skipping footers; returns -1 when the notice is not listed.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
            if (((Map<?, ?>) list.getItemAtPosition(i)).get("noticeID").equals(noticeId))
                return i;
        return -1;
    }

    private SwipeMenuLayout rowView(SwipeMenuListView list, int position) {
        // Idling lets the list lay out its children. The child index is the position minus the
        // first visible one, so the row must be on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (SwipeMenuLayout) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String cfg() throws Exception {
        return new String(Files.readAllBytes(Paths.get(JlhsApp.savePath + "JlhsMyNotice.cfg")), StandardCharsets.UTF_8);
    }

    @Test
    public void studentReadsPolledNoticeDeletesLoadsMoreAndDeletesAll() throws Exception {
        NoticeActivity notices = loginAndOpenNotices("s1001", "123456", "通知(5)");
        SwipeMenuListView list = notices.findViewById(R.id.listItems);
        // Five notices plus the delete-all row.
        assertEquals(5 + 1, list.getCount() - list.getFooterViewsCount()); // and the "全部删除" row

        // A new notice becomes due; the next 30 s poll delivers it to the open screen.
        long id = ((Number) standIn.query("select dbuser.seq_notice.nextval as id from dual").get(0).get("id")).longValue();
        standIn.execute("insert into dbuser.t_notice (notice_id, notice_type, user_id, title, content) values (?, ?, ?, ?, ?)",
                id, 2, 3001, "Class meeting", "Class meeting at 16:00 today.");
        standIn.execute("insert into dbuser.t_notice_user (notice_id, user_id) values (?, ?)", id, 1001);
        // A zero timeout lets the wait see the next poll without waiting out the full interval.
        NetInterface.getMyNoticeTimeOut = 0;
        StandInRule.waitFor("polled notice", () -> row(list, id) == 0);
        assertEquals("收到新消息，请查看！", ShadowToast.getTextOfLatestToast());
        // Delivered but not yet read is state 1.
        assertEquals(1, state(id, 1001));

        // Tapping it opens it and marks it read on the stand-in.
        SwipeMenuLayout first = rowView(list, 0);
        assertEquals("未读", ((TextView) first.findViewById(R.id.NoticeItemState)).getText().toString());
        list.performItemClick(first, 0, 0);
        Intent open = shadowOf(notices).getNextStartedActivity();
        assertEquals(id, open.getLongExtra("noticeID", 0));
        // Opening the notice sets state 2 in the database and clears the row's 未读 label.
        StandInRule.waitFor("read on the stand-in", () -> state(id, 1001) == 2);
        assertEquals("", ((TextView) first.findViewById(R.id.NoticeItemState)).getText().toString());
        InformActivity inform = Robolectric.buildActivity(InformActivity.class, open).setup().get();
        assertEquals("Class meeting", ((TextView) inform.findViewById(R.id.informTitle)).getText().toString());
        inform.finish();

        // The web notice (type 17) opens its URL.
        int web = row(list, 6L);
        // Notice 6 is looked up by ID because the new notice shifted the positions.
        list.performItemClick(rowView(list, web), web, web);
        assertEquals("http://app.school.example:8080/showNews.jsp?newsID=3&clientType=2",
                shadowOf(notices).getNextStartedActivity().getStringExtra("webUrl"));
        StandInRule.waitFor("web notice read", () -> state(6, 1001) == 2);

        // Swiping notice 7 to the left and tapping "删除" deletes it on the stand-in and in the store.
        int seven = row(list, 7L);
        // The swipe opens the row's menu, and its first child is the delete button.
        swipeLeft(list, rowView(list, seven));
        assertTrue(rowView(list, seven).isOpen());
        rowView(list, seven).getMenuView().getChildAt(0).performClick();
        assertEquals(-1, row(list, 7L));
        // A deleted notice has state 99. The saved file then drops that notice's title and keeps
        // the new notice.
        StandInRule.waitFor("deleted on the stand-in", () -> state(7, 1001) == 99);
        assertFalse(cfg().contains("Timetable change"));
        assertTrue(cfg().contains("Class meeting"));

        // Back on the home screen the count follows: 5 + 1 new - 2 read - 1 deleted.
        notices.findViewById(R.id.toolbar_back).performClick();
        home.resume();
        TextView button = home.get().findViewById(R.id.btnNotice);
        assertEquals("通知(3)", button.getText().toString());

        // Reopened, the end of the list loads the next page: the read notice 1 (row 6 on the stand-in).
        button.performClick();
        home.pause();
        notices = Robolectric.buildActivity(NoticeActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        SwipeMenuListView list2 = notices.findViewById(R.id.listItems);
        list2.loadMore();
        // Notice 1 lands at position 5, after the five shown first; the wait also needs loading to
        // have stopped.
        StandInRule.waitFor("next page", () -> row(list2, 1L) == 5 && !list2.isLoadingMore());
        assertEquals(6, Transaction.noticeList.size());

        // "全部删除" and its confirmation delete every notice held.
        int all = list2.getCount() - list2.getFooterViewsCount() - 1;
        list2.setSelection(all);
        list2.performItemClick(rowView(list2, all), all, all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the delete-all row is left, and the saved file is empty.
        assertEquals(1, list2.getCount() - list2.getFooterViewsCount());
        assertEquals("", cfg());
        // No notice of 1001 that is due may stay below state 90, so every one must be marked
        // deleted.
        StandInRule.waitFor("all deleted on the stand-in", () -> standIn.query(
                "select notice_id from dbuser.t_notice_user where user_id = ? and state < 90 and should_notice_time <= sysdate",
                1001).isEmpty());
        notices.findViewById(R.id.toolbar_back).performClick();
        home.resume();
        // With nothing unread, the button shows no count.
        assertEquals("通知", button.getText().toString());
    }

    /**
     * Starts 10 px from the right edge at the row's middle. It moves left 40 px at a time up to
     * 400 px, then lifts there at t+500 ms.
     */
    private void swipeLeft(SwipeMenuListView list, SwipeMenuLayout row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dx = 40; dx <= 400; dx += 40)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x - 400, y, 0));
    }
}
