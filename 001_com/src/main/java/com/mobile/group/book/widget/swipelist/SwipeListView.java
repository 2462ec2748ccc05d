/*
 * Adds swipe-to-reveal to a RecyclerView whose rows hold a background child first and a front
 * child last. An item-touch listener registered in the constructor records the row under each
 * touch and decides on MOVE whether the gesture is a horizontal swipe. It then moves the front
 * child, clamped between its rest place and the open distance, and snaps it open or shut on
 * release. mOpenedPosition holds the single open position; opening another row closes it first,
 * and onChildAttachedToWindow reapplies it to recycled rows. Taps are split into front-view and
 * back-view clicks for the listener.
 */
package com.mobile.group.book.widget.swipelist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 可以左滑露出删除按钮的列表。每行的根布局是一个ViewGroup，
 * 第一个子控件是底下的背景（删除），最后一个子控件是盖在上面的前景；
 * 左滑时前景向左移开，只留下offsetLeft宽，露出背景。同一时间只有一行是打开的。
 */
public class SwipeListView extends RecyclerView {

	/** onStartOpen的action：滑开露出背景 */
	public static final int SWIPE_ACTION_REVEAL = 0;

	/**
	 * Duration in milliseconds of every snap animation.
	 */
	private static final int ANIMATION_TIME = 200;

	private final int mTouchSlop;
	/**
	 * Width the front keeps on screen when open. The default 0 lets the front slide its whole row
	 * width.
	 */
	private float mOffsetLeft;
	private BaseSwipeListViewListener mSwipeListViewListener;
	/**
	 * Adapter position of the open row, or NO_POSITION when no row is open.
	 */
	private int mOpenedPosition = NO_POSITION;

