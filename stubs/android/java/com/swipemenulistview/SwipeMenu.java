// Stand-in for the swipe-menu list library, which no registry serves here. Written from the
// app's callers (NoticeActivity), not from the library's source.
package com.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items revealed behind one row, ordered left to right. Each row view gets its own
 * instance, built by the list's SwipeMenuCreator.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
