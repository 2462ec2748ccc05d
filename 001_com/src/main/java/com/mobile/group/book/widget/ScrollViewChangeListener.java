/*
 * Callback that a scroll view invokes after its scroll position changes.
 */
package com.mobile.group.book.widget;

/**
 * <br>类描述: ScrollView滚动监听
 */
public interface ScrollViewChangeListener
{
    public void scrollListener(boolean isTop);

}
