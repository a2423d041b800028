// Stand-in for the swipe-menu list library, which no registry serves here. Written from the
// app's callers (NoticeActivity), not from the library's source.
package com.swipemenulistview;

/**
 * Builds the menu for a row. SwipeMenuListView calls it once for each row view it creates.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
