/*
 * Builds a list row with a red delete strip fixed to the right and a white content frame stacked
 * over it; dragging left moves the content frame aside to uncover the strip. On ACTION_DOWN,
 * either onInterceptTouchEvent or onTouchEvent calls startTouch. On MOVE, checkStartSlide decides
 * whether the gesture is a horizontal slide, and onTouchEvent then moves the frame and snaps it
 * open or shut on release. The fields mDownX, mDownY, mLastX and mIsSliding are shared by these
 * methods, and startTouch resets them before each gesture. The listener hears START_SCROLL when a
 * slide begins, then ON or OFF when it settles.
 */
package com.mobile.group.book.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.R;

/**
 * 可以向左滑动的行：底下右边是删除区（R.id.holder），上面盖着行内容，
 * 左滑时内容移开，露出删除区。自己处理横向拖动，放在普通ListView里使用。
 */
public class SlideView extends FrameLayout {

	/** 已关闭 */
	public static final int SLIDE_STATUS_OFF = 0;
	/** 开始滑动 */
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	/** 已打开 */
	public static final int SLIDE_STATUS_ON = 2;

	/**
	 * Duration in milliseconds for both the snap on release and shrink().
	 */
	private static final int ANIMATION_TIME = 200;

	private final FrameLayout mViewContent;
	private final View mHolder;
	private final int mTouchSlop;
	private OnSlideListener mOnSlideListener;

	/**
	 * The down position feeds the slop test. The last X seen lets each MOVE add only its own delta
	 * to the translation.
	 */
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
		float density = getResources().getDisplayMetrics().density;
		// 删除区在内容前面加入，findViewById(R.id.holder)先找到它
		LinearLayout holder = new LinearLayout(context);
		holder.setId(R.id.holder);
		holder.setGravity(Gravity.CENTER);
		holder.setBackgroundColor(Color.rgb(229, 57, 53));
		holder.setClickable(true);
		TextView delete = new TextView(context);
		delete.setText("删除");
		delete.setTextColor(Color.WHITE);
		holder.addView(delete);
		// The strip is 80dp wide; at density 2.0 that is 160 px, which is also the full open
		// distance used by the drag clamp.
		addView(holder, new FrameLayout.LayoutParams((int) (80 * density), ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.RIGHT));
		mHolder = holder;

		// 内容盖在删除区上面，可点击，收起时挡住删除区
		mViewContent = new FrameLayout(context);
		mViewContent.setBackgroundColor(Color.WHITE);
		mViewContent.setClickable(true);
		// Added after the holder so it draws above it. WRAP_CONTENT lets the row height follow the
		// content view.
		addView(mViewContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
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
		// Animates only when the frame is displaced, so calling this on a closed row starts
		// nothing.
		if (mViewContent.getTranslationX() != 0) {
			mViewContent.animate().translationX(0).setDuration(ANIMATION_TIME);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 内容里有可点击的控件时，横向拖动从这里接过来
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startTouch(ev);
			// Returning false on DOWN lets children still receive the gesture. Interception starts
			// only once checkStartSlide sets mIsSliding on a later MOVE.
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
				// Example: holder width 160, current translation -40, finger moving from 300 to
				// 270 gives -70. The clamp keeps the result in [-160, 0], so the frame never moves
				// right of its rest place or past the strip.
				float translation = mViewContent.getTranslationX() + ev.getX() - mLastX;
				mViewContent.setTranslationX(Math.max(-mHolder.getWidth(), Math.min(0, translation)));
			}
			mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsSliding) {
				mIsSliding = false;
				getParent().requestDisallowInterceptTouchEvent(false);
				// 拉出一半以上就完全打开，否则收回
				boolean open = -mViewContent.getTranslationX() > mHolder.getWidth() / 2;
				mViewContent.animate().translationX(open ? -mHolder.getWidth() : 0).setDuration(ANIMATION_TIME);
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startTouch(MotionEvent ev) {
		// Stops any running snap, so a new drag starts from the frame's current position instead
		// of competing with the animation.
		mViewContent.animate().cancel();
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
			// Resetting mLastX here keeps the slop distance already travelled out of the
			// translation.
			mLastX = ev.getX();
			// 横向拖动期间不让ListView上下滚动
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
			}
		}
	}
}
