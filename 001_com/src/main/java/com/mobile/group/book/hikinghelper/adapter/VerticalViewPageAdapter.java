/*
 * Serves a fixed list of ready-made Views as pager pages. instantiateItem adds the page's View to
 * the container and returns that View as the page key. destroyItem removes it again, and
 * isViewFromObject matches a page View to its key by identity.
 */
package com.mobile.group.book.hikinghelper.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.mobile.group.book.hikinghelper.widget.PagerAdapter;

import java.util.List;

public class VerticalViewPageAdapter extends PagerAdapter {

    private List<View> verticalViewPagerList;

    public VerticalViewPageAdapter(List<View> list) {
        verticalViewPagerList = list;
    }

    @Override
    public int getCount() {
        return verticalViewPagerList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        container.removeView(verticalViewPagerList.get(position % verticalViewPagerList.size()));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(verticalViewPagerList.get(position % verticalViewPagerList.size()));
        return verticalViewPagerList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works here only because instantiateItem returns the View itself as the key.
        return view == object;
    }
}
