// Stand-in for the support library's ViewPager. Keeps the current page and its neighbours, lays page p at p * width
// and scrolls there with the Scroller mScroller (which callers may swap by reflection).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no onSaveInstanceState or onRestoreInstanceState here, so the current page is not
 * restored after the activity is recreated, unlike in the library's ViewPager.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrollStateChanged(int state);

        void onPageScrolled(int position, float offset, int offsetPixels);

        void onPageSelected(int position);
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private Scroller mScroller;
    private PagerAdapter adapter;
    private final SparseArray<Object> items = new SparseArray<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private PageTransformer transformer;
    private boolean reverseDrawing;
    private int current;
    private int state = SCROLL_STATE_IDLE;
    private float downX, downY, lastX;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library's ViewPager settles with its own quintic ease-out interpolator and a
        // duration based on distance and fling speed. Here it uses DecelerateInterpolator and the
        // Scroller's default startScroll duration.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                this.adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
            }
            this.adapter.finishUpdate(this);
            items.clear();
        }
        this.adapter = adapter;
        current = 0;
        mScroller.abortAnimation();
        scrollTo(0, 0);
        if (adapter != null) {
            dataSetChanged();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != current;
        current = item;
        int dx = item * getWidth() - getScrollX();
        boolean animate = smoothScroll && dx != 0 && getWidth() > 0;
        if (getWidth() == 0) {
            requestLayout(); // pages are made and placed on the first layout
        } else {
            populate();
        }
        if (animate) {
            mScroller.startScroll(getScrollX(), 0, dx, 0);
            setState(SCROLL_STATE_SETTLING);
            removeCallbacks(settle);
            postOnAnimation(settle);
        }
        if (changed) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageSelected(item);
            }
        }
        if (getWidth() > 0 && !animate) {
            mScroller.abortAnimation();
            scrollTo(item * getWidth(), 0);
            setState(SCROLL_STATE_IDLE);
        }
    }

    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        this.transformer = transformer;
        this.reverseDrawing = reverseDrawingOrder;
        setChildrenDrawingOrderEnabled(transformer != null);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * In this stub this runs only from setAdapter. The library's ViewPager also runs it when the
     * adapter calls notifyDataSetChanged, and then asks getItemPosition where each page went.
     */
    void dataSetChanged() {
        if (getWidth() > 0) {
            populate();
            if (mScroller.isFinished()) {
                scrollTo(current * getWidth(), 0);
            }
        }
        requestLayout();
    }

    // Makes the current page and its neighbours through the adapter and drops the others
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        current = Math.max(0, Math.min(current, count - 1));
        // This stub always keeps one page on each side. The library keeps setOffscreenPageLimit
        // pages (one by default) and brackets the changes with startUpdate, which is not called
        // here.
        int first = Math.max(0, current - 1);
        int last = Math.min(count - 1, current + 1);
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if (position < first || position > last) {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (items.get(position) == null) {
                items.put(position, adapter.instantiateItem(this, position));
            }
        }
        adapter.setPrimaryItem(this, current, items.get(current));
        adapter.finishUpdate(this);
    }

    private int positionOf(View child) {
        for (int i = 0; i < items.size(); i++) {
            if (adapter.isViewFromObject(child, items.valueAt(i))) {
                return items.keyAt(i);
            }
        }
        return -1;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageScrollStateChanged(newState);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        populate();
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position >= 0) {
                int left = position * width + getPaddingLeft();
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
        transformPages();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScroller.abortAnimation();
        scrollTo(current * w, 0);
    }

    // Steps the scroll mScroller, one frame at a time
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                if (mScroller.isFinished()) {
                    setState(SCROLL_STATE_IDLE);
                } else {
                    postOnAnimation(this);
                }
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width > 0) {
            int position = l / width;
            int offsetPixels = l - position * width;
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
            }
            transformPages();
        }
    }

    private void transformPages() {
        if (transformer != null && getWidth() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                transformer.transformPage(child, (float) (child.getLeft() - getPaddingLeft() - getScrollX()) / getWidth());
            }
        }
    }

    // With a transformer, pages are drawn from left to right (or the reverse)
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int wanted = reverseDrawing ? childCount - 1 - i : i;
        for (int k = 0; k < childCount; k++) {
            int rank = 0;
            for (int j = 0; j < childCount; j++) {
                int lj = getChildAt(j).getLeft(), lk = getChildAt(k).getLeft();
                if (lj < lk || lj == lk && j < k) {
                    rank++;
                }
            }
            if (rank == wanted) {
                return k;
            }
        }
        return i;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                if (state == SCROLL_STATE_SETTLING) {
                    mScroller.abortAnimation(); // catch the page while it settles
                    setState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Horizontal drags are taken without asking children whether they can scroll,
                // unlike the library, which leaves the gesture to a horizontally scrollable child.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    lastX = ev.getX();
                    setState(SCROLL_STATE_DRAGGING);
                }
                break;
        }
        return state == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0 || getWidth() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        // Only the first pointer's x is used; the library tracks the active pointer id across
        // multi-touch.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (state != SCROLL_STATE_DRAGGING && Math.abs(ev.getX() - downX) > touchSlop) {
                    setState(SCROLL_STATE_DRAGGING);
                }
                if (state == SCROLL_STATE_DRAGGING) {
                    int max = (adapter.getCount() - 1) * getWidth();
                    // The scroll is clamped at both ends, without the library's edge glow.
                    scrollTo((int) Math.max(0, Math.min(max, getScrollX() + lastX - ev.getX())), 0);
                    lastX = ev.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == SCROLL_STATE_DRAGGING) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    float moved = (float) (getScrollX() - current * getWidth()) / getWidth();
                    int target = current;
                    // The library also requires the drag to cover a minimum fling distance before
                    // speed decides. Here any fling above the minimum speed goes to the neighbour
                    // it moves toward, provided the page has moved that way.
                    if (Math.abs(velocity) > minFlingVelocity) {
                        target = velocity < 0 ? (moved > 0 ? current + 1 : current) : (moved < 0 ? current - 1 : current);
                    } else if (Math.abs(moved) > 0.5f) {
                        target = moved > 0 ? current + 1 : current - 1;
                    }
                    setCurrentItem(target, true);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }
}
