/*
 * Detects single taps on RecyclerView rows using a GestureDetector that reports true only on a
 * single tap up. On such an event it finds the row under the touch and reports it to the listener
 * with its adapter position.
 */
package com.mobile.group.book.widget.swipelist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView的单击监听：一次轻点抬起时回调被点的行及其位置。
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	private final OnItemClickListener mListener;
	private final GestureDetector mGestureDetector;

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		mListener = listener;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Returning true makes the detector's onTouchEvent return true for a tap's UP, the
				// only event that leads to a click.
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		View childView = view.findChildViewUnder(e.getX(), e.getY());
		if (mGestureDetector.onTouchEvent(e) && childView != null && mListener != null) {
			int position = view.getChildAdapterPosition(childView);
			if (position != RecyclerView.NO_POSITION) {
				mListener.onItemClick(childView, position);
			}
			// Consumes the tap even when the position is NO_POSITION, in which case no click is
			// reported.
			return true;
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
