package org.renvaren.app.android.scripture.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.renvaren.app.android.scripture.ResourceIds;

/**
 * The chapter selector's two tabs (chapters, verses): the pages are the pager's own children in the
 * layout, titled by their content descriptions.
 */
public class ViewPagerAdapter extends PagerAdapter {
    /**
     * Positions 0 and 1 map to these two views. Any other position goes out of bounds.
     */
    private static final int[] PAGE_IDS = { ResourceIds.ViewIds.scrollView1, ResourceIds.ViewIds.scrollView2 };
    private View layout;

    public ViewPagerAdapter(View layout) {
        this.layout = layout;
    }

    private View getPage(int position) {
        return layout.findViewById(PAGE_IDS[position]);
    }

    @Override
    public int getCount() {
        return PAGE_IDS.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is already a child of the layout, so it is returned without adding it to the
        // container.
        return getPage(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // the pages belong to the layout and stay in it
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object given to the pager is the page view itself.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getPage(position).getContentDescription();
    }
}
