/*
 * Provides the header or footer panel of a pull-to-refresh list. It is an outer frame whose height
 * the owner sets to the pull distance, holding a centred row with a small spinner and a two-line
 * label. The owner drives it through pullToRefresh, releaseToRefresh, refreshing and reset. These
 * only swap the main label among three stored texts and show or hide the spinner. getContentSize
 * tells the owner how far a pull must go.
 */
package com.mobile.group.book.widget.pulllistview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新的头部/上拉加载的底部：高度跟着拉动的距离变化，
 * 里面是转圈的进度条和提示文字（下面一行是最后更新时间）。
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private final LinearLayout mInnerLayout;
	private final ProgressBar mProgressBar;
	private final TextView mLabel;
	private final TextView mSubLabel;

	private CharSequence mPullLabel;
	private CharSequence mRefreshingLabel;
	private CharSequence mReleaseLabel;

	/**
	 * @param gravity 头部用Gravity.BOTTOM（从上往下拉出），底部用Gravity.TOP
	 */
	LoadingLayout(Context context, int gravity) {
		super(context);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		mInnerLayout = new LinearLayout(context);
		mInnerLayout.setOrientation(LinearLayout.HORIZONTAL);
		mInnerLayout.setGravity(Gravity.CENTER);
		mInnerLayout.setPadding(padding, padding, padding, padding);
		// Pinning the row to the given edge keeps it against the list content while the frame is
		// shorter than the row.
		addView(mInnerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));

		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgressBar.setVisibility(View.GONE);
		mInnerLayout.addView(mProgressBar);

		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		textLayout.setPadding(padding, 0, 0, 0);
		mLabel = new TextView(context);
		textLayout.addView(mLabel);
		mSubLabel = new TextView(context);
		mSubLabel.setVisibility(View.GONE);
		textLayout.addView(mSubLabel);
		mInnerLayout.addView(textLayout);
	}

	/**
	 * 内容完全露出时的高度，拉过这个距离松手就开始刷新
	 */
	int getContentSize() {
		// Measures the inner row unconstrained, so the result is its natural height whatever the
		// frame's current height, including 0. The sub label adds to it only when visible.
		mInnerLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return mInnerLayout.getMeasuredHeight();
	}

	void setHeight(int height) {
		// The frame must already have layout params, from its parent or set beforehand. The new
		// height takes effect on the next layout pass.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		setLayoutParams(lp);
	}

	void pullToRefresh() {
		mLabel.setText(mPullLabel);
	}

	void releaseToRefresh() {
		mLabel.setText(mReleaseLabel);
	}

	void refreshing() {
		mLabel.setText(mRefreshingLabel);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	void reset() {
		mLabel.setText(mPullLabel);
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mSubLabel.setText(label);
		// A null or empty label hides the second line, so it adds no height in getContentSize.
		mSubLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		mProgressBar.setIndeterminateDrawable(drawable);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		// Shown at once, because this is the idle text that reset() also returns to.
		mLabel.setText(pullLabel);
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		// Stored only; the text appears when refreshing() is called.
		mRefreshingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mLabel.setTypeface(tf);
		mSubLabel.setTypeface(tf);
	}
}