	private float mDownX, mDownY;
	private View mDownView;
	private int mDownPosition = NO_POSITION;
	private boolean mSwiping;
	/**
	 * Front translation when the swipe began, so dragging an open row continues from where it
	 * rests.
	 */
	private float mStartTranslation;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 先于外面加的点击监听，这样滑动和点击背景不会被当成点击行
		addOnItemTouchListener(new SwipeTouchListener());
	}

	/**
	 * 打开后前景留在左边的宽度，即行宽减去背景按钮的宽度
	 */
	public void setOffsetLeft(float offsetLeft) {
		mOffsetLeft = offsetLeft;
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
		mSwipeListViewListener = swipeListViewListener;
	}

	public boolean isOpen(int position) {
		return position != NO_POSITION && position == mOpenedPosition;
	}

	/**
	 * 收回所有打开的行
	 */
	public void closeOpenedItems() {
		int position = mOpenedPosition;
		// Cleared before animating, so isOpen is false for every row by the time the listener
		// runs.
		mOpenedPosition = NO_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			View front = getFrontView(getChildAt(i));
			if (front != null && front.getTranslationX() != 0) {
				front.animate().translationX(0).setDuration(ANIMATION_TIME);
			}
		}
		if (position != NO_POSITION && mSwipeListViewListener != null) {
			mSwipeListViewListener.onClosed(position, false);
		}
	}

	@Override
	public void onChildAttachedToWindow(View child) {
		super.onChildAttachedToWindow(child);
		// 复用的行要按它现在的位置摆好前景
		View front = getFrontView(child);
		if (front != null) {
			front.animate().cancel();
			// A recycled view would otherwise keep the translation of the row it showed before.
			front.setTranslationX(isOpen(getChildAdapterPosition(child)) ? -getOpenDistance(child) : 0);
		}
	}

	private View getFrontView(View row) {
		if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
			ViewGroup group = (ViewGroup) row;
			return group.getChildAt(group.getChildCount() - 1);
		}
		return null;
	}

	private float getOpenDistance(View row) {
		// Example: a 360 px row with offsetLeft 200 opens by 160 px. An offsetLeft wider than the
		// row gives 0, so that row cannot open.
		return Math.max(0, row.getWidth() - mOffsetLeft);
	}

	private class SwipeTouchListener implements OnItemTouchListener {

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = e.getX();
				mDownY = e.getY();
				mSwiping = false;
				mDownView = findChildViewUnder(e.getX(), e.getY());
				// Kept for the whole gesture, so the down row decides which front moves even if
				// the finger leaves it.
				mDownPosition = mDownView == null ? NO_POSITION : getChildAdapterPosition(mDownView);
				return false;
			case MotionEvent.ACTION_MOVE:
				View front = mDownView == null ? null : getFrontView(mDownView);
				if (front == null || mDownPosition == NO_POSITION) {
					return false;
				}
				float dx = e.getX() - mDownX;
				float dy = e.getY() - mDownY;
				// A gesture counts as horizontal only past the slop and when more sideways than
				// vertical; otherwise vertical scrolling goes on.
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					mSwiping = true;
					mStartTranslation = front.getTranslationX();
					if (isOpen(mDownPosition)) {
						if (mSwipeListViewListener != null) {
							mSwipeListViewListener.onStartClose(mDownPosition, dx > 0);
						}
					} else {
						// Closes any other open row before this one opens, keeping at most one row
						// open.
						closeOpenedItems();
						if (mSwipeListViewListener != null) {
							mSwipeListViewListener.onStartOpen(mDownPosition, SWIPE_ACTION_REVEAL, dx > 0);
						}
					}
					// Returning true makes this listener receive the rest of the gesture through
					// onTouchEvent.
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
				if (mDownView == null || mDownPosition == NO_POSITION
						|| Math.abs(e.getX() - mDownX) > mTouchSlop || Math.abs(e.getY() - mDownY) > mTouchSlop) {
					return false;
				}
				View downFront = getFrontView(mDownView);
				// Compares the row-relative tap X with the front's visible right edge. Example: a
				// front right of 360 translated by -160 ends at 200, so a tap at 250 lands on the
				// background.
				if (downFront != null && isOpen(mDownPosition)
						&& e.getX() - mDownView.getLeft() >= downFront.getRight() + downFront.getTranslationX()) {
					// 点在露出来的背景上：交给背景的回调，不再当成点击行
					if (mSwipeListViewListener != null) {
						mSwipeListViewListener.onClickBackView(mDownPosition);
					}
					return true;
				}
				if (mSwipeListViewListener != null) {
					mSwipeListViewListener.onClickFrontView(mDownPosition);
				}
				// Returns false so other item listeners can still treat the tap as a row click.
				return false;
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
			View front = getFrontView(mDownView);
			if (!mSwiping || front == null) {
				return;
			}
			float openDistance = getOpenDistance(mDownView);
			// Example: openDistance 160, start translation 0, finger 50 px left of the down point
			// gives -50. The value stays between -160 and 0.
			float translation = Math.max(-openDistance, Math.min(0, mStartTranslation + e.getX() - mDownX));
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				front.setTranslationX(translation);
				if (mSwipeListViewListener != null) {
					mSwipeListViewListener.onMove(mDownPosition, translation);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mSwiping = false;
				// 拉开一半以上就打开，否则收回；取消时回到原来的状态
				boolean open = e.getActionMasked() == MotionEvent.ACTION_UP
						? translation < -openDistance / 2 : isOpen(mDownPosition);
				front.animate().translationX(open ? -openDistance : 0).setDuration(ANIMATION_TIME);
				if (open) {
					mOpenedPosition = mDownPosition;
					if (mSwipeListViewListener != null) {
						mSwipeListViewListener.onOpened(mDownPosition, false);
					}
				} else {
					if (mOpenedPosition == mDownPosition) {
						mOpenedPosition = NO_POSITION;
					}
					if (mSwipeListViewListener != null) {
						mSwipeListViewListener.onClosed(mDownPosition, false);
					}
				}
				break;
			}
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	}
}
