/*
 * Holds a single public SlideView reference for callers to pass around.
 */
package com.mobile.group.book.widget;

public class SlideBean {
    public SlideView slideView;
}
