/*
 * A ScrollView that notifies a single registered ScrollViewChangeListener every time its scroll
 * offset changes. The listener is set through setScrollViewChangeListener, and setting another
 * one, or null, replaces it.
 */
package com.mobile.group.book.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * <br>类描述: 能滑动的ScrollView
 */
public class ScrollViewScrollCanListener extends ScrollView
{

    public ScrollViewScrollCanListener(Context context)
    {
        super(context);
    }


    public ScrollViewScrollCanListener(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public ScrollViewScrollCanListener(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private ScrollViewChangeListener mScrollViewChangeListener = null;

    public void setScrollViewChangeListener(ScrollViewChangeListener listener)
    {
        mScrollViewChangeListener = listener;

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires only when a listener is set; the flag passed is always true, whatever the new
        // offset is.
        if (mScrollViewChangeListener != null)
        {
            mScrollViewChangeListener.scrollListener(true);
        }
    }
}
