// Stand-in for the design library's TabLayout. Child 0 is the strip of tab views; each tab view holds its title
// TextView.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final int position;

        Tab(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private int indicatorHeight;
    private ColorStateList textColors;
    private int mode = MODE_FIXED;
    private int selected = -1;
    private float scrollPosition;
    private OnTabSelectedListener listener;
    private ViewPager pager;

    /**
     * XML attributes such as tabMode, tabIndicatorColor and tabTextColor are not read in this
     * stub, unlike the design library's TabLayout, which applies them. Here the mode stays fixed,
     * the indicator is 2dp in colorAccent, and the text colors keep their defaults until the
     * setters are called.
     */
    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        indicatorHeight = dpToPx(2);
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        indicatorPaint.setColor(accent.data);
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                drawIndicator(canvas);
            }
        };
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // Under the selected tab, sliding with the pager
    private void drawIndicator(Canvas canvas) {
        int index = (int) scrollPosition;
        View tab = strip.getChildAt(index);
        if (tab != null) {
            float fraction = scrollPosition - index;
            View next = strip.getChildAt(index + 1);
            float left = tab.getLeft(), right = tab.getRight();
            if (next != null && fraction > 0) {
                left += fraction * (next.getLeft() - left);
                right += fraction * (next.getRight() - right);
            }
            canvas.drawRect(left, strip.getHeight() - indicatorHeight, right, strip.getHeight(), indicatorPaint);
        }
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        strip.invalidate();
    }

    public void setSelectedTabIndicatorHeight(int height) {
        indicatorHeight = height;
        strip.invalidate();
    }

    public void setTabTextColors(int normalColor, int selectedColor) {
        textColors = new ColorStateList(new int[][] {{android.R.attr.state_selected}, {}}, new int[] {selectedColor, normalColor});
        for (int i = 0; i < strip.getChildCount(); i++) {
            ((TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(0)).setTextColor(textColors);
        }
    }

    public void setTabMode(int mode) {
        this.mode = mode;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setLayoutParams(tabLayoutParams());
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    // One tab per page, titled by the adapter; tabs and pager follow each other
    public void setupWithViewPager(ViewPager viewPager) {
        pager = viewPager;
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            addTab(adapter.getPageTitle(i));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                scrollPosition = position + offset;
                strip.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        selected = viewPager.getCurrentItem();
        scrollPosition = selected;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == selected);
        }
    }

    private LinearLayout.LayoutParams tabLayoutParams() {
        return mode == MODE_FIXED ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private void addTab(CharSequence title) {
        final int position = strip.getChildCount();
        LinearLayout tab = new LinearLayout(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        tab.setMinimumHeight(dpToPx(48));
        // The label is a plain TextView, whereas the library styles tab text with its tab text
        // appearance, which is all caps by default.
        TextView label = new TextView(getContext());
        label.setText(title);
        if (textColors != null) {
            label.setTextColor(textColors);
        }
        tab.addView(label);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == selected) {
                    if (listener != null) {
                        listener.onTabReselected(new Tab(position));
                    }
                } else if (pager != null) {
                    pager.setCurrentItem(position, true);
                } else {
                    select(position);
                }
            }
        });
        strip.addView(tab, tabLayoutParams());
    }

    private void select(int position) {
        if (position == selected) {
            return;
        }
        int previous = selected;
        selected = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
        }
        View tab = strip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        if (pager == null) {
            scrollPosition = position;
            strip.invalidate();
        }
        // Each callback gets a new Tab that holds only the position, whereas the library passes
        // the same Tab object, with its text, for a given tab every time.
        if (listener != null) {
            if (previous >= 0) {
                listener.onTabUnselected(new Tab(previous));
            }
            listener.onTabSelected(new Tab(position));
        }
    }
}
