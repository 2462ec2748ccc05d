/*
 * A vertical LinearLayout with a zero-height header container above the content view, turning a
 * downward drag at the top of the content into header height. onInterceptTouchEvent takes over the
 * gesture once checkStartDrag sees a real pull. onTouchEvent then sizes the container from drag
 * distance over FRICTION, and on release either holds the header at its natural height and calls
 * onRefresh or collapses it. While mRefreshing is set both methods give up events until
 * refreshOver clears it, and dispatchTouchEvent watches every event for taps on its own.
 */
package com.mobile.group.book.ott.widget.refresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 下拉刷新的容器：上面是头部（DefaultHeadView），下面是内容控件。
 * 内容到顶时往下拉，头部跟着拉出；拉过头部的高度松手就开始刷新，回调onRefresh，
 * 调用refreshOver后收起。在列表上轻点一下回调otherOperation。
 */
public abstract class RefreshLayout extends LinearLayout {

	/** 拉动距离和手指移动距离的比例 */
	private static final float FRICTION = 2.0f;

	public interface OnRefreshListener {
		/** 开始刷新 */
		void onRefresh();

		/** 刷新结束 */
		void onRefreshOver();

		/** 正在下拉，distance为头部拉出的高度 */
		void onPullDown(float distance);

		/** 在列表上轻点 */
		void otherOperation();
	}

	private final FrameLayout mHeadContainer;
	private final DefaultHeadView mHeadView;
	private final View mRefreshView;
	private final int mTouchSlop;
	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;

	private float mInitialMotionY;
	private boolean mIsBeingDragged;
	private float mTapDownX, mTapDownY;
	private boolean mTapMoved;

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// One threshold serves both tap detection and the start of a drag.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// 头部放在高度可变的容器底部，容器的高度就是拉出的距离
		mHeadContainer = new FrameLayout(context);
		mHeadView = new DefaultHeadView(context);
		mHeadContainer.addView(mHeadView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Height 0 hides the header; setHeadHeight grows it as the user pulls.
		addView(mHeadContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		mRefreshView = createRefreshView(context, attrs);
		// Height 0 with weight 1 makes the content fill what the header leaves, so it shrinks as
		// the header grows.
		addView(mRefreshView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** 生成内容控件 */
	protected abstract View createRefreshView(Context context, AttributeSet attrs);

	/** 内容是否已经在最顶上 */
	protected abstract boolean isReadyForPull();

	public View getRefreshView() {
		return mRefreshView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void refreshOver() {
		mRefreshing = false;
		setHeadHeight(0);
		mHeadView.normal();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefreshOver();
		}
	}

	/**
	 * UNSPECIFIED specs give the header's natural height regardless of the container, and this
	 * height is the refresh threshold; it is re-measured on every call.
	 */
	private int getHeadContentHeight() {
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return mHeadView.getMeasuredHeight();
	}

	private void setHeadHeight(int height) {
		ViewGroup.LayoutParams lp = mHeadContainer.getLayoutParams();
		lp.height = height;
		mHeadContainer.setLayoutParams(lp);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 轻点：按下到抬起都没有移动
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTapDownX = ev.getX();
			mTapDownY = ev.getY();
			mTapMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Either axis counts: with a slop of 16px, a 20px sideways move already cancels the
			// tap.
			if (Math.abs(ev.getX() - mTapDownX) > mTouchSlop || Math.abs(ev.getY() - mTapDownY) > mTouchSlop) {
				mTapMoved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// mRefreshing is not checked here, so a tap reports otherOperation even during a
			// refresh.
			if (!mTapMoved && mOnRefreshListener != null) {
				mOnRefreshListener.otherOperation();
			}
			break;
		}
		// Always passed on, so the content and onInterceptTouchEvent still see every event.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// During a refresh the content keeps all touches, so the list can still be scrolled.
		if (mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true once dragging starts cancels the gesture in the content and sends later
		// events to onTouchEvent.
		return mIsBeingDragged;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 内容控件没有接收触摸时，事件直接到这里
		if (mRefreshing) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mInitialMotionY = ev.getY();
			mIsBeingDragged = false;
			// Claiming DOWN keeps this layout receiving the rest of a gesture that no child
			// consumed.
			return true;
		}
		if (!mIsBeingDragged) {
			if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				checkStartDrag(ev);
			}
			return true;
		}
		// A finger 300px below the drag start gives 150px; moving above the start clamps to 0.
		int distance = Math.max(0, Math.round((ev.getY() - mInitialMotionY) / FRICTION));
		// With a 120px header, a 150px pull is enough, so releasing would start a refresh.
		boolean pulledEnough = distance >= getHeadContentHeight();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setHeadHeight(distance);
			if (pulledEnough) {
				mHeadView.releaseToRefresh();
			} else {
				mHeadView.pullToRefresh();
			}
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onPullDown(distance);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			// CANCEL never starts a refresh, even when pulled far enough.
			if (pulledEnough && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				mRefreshing = true;
				// The header snaps back to its natural height and stays there until refreshOver.
				setHeadHeight(getHeadContentHeight());
				mHeadView.refreshing();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else {
				setHeadHeight(0);
				mHeadView.normal();
			}
			break;
		}
		return true;
	}

	/**
	 * 往下移动超过touchSlop且内容在顶时开始拉动，从这里开始算拉动距离
	 */
	private void checkStartDrag(MotionEvent ev) {
		if (!mIsBeingDragged && ev.getY() - mInitialMotionY > mTouchSlop && isReadyForPull()) {
			mIsBeingDragged = true;
			// Distance is counted from the point past the slop, not from DOWN, so the header does
			// not jump by slop/FRICTION when the pull begins.
			mInitialMotionY = ev.getY();
		}
	}
}
