/*
 * Stacks a content view above a zero-height footer panel. Vertical drags at the content's top or
 * bottom edge grow a header or footer panel, and releasing past the panel's natural height starts
 * a refresh. Both touch methods record the down position and call checkStartDrag, which picks the
 * direction from the sign of the movement and the subclass's edge tests. onTouchEvent then sizes
 * the chosen panel and calls startRefreshing on release. mRefreshing blocks all dragging until
 * onRefreshComplete collapses both panels and saves the update time per channel in shared
 * preferences.
 */
package com.mobile.group.book.widget.pulllistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新/上拉加载的基类。内容控件（T）在上面占满，底部的加载布局在它下面；
 * 头部的加载布局由子类放进内容控件的最前面。
 * 内容到顶时往下拉露出头部，到底时往上拉露出底部，拉够头部/底部的高度松手就开始刷新，
 * 回调OnRefreshListener2，直到调用onRefreshComplete收起。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 拉动距离和手指移动距离的比例 */
	private static final float FRICTION = 2.0f;

	/**
	 * Name of the shared preferences file that maps a channel id to its last update time text.
	 */
	private static final String PREFERENCES_NAME = "pull_to_refresh";

	public static enum Mode {
		/** 不能拉动 */
		DISABLED,
		/** 只能下拉刷新 */
		PULL_FROM_START,
		/** 下拉刷新和上拉加载都可以 */
		BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == BOTH;
		}
	}

	public static interface OnRefreshListener2<V extends View> {
		/** 下拉刷新 */
		public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		/** 上拉加载 */
		public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	/**
	 * Package-visible so the subclass can put it into its content view in createRefreshableView,
	 * which runs inside this constructor.
	 */
	final LoadingLayout mHeaderLayout;
	private final LoadingLayout mFooterLayout;
	private final T mRefreshableView;
	private final int mTouchSlop;

	private Mode mMode = Mode.BOTH;
	private OnRefreshListener2<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mHideSubText;
	private String mChannelId;

	/**
	 * Y where the current pull started. checkStartDrag moves it to where the slop was passed, so
	 * pull distance is measured from that point.
	 */
	private float mInitialMotionY;
	private boolean mIsBeingDragged;
	/**
	 * Selects which panel the current drag sizes: true for the header, false for the footer.
	 */
	private boolean mPullFromStart;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeaderLayout = new LoadingLayout(context, Gravity.BOTTOM);
		mHeaderLayout.setPullLabel("下拉刷新");
		mHeaderLayout.setReleaseLabel("松开刷新");
		mHeaderLayout.setRefreshingLabel("正在刷新…");
		mFooterLayout = new LoadingLayout(context, Gravity.TOP);
		mFooterLayout.setPullLabel("上拉加载更多");
		mFooterLayout.setReleaseLabel("松开加载更多");
		mFooterLayout.setRefreshingLabel("正在加载…");

		// The header is built before this call because the subclass places it in the view it
		// creates.
		mRefreshableView = createRefreshableView(context, attrs);
		// Weight 1 with height 0 lets the content fill whatever space the footer leaves. The
		// footer starts at height 0 and grows only while pulled.
		addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooterLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * 生成内容控件，并把mHeaderLayout放在它的最前面
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 内容是否已经在最顶上 */
	protected abstract boolean isReadyForPullStart();

	/** 内容是否已经在最底下 */
	protected abstract boolean isReadyForPullEnd();

	protected T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * 不拉动直接开始下拉刷新：露出头部并回调onPullDownToRefresh
	 *
	 * @param doScroll 头部是内容的第一行，显示在原处，不另外滚动
	 */
	public void setRefreshing(boolean doScroll) {
		if (!mRefreshing) {
			// Always opens the header, never the footer.
			startRefreshing(true);
		}
	}

	/**
	 * 刷新结束，收起头部/底部，记下最后更新时间
	 */
	public void onRefreshComplete() {
		if (!mRefreshing) {
			return;
		}
		mRefreshing = false;
		// Collapses both panels, since either one may be the open one.
		mHeaderLayout.setHeight(0);
		mHeaderLayout.reset();
		mFooterLayout.setHeight(0);
		mFooterLayout.reset();

		// Month-day and hour-minute only, with no year.
		String time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date());
		if (mChannelId != null) {
			// commit() writes synchronously on the calling thread.
			getPreferences().edit().putString(mChannelId, time).commit();
		}
		showLastUpdated(time);
	}

	/**
	 * 是否隐藏头部的最后更新时间
	 */
	public void setHideSubText(boolean hideSubText) {
		mHideSubText = hideSubText;
		if (hideSubText) {
			mHeaderLayout.setLastUpdatedLabel(null);
		}
	}

	/**
	 * 设置新闻频道，最后更新时间按频道保存，重新创建列表时还能显示
	 */
	public void setChannelId(String channelId) {
		mChannelId = channelId;
		// Reads with a null default, so a channel with no saved time leaves the current label as
		// it is.
		showLastUpdated(getPreferences().getString(channelId, null));
	}

	private SharedPreferences getPreferences() {
		return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private void showLastUpdated(String time) {
		// Skipping null leaves any earlier label in place rather than clearing it.
		if (!mHideSubText && time != null) {
			mHeaderLayout.setLastUpdatedLabel("最后更新：" + time);
		}
	}

	private void startRefreshing(boolean fromStart) {
		mRefreshing = true;
		LoadingLayout layout = fromStart ? mHeaderLayout : mFooterLayout;
		// Opens the panel to exactly its natural height so the spinner and label show fully.
		layout.setHeight(layout.getContentSize());
		layout.refreshing();
		if (mOnRefreshListener != null) {
			if (fromStart) {
				mOnRefreshListener.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener.onPullUpToRefresh(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, touches pass straight to the content, so no new pull can start until
		// onRefreshComplete.
		if (mMode == Mode.DISABLED || mRefreshing) {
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
		// Once this is true, the rest of the gesture goes to onTouchEvent.
		return mIsBeingDragged;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 内容控件没有接收触摸时，事件直接到这里
		if (mMode == Mode.DISABLED || mRefreshing) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mInitialMotionY = ev.getY();
			mIsBeingDragged = false;
			// Claims the gesture so later events arrive here even when no child took the down.
			return true;
		}
		if (!mIsBeingDragged) {
			if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				checkStartDrag(ev);
			}
			return true;
		}
		LoadingLayout layout = mPullFromStart ? mHeaderLayout : mFooterLayout;
		float moved = mPullFromStart ? ev.getY() - mInitialMotionY : mInitialMotionY - ev.getY();
		// Example: a finger 250 px past the start gives a distance of 125 with FRICTION 2. With a
		// 120 px panel, that counts as pulled enough. Movement back past the start clamps to 0.
		int distance = Math.max(0, Math.round(moved / FRICTION));
		boolean pulledEnough = distance >= layout.getContentSize();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			layout.setHeight(distance);
			if (pulledEnough) {
				layout.releaseToRefresh();
			} else {
				layout.pullToRefresh();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			// A cancel never starts a refresh, even when the pull was far enough.
			if (pulledEnough && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				startRefreshing(mPullFromStart);
			} else {
				layout.setHeight(0);
				layout.reset();
			}
			break;
		}
		return true;
	}

	/**
	 * 移动超过touchSlop且内容在顶（底）时开始拉动，从这里开始算拉动距离
	 */
	private void checkStartDrag(MotionEvent ev) {
		if (mIsBeingDragged) {
			return;
		}
		float dy = ev.getY() - mInitialMotionY;
		// A positive dy is downward movement and pulls the header. The mirror branch needs upward
		// movement past the slop, and mode BOTH, to pull the footer.
		if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
			mIsBeingDragged = true;
			mPullFromStart = true;
			mInitialMotionY = ev.getY();
		} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
			mIsBeingDragged = true;
			mPullFromStart = false;
			mInitialMotionY = ev.getY();
		}
	}
}
