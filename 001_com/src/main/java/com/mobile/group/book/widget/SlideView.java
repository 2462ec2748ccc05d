package com.mobile.group.book.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.mobile.group.book.R;

/**
 * 可以向左滑动的行：左滑时内容移开，露出右边的删除区（R.id.holder）。
 * 自己处理横向拖动，放在普通ListView里使用。
 */
public class SlideView extends LinearLayout {

	/** 已关闭 */
	public static final int SLIDE_STATUS_OFF = 0;
	/** 开始滑动 */
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	/** 已打开 */
	public static final int SLIDE_STATUS_ON = 2;

	private final FrameLayout mViewContent;
	private final View mHolder;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private OnSlideListener mOnSlideListener;

	private float mDownX, mDownY, mLastX;
	private boolean mIsSliding;

	public interface OnSlideListener {
		/**
		 * @param status SLIDE_STATUS_OFF, SLIDE_STATUS_START_SCROLL或SLIDE_STATUS_ON
		 */
		void onSlide(View view, int status);
	}

	public SlideView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.slide_view_merge, this);
		mViewContent = (FrameLayout) findViewById(R.id.view_content);
		mHolder = findViewById(R.id.holder);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContentView(View view) {
		mViewContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/**
	 * 收起删除区，已经收起时什么也不做
	 */
	public void shrink() {
		if (getScrollX() != 0 || !mScroller.isFinished()) {
			smoothScrollTo(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 内容里有可点击的控件时，横向拖动从这里接过来
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startTouch(ev);
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE && !mIsSliding) {
			checkStartSlide(ev);
		}
		return mIsSliding;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsSliding) {
				checkStartSlide(ev);
			}
			if (mIsSliding) {
				int scrollX = (int) (getScrollX() + mLastX - ev.getX());
				scrollTo(Math.max(0, Math.min(mHolder.getWidth(), scrollX)), 0);
			}
			mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsSliding) {
				mIsSliding = false;
				getParent().requestDisallowInterceptTouchEvent(false);
				// 拉出一半以上就完全打开，否则收回
				boolean open = getScrollX() > mHolder.getWidth() / 2;
				smoothScrollTo(open ? mHolder.getWidth() : 0);
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startTouch(MotionEvent ev) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastX = mDownX;
		mIsSliding = false;
	}

	private void checkStartSlide(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if (dx > mTouchSlop && dx > dy) {
			mIsSliding = true;
			mLastX = ev.getX();
			// 横向拖动期间不让ListView上下滚动
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
			}
		}
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		mScroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
