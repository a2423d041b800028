/*
 * Shows the notices held in the shared Transaction.noticeList as a swipeable list. It rebuilds a
 * flat list of maps from that list under Transaction.noticeLock and feeds those maps to an inner
 * BaseAdapter. Tapping a notice marks it read (state 2) and opens InformActivity. Swiping a notice
 * offers a delete that drops it from the shared list and records state 99, and a trailing row with
 * noticeID 0 offers deleting all. onCreate wires the list once through initNoticeItem(0), each
 * onStart reloads the rows through initNoticeItem(1), and getMoreState makes onLoadingMore send
 * one request at a time until a reload resets it.
 */
package com.example.thinkpad.jlhsapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;
import com.swipemenulistview.SwipeMenu;
import com.swipemenulistview.SwipeMenuCreator;
import com.swipemenulistview.SwipeMenuItem;
import com.swipemenulistview.SwipeMenuLayout;
import com.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeActivity  extends AppCompatActivity implements View.OnClickListener, OnRefreshListener {

    /**
     * Built once in initNoticeItem(0); every later reload only calls notifyDataSetChanged on this
     * same instance.
     */
    MyNoticeAdapter myAdapter;
    /**
     * Row data: one map per notice followed by a final delete-all row. getData clears and refills
     * it, and the swipe delete handler indexes it by the clicked position.
     */
    ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
    /**
     * Kept so the anonymous listeners can finish this activity and parent the confirmation dialog.
     */
    NoticeActivity selfActivity;
    SwipeMenuListView rListView;
    /**
     * 0 lets onLoadingMore send a request and 1 blocks further ones; both branches of
     * initNoticeItem set it back to 0.
     */
    int getMoreState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        selfActivity = this;

        JlhsApp.addActivity(this);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title =
                (TextView)this.findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);
        TextView returnView = (TextView) this.findViewById(R.id.toolbar_back);
        returnView.setText("<返回");

        returnView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        selfActivity.finish();
                    }
                }
        );

        // flags 0 performs the one-time setup of the adapter, the item click listener and the
        // swipe menu.
        initNoticeItem(0);
    }

    /**
     * Called through OnRefreshListener, which initNoticeItem registers on the list. It asks for
     * the ten records after those already held, so with 20 notices in the list it requests 21 to
     * 30. Repeat calls are dropped until getMoreState is reset.
     */
    public void onLoadingMore() {
        if(getMoreState == 0) {
            getMoreState = 1;
            int records = Transaction.noticeList.size();
            Transaction.buildGetMyNoticeRecordTransaction(records+1, records+10);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        JlhsApp.atomicSetForeground(true);
        // This also runs right after onCreate, so on first show the list is built and then
        // reloaded at once. On return from InformActivity, the reload picks up read-state and
        // deletion changes.
        initNoticeItem(1);
    }

    /**
     * Any flags value other than 0 takes the reload path, which uses myAdapter, so a call with 0
     * must come first. Both paths re-register this activity as the refresh listener and leave
     * getMoreState at 0.
     */
    public void initNoticeItem(int flags)
    {
        rListView = (SwipeMenuListView) findViewById(R.id.listItems);
        rListView.setOnRefreshListener(this);
        if(flags == 0) {
            getMoreState = 0;
            getData();
            myAdapter = new MyNoticeAdapter(this);
            rListView.setAdapter(myAdapter);
            rListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row is a SwipeMenuLayout whose content view carries the NoticeItem tag
                    // set in getView, so the map comes from the tapped row and not from its
                    // position.
                    NoticeItem items = (NoticeItem) ((SwipeMenuLayout) view).getContentView().getTag();
                    long noticeID = (Long) items.hashNotice.get("noticeID");
                    // A non-zero id is a real notice; 0 marks the delete-all row appended by
                    // getData.
                    if (noticeID != 0) {
                        int noticeType = (Integer) items.hashNotice.get("noticeType");
                        int needSetState = 0;
                        // Finds the notice in the shared list. Only a state below 2 (unread) is
                        // changed, and the row's unread badge is hidden right away without waiting
                        // for a redraw.
                        Transaction.noticeLock.readLock().lock();
                        for(int i=0;i<Transaction.noticeList.size();i++) {
                            DbInterface.DbNotice notice = Transaction.noticeList.get(i);
                            if (notice.noticeID == noticeID) {
                                if (notice.state < 2) {
                                    notice.state = 2;
                                    needSetState = 1;
                                    items.state.setText("");
                                    items.item_right.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }
                        Transaction.noticeLock.readLock().unlock();
                        // The state request is sent only when the notice was unread, so reopening
                        // a read notice sends nothing.
                        if (needSetState > 0) {
                            Transaction.buildSetMyNoticeStateTransaction(noticeID, 2);
                        }
                        // For type 17 the content field holds a URL; the client type parameter is
                        // appended and the result is passed as webUrl. Every other type passes
                        // only the noticeID.
                        if (noticeType == 17) {
                            String content = (String) items.hashNotice.get("content");
                            Intent intent = new Intent(getApplicationContext(), InformActivity.class);
                            intent.putExtra("webUrl", content + "&clientType=2");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), InformActivity.class);
                            intent.putExtra("noticeID", noticeID);
                            startActivity(intent);
                        }
                    } else {
                        new AlertDialog.Builder(selfActivity)
                                .setTitle("全部删除")
                                .setMessage("您确定要全部删除吗？")
                                .setIcon(R.mipmap.ic_launcher)
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        int needSetState = 0;
                                        // The write lock is held while the list is emptied. Each
                                        // notice gets state 99 without a save, and after the lock
                                        // is released a single save runs, only if something was
                                        // removed.
                                        Transaction.noticeLock.writeLock().lock();
                                        while(Transaction.noticeList.size() > 0) {
                                            DbInterface.DbNotice notice = Transaction.noticeList.get(0);
                                            Transaction.buildSetMyNoticeStateTransactionWithoutSave(notice.noticeID, 99);
                                            Transaction.noticeList.remove(0);
                                            needSetState = 1;
                                        }
                                        Transaction.noticeLock.writeLock().unlock();
                                        if(needSetState == 1) {
                                            DbInterface.saveMyDbNotice();
                                        }
                                        // Rebuilds the rows so that only the delete-all row
                                        // remains.
                                        getData();
                                        myAdapter.notifyDataSetChanged();
                                    }
                                }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {

                            }
                        }).show();
                    }
                }
            });
            // step 1. create a MenuCreator
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                            0x3F, 0x25)));
                    // set item width
                    deleteItem.setWidth(dp2px(90));
                    // set item title
                    deleteItem.setTitle("删除");
                    // set item title fontsize
                    deleteItem.setTitleSize(18);
                    // set item title font color
                    deleteItem.setTitleColor(Color.WHITE);
                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            };
            // set creator
            rListView.setMenuCreator(creator);
            // step 2. listener item click event
            rListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    switch (index) {
                        case 0:
                            int needSetState = 0;
                            // Index 0 is the only item the creator adds, delete. Ids at or below
                            // zero are skipped, so the delete-all row cannot be swiped away.
                            long noticeID = (Long)itemList.get(position).get("noticeID");
                            if(noticeID > 0) {
                                // Removes the first notice with this id under the write lock. The
                                // state 99 request is sent only if a notice was found.
                                Transaction.noticeLock.writeLock().lock();
                                for (int i = 0; i < Transaction.noticeList.size(); i++) {
                                    DbInterface.DbNotice notice = Transaction.noticeList.get(i);
                                    if (notice.noticeID == noticeID) {
                                        Transaction.noticeList.remove(i);
                                        needSetState = 1;
                                        break;
                                    }
                                }
                                Transaction.noticeLock.writeLock().unlock();
                                if (needSetState > 0) {
                                    Transaction.buildSetMyNoticeStateTransaction(noticeID, 99);
                                }
                                getData();
                                myAdapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    // false : close the menu; true : not close the menu
                    return false;
                }
            });
        }
        else {
            // Reload path: the adapter and listeners already exist from the flags 0 call.
            rListView.hideFooterView();
            getData();
            myAdapter.notifyDataSetChanged();
            // Reset after the reload so onLoadingMore can ask for another page.
            getMoreState = 0;
        }
    }

    /**
     * Finishes the activity only for a view whose id is 0; any other view is ignored.
     */
    public void onClick(View view) {
        int index = view.getId();
        if(index==0) {
            finish();
        }
    }

    /**
     * Rebuilds itemList from Transaction.noticeList under the read lock, turning each notice into
     * display fields, then appends the delete-all row. Callers must notify the adapter afterwards.
     * noticeType values 1 to 20 pick an icon, several types share one (8, 9, 12 and 15 all use the
     * register icon), and any other type gets the default icon.
     */
    public void getData() {
        itemList.clear();

        Transaction.noticeLock.readLock().lock();
        for(int i=0;i<Transaction.noticeList.size();i++) {
            DbInterface.DbNotice notice = Transaction.noticeList.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            if(notice.noticeType == 1)
                map.put("image", R.mipmap.notice_notice);
            else if(notice.noticeType == 2)
                map.put("image", R.mipmap.notice_meet);
            else if(notice.noticeType == 3)
                map.put("image", R.mipmap.notice_exammonitor);
            else if(notice.noticeType == 4)
                map.put("image", R.mipmap.notice_goclass);
            else if(notice.noticeType == 5)
                map.put("image", R.mipmap.notice_routeplan);
            else if(notice.noticeType == 6)
                map.put("image", R.mipmap.notice_fsc);
            else if(notice.noticeType == 7)
                map.put("image", R.mipmap.notice_examscore);
            else if(notice.noticeType == 8)
                map.put("image", R.mipmap.notice_register);
            else if(notice.noticeType == 9)
                map.put("image", R.mipmap.notice_register);
            else if(notice.noticeType == 10)
                map.put("image", R.mipmap.notice_audit);
            else if(notice.noticeType == 11)
                map.put("image", R.mipmap.notice_audited);
            else if(notice.noticeType == 12)
                map.put("image", R.mipmap.notice_register);
            else if(notice.noticeType == 13)
                map.put("image", R.mipmap.notice_audit);
            else if(notice.noticeType == 14)
                map.put("image", R.mipmap.notice_audited);
            else if(notice.noticeType == 15)
                map.put("image", R.mipmap.notice_register);
            else if(notice.noticeType == 16)
                map.put("image", R.mipmap.notice_audit);
            else if(notice.noticeType == 17)
                map.put("image", R.mipmap.notice_news);
            else if(notice.noticeType == 18)
                map.put("image", R.mipmap.notice_audit);
            else if(notice.noticeType == 19)
                map.put("image", R.mipmap.notice_audit);
            else if(notice.noticeType == 20)
                map.put("image", R.mipmap.notice_audit);
            else
                map.put("image", R.mipmap.notice_default);
            map.put("noticeID", notice.noticeID);
            map.put("noticeType", notice.noticeType);
            map.put("title", notice.title);
            map.put("content", notice.content);
            // Keeps characters 5 to 9 of sendTime, so sendTime needs at least ten characters or
            // substring throws.
            map.put("sendtime", notice.sendTime.substring(5, 10));
            map.put("state", notice.state);
            itemList.add(map);
        }
        // The lock is released before the extra row is added, because that row touches only
        // itemList.
        Transaction.noticeLock.readLock().unlock();
        // trailing "delete all" entry, marked by noticeID 0
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The id is boxed as a Long because getView and the click handler cast it to Long. State 2
        // keeps the unread badge off this row.
        map.put("image", R.mipmap.notice_default);
        map.put("noticeID", 0L);
        map.put("noticeType", 0);
        map.put("title", "全部删除");
        map.put("content", "全部删除");
        map.put("sendtime", "");
        map.put("state", 2);
        itemList.add(map);
    }

    /**
     * dp 2 px
     *
     * @param dp
     */
    private int dp2px(int dp) {
        // Scales by the display density and truncates to int; at density 2.0, 90 dp gives 180 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Holder for one row's views plus the map the row currently shows. It is stored as the row
     * view's tag and read back by the item click handler.
     */
    class NoticeItem
    {
        public RelativeLayout item_left;
        public RelativeLayout item_right;
        public ImageView image;
        public TextView title;
        public TextView content;
        public TextView state;
        public TextView time;
        /**
         * Reassigned on every getView call, including for recycled views, so a click always reads
         * the map that was bound last.
         */
        public HashMap<String, Object> hashNotice = null;
    }

    /**
     * Reads itemList directly, and each item's id equals its position.
     */
    class MyNoticeAdapter extends BaseAdapter
    {
        private LayoutInflater layoutInflater;

        public MyNoticeAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return itemList.size();
        }

        public Object getItem(int position) {
            return itemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            NoticeItem items = null;
            // Views are inflated and looked up only when no recycled view is given; otherwise the
            // holder is taken from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.notice_item, null);
                items= new NoticeItem();
                items.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
                items.item_right = (RelativeLayout)convertView.findViewById(R.id.item_right);
                items.image = (ImageView)convertView.findViewById(R.id.NoticeItemImg);
                items.title = (TextView)convertView.findViewById(R.id.NoticeItemText);
                items.content = (TextView)convertView.findViewById(R.id.NoticeItemContent);
                items.state = (TextView)convertView.findViewById(R.id.NoticeItemState);
                items.time = (TextView)convertView.findViewById(R.id.NoticeItemTime);
                items.hashNotice = itemList.get(position);
                convertView.setTag(items);
            }
            else {
                items = (NoticeItem)convertView.getTag();
                items.hashNotice = itemList.get(position);
            }
            long noticeID = (Long)itemList.get(position).get("noticeID");
            items.image.setBackgroundResource((Integer) itemList.get(position).get("image"));
            items.title.setText((String)itemList.get(position).get("title"));
            items.content.setText((String)itemList.get(position).get("content"));
            // For the delete-all row, the icon, content, time and badge are hidden and a larger
            // title is centred. Each branch sets both text size and gravity, and the other branch
            // makes the views visible again, because a recycled view may still carry the other row
            // kind's settings.
            if(noticeID == 0) {
                items.image.setVisibility(View.GONE);
                items.content.setVisibility(View.GONE);
                items.time.setVisibility(View.GONE);
                items.item_right.setVisibility(View.GONE);
                items.title.setTextSize(20.0f);
                items.title.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else {
                items.title.setTextSize(16.0f);
                items.title.setGravity(Gravity.LEFT);
                items.image.setVisibility(View.VISIBLE);
                items.content.setVisibility(View.VISIBLE);
                items.time.setVisibility(View.VISIBLE);
                // A state below 2 counts as unread and shows the badge.
                if ((Integer)itemList.get(position).get("state") < 2) {
                    items.state.setText("未读");
                    items.item_right.setVisibility(View.VISIBLE);
                } else {
                    items.state.setText("");
                    items.item_right.setVisibility(View.GONE);
                }
                items.time.setText((String) itemList.get(position).get("sendtime"));
            }
            return convertView;
        }
    }
}
