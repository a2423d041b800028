// Stand-in for the swipe-menu list library, which no registry serves here. Written from the
// app's callers (NoticeActivity), not from the library's source.
package com.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The row view SwipeMenuListView hands to the ListView. It holds the adapter's own view
 * (getContentView) and, laid out just past its right edge, a strip with one button per menu
 * item. Swiping left slides both by getOffset() pixels, so the strip comes into view.
 * Opening and closing take effect at once, with no animation.
 *
 * The layout is not clickable itself. A tap on the content therefore reaches the ListView,
 * which calls its OnItemClickListener with this layout as the view.
 */
public class SwipeMenuLayout extends ViewGroup {

    /** Receives taps on the menu buttons. */
    interface MenuClickHandler {
        void onMenuButtonClick(SwipeMenuLayout layout, int index);
    }

    private View contentView;
    private final LinearLayout menuView;
    private final SwipeMenu menu;
    private final MenuClickHandler handler;
    private int position = -1;
    private int offset;

    SwipeMenuLayout(View contentView, SwipeMenu menu, MenuClickHandler handler) {
        super(contentView.getContext());
        this.menu = menu;
        this.handler = handler;
        menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            menuView.addView(createButton(items.get(i), i));
        }
        setContentView(contentView);
        addView(menuView);
    }

    private View createButton(SwipeMenuItem item, final int index) {
        Context context = getContext();
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        if (item.getTitle() != null) {
            button.setText(item.getTitle());
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
        button.setTextColor(item.getTitleColor());
        if (item.getBackground() != null) {
            button.setBackground(item.getBackground());
        }
        int width = item.getWidth();
        if (width <= 0) {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
                    context.getResources().getDisplayMetrics());
        }
        button.setLayoutParams(new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Not focusable, so the row still counts as having no focusable child and the ListView
        // keeps delivering item clicks for taps on the content.
        button.setFocusable(false);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.onMenuButtonClick(SwipeMenuLayout.this, index);
                }
            }
        });
        return button;
    }

    /** The adapter's own row view. Its tag is whatever the adapter set on it. */
    public View getContentView() {
        return contentView;
    }

    void setContentView(View view) {
        if (view == contentView) {
            return;
        }
        if (contentView != null) {
            removeView(contentView);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        contentView = view;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        addView(view, 0, lp);
        view.setTranslationX(-offset);
    }

    /** The strip of menu buttons, one child per SwipeMenuItem, in menu order. */
    public ViewGroup getMenuView() {
        return menuView;
    }

    public SwipeMenu getMenu() {
        return menu;
    }

    /** The adapter position this row shows now. */
    public int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    public boolean hasMenu() {
        return menuView.getChildCount() > 0;
    }

    /** Total width of the menu buttons in pixels, also the offset of a fully open row. */
    public int getMenuWidth() {
        int total = 0;
        for (int i = 0; i < menuView.getChildCount(); i++) {
            total += menuView.getChildAt(i).getLayoutParams().width;
        }
        return total;
    }

    /** How far, in pixels, the content is slid to the left. */
    public int getOffset() {
        return offset;
    }

    void setOffset(int value) {
        offset = Math.max(0, Math.min(value, getMenuWidth()));
        contentView.setTranslationX(-offset);
        menuView.setTranslationX(-offset);
    }

    public boolean isOpen() {
        return offset > 0;
    }

    public void openMenu() {
        setOffset(getMenuWidth());
    }

    public void closeMenu() {
        setOffset(0);
    }

    /** Whether x, in this view's coordinates, falls on the revealed part of the menu. */
    boolean isInMenu(float x) {
        return offset > 0 && x >= getWidth() - offset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? contentView.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        contentView.layout(0, 0, width, height);
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
    }
}
