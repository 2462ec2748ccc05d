/*
 * Shows the pull-to-refresh header. Each ILoadingLayout state call sets the title text. The
 * refreshing state also runs a frame animation on the arrow image until normal stops it.
 */
package com.mobile.group.book.ott.widget.refresh;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.group.book.R;

public class DefaultHeadView extends RelativeLayout implements
        ILoadingLayout {
    private TextView mTitle;
    private AnimationDrawable animation;

    public DefaultHeadView(Context context) {
        this(context , null);
        // Inflating the layout and looking up the title and animation happen only in this
        // constructor. The two-argument constructor only calls super.
        LayoutInflater.from(context).inflate(R.layout.head_layout , this);
        ImageView anim = (ImageView) findViewById(R.id.head_layout_left_arrow);
        // The cast needs the arrow image's drawable in head_layout to be an AnimationDrawable, or
        // a ClassCastException is thrown.
        animation = (AnimationDrawable) anim.getDrawable();
        mTitle = (TextView) findViewById(R.id.head_layout_title);
    }

    public DefaultHeadView(Context context , AttributeSet attrs) {
        super(context , attrs);
    }

    @Override
    public void pullToRefresh() {
        mTitle.setText("下拉刷新");
    }

    @Override
    public void releaseToRefresh() {
        mTitle.setText("松手刷新");
    }

    @Override
    public void refreshing() {
        mTitle.setText("正在刷新…");
        animation.start();
    }

    @Override
    public void normal() {
        // Halts the animation started by refreshing and resets to the same text as pullToRefresh.
        animation.stop();
        mTitle.setText("下拉刷新");
    }
}
