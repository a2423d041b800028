// Stand-in for the swipe-menu list library, which no registry serves here. Written from the
// app's callers (NoticeActivity), not from the library's source.
package com.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.example.thinkpad.jlhsapp.OnRefreshListener;

/**
 * A ListView whose rows open a menu when swiped to the left, plus a "load more" footer.
 *
 * Rows: setAdapter wraps the given adapter so each row view is a SwipeMenuLayout around the
 * adapter's view. The SwipeMenuCreator builds one menu per row view, with the row's view type in
 * the menu. A left swipe opens the row's menu and a right swipe, or a touch anywhere else,
 * closes it. At most one row is open. A tap on a menu button calls the OnMenuItemClickListener
 * with (row position, menu, button index), and the menu closes unless the listener returns
 * true. A plain tap on a row still reaches the OnItemClickListener, with the SwipeMenuLayout as
 * the view.
 *
 * Footer: setOnRefreshListener adds a footer row, hidden at first. When a scroll comes to rest
 * with the list at its end, the footer shows "正在加载..." and onLoadingMore is called once.
 * It stays in that loading state until hideFooterView, and tapping the shown footer calls
 * onLoadingMore again. loadMore() does the same as reaching the end. The footer is not an
 * enabled adapter item, so it never reaches the OnItemClickListener.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Return true to keep the menu open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_SWALLOW = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnRefreshListener refreshListener;
    private OnScrollListener userScrollListener;

    private LinearLayout footerView;
    private TextView footerText;
    private boolean loading;

    private final int touchSlop;
    private int touchState = TOUCH_NONE;
    private float downX;
    private float downY;
    private int swipeStartOffset;
    private SwipeMenuLayout touchedLayout;
    private SwipeMenuLayout openLayout;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && !canScrollList(1)) {
                    loadMore();
                }
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
            }
        });
    }

    // ---- menus ------------------------------------------------------------------------------

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        closeMenu();
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Closes whichever row menu is open. */
    public void closeMenu() {
        if (openLayout != null) {
            openLayout.closeMenu();
            openLayout = null;
        }
    }

    private final SwipeMenuLayout.MenuClickHandler menuClickHandler =
            new SwipeMenuLayout.MenuClickHandler() {
                @Override
                public void onMenuButtonClick(SwipeMenuLayout layout, int index) {
                    boolean keepOpen = false;
                    if (menuItemClickListener != null) {
                        keepOpen = menuItemClickListener.onMenuItemClick(layout.getPosition(),
                                layout.getMenu(), index);
                    }
                    if (!keepOpen) {
                        layout.closeMenu();
                        if (openLayout == layout) {
                            openLayout = null;
                        }
                    }
                }
            };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchState = TOUCH_NONE;
                downX = x;
                downY = y;
                View child = getChildAt(pointToPosition((int) x, (int) y) - getFirstVisiblePosition());
                touchedLayout = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                if (openLayout != null && openLayout.isOpen()) {
                    if (touchedLayout == openLayout && openLayout.isInMenu(x - openLayout.getLeft())) {
                        // Goes on to the menu button, unless it turns into a swipe.
                        return super.dispatchTouchEvent(ev);
                    }
                    // A touch outside the open menu only closes it.
                    closeMenu();
                    touchState = TOUCH_SWALLOW;
                    return true;
                }
                openLayout = null;
                return super.dispatchTouchEvent(ev);
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchState == TOUCH_SWALLOW) {
                    return true;
                }
                float dx = x - downX;
                if (touchState == TOUCH_SWIPE) {
                    touchedLayout.setOffset(swipeStartOffset - (int) dx);
                    return true;
                }
                float dy = y - downY;
                boolean startSwipe = touchedLayout != null && touchedLayout.hasMenu()
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                        && (dx < 0 || touchedLayout.isOpen());
                if (startSwipe) {
                    touchState = TOUCH_SWIPE;
                    swipeStartOffset = touchedLayout.getOffset();
                    touchedLayout.setOffset(swipeStartOffset - (int) dx);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // The list and the row's children must not turn this gesture into a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int state = touchState;
                touchState = TOUCH_NONE;
                if (state == TOUCH_SWALLOW) {
                    return true;
                }
                if (state == TOUCH_SWIPE) {
                    if (touchedLayout.getOffset() * 2 > touchedLayout.getMenuWidth()) {
                        touchedLayout.openMenu();
                        openLayout = touchedLayout;
                    } else {
                        touchedLayout.closeMenu();
                        if (openLayout == touchedLayout) {
                            openLayout = null;
                        }
                    }
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
            default:
                return touchState != TOUCH_NONE || super.dispatchTouchEvent(ev);
        }
    }

    // ---- load-more footer -------------------------------------------------------------------

    /** Adds the footer on the first call. Later calls only replace the listener. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        if (footerView == null) {
            Context context = getContext();
            footerView = new LinearLayout(context);
            footerView.setGravity(Gravity.CENTER);
            footerText = new TextView(context);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            footerText.setPadding(pad, pad, pad, pad);
            footerText.setText("正在加载...");
            footerText.setVisibility(View.GONE);
            footerView.addView(footerText);
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (footerText.getVisibility() == View.VISIBLE && refreshListener != null) {
                        refreshListener.onLoadingMore();
                    }
                }
            });
            addFooterView(footerView, null, false);
        }
    }

    /**
     * Shows the footer and calls onLoadingMore, unless there is no listener or a load is already
     * under way.
     */
    public void loadMore() {
        if (refreshListener == null || footerView == null || loading) {
            return;
        }
        loading = true;
        footerText.setVisibility(View.VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    setSelection(getCount() - 1);
                }
            }
        });
        refreshListener.onLoadingMore();
    }

    /** Ends the loading state and hides the footer until the end is reached again. */
    public void hideFooterView() {
        loading = false;
        if (footerText != null) {
            footerText.setVisibility(View.GONE);
        }
    }

    /** Whether the footer is shown, that is, a load is under way. */
    public boolean isLoadingMore() {
        return loading;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    // ---- adapter wrapper --------------------------------------------------------------------

    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                layout.setContentView(inner.getView(position, layout.getContentView(), parent));
                if (layout.getPosition() != position) {
                    layout.closeMenu();
                    if (openLayout == layout) {
                        openLayout = null;
                    }
                }
            } else {
                View content = inner.getView(position, null, parent);
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(content, menu, menuClickHandler);
            }
            layout.setPosition(position);
            return layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }
    }
}
