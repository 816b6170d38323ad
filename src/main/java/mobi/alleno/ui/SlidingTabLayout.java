/*
 * Horizontally scrolling tab row bound to a ViewPager. setViewPager inflates one tab per adapter
 * page into an inner TabStrip and registers a page listener. Page scrolls feed the strip's
 * position and offset and scroll the row, and page selections set each tab's selected state.
 * setCustomTabView and setDistributeEvenly only take effect when setViewPager builds the tabs,
 * while a colorizer applies on the next draw.
 */
package mobi.alleno.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.alleno.R;

/**
 * A row of tabs, one per page of a ViewPager, with an indicator under the selected tab that
 * follows swipes. A tap on a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for the tab at a position.
     */
    public interface TabColorizer {
        /**
         * Called on every indicator draw, with the strip's current position.
         */
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    /**
     * Both are read only in populateTabStrip and inflation fails while they are 0, so
     * setCustomTabView has to come before setViewPager.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    /**
     * The same instance is used for adding and removing, so it can be detached from an old pager.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.setPosition(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // The selected state lets tab layouts use state lists to style the current tab.
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width when its tabs are narrower, which evenly
        // weighted tabs need in order to share that width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Each tab is inflated from layoutResId and its title set on the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * True gives every tab the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set first.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old tabs are removed first, so calling this again rebuilds the row instead of adding
        // to it.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        // A null pager leaves an empty row with no listener.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The pager's adapter must not be null at this point.
        final PagerAdapter adapter = viewPager.getAdapter();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = inflater.inflate(tabViewLayoutId, tabStrip, false);
            TextView title = (TextView) tab.findViewById(tabViewTextViewId);
            title.setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Inflating with tabStrip as the parent gives LinearLayout params; a width of 0
                // with weight 1 splits the width equally.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // onPageSelected fires only on later changes, so the starting tab is marked here.
            tab.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tab);
        }
        tabStrip.setPosition(viewPager.getCurrentItem(), 0);
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Puts the tab's left edge at the scroll origin, shifted by the drag fraction; for
            // example, a tab at 200 px that is 100 px wide and dragged half-way scrolls to 250,
            // which HorizontalScrollView clamps to its range.
            scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
        }
    }

    /**
     * Holds the tabs and draws the indicator under the selected one, sliding towards the next tab
     * while a page is dragged.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private final int thickness;
        private final int defaultColor;
        private TabColorizer colorizer;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // 3 dp in pixels, for example 6 px at density 2.
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
            defaultColor = ContextCompat.getColor(context, R.color.app_color_accent);
        }

        void setPosition(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawn after the tabs, so a tab's background cannot hide it.
            super.dispatchDraw(canvas);
            View tab = getChildAt(position);
            // When there is no tab at the position, as before any tabs exist, no indicator is
            // drawn.
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            if (offset > 0 && next != null) {
                // For example, a tab spanning 0 to 100 and a next tab spanning 100 to 250 at
                // offset 0.25 give a left of 25 and a right of 137.5.
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // The colour depends on the position alone, so it does not blend between tabs during a
            // drag.
            paint.setColor(colorizer != null ? colorizer.getIndicatorColor(position) : defaultColor);
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
