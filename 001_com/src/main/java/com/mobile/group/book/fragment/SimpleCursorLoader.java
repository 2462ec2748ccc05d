/*
 * Base AsyncTaskLoader that keeps the last delivered Cursor and is responsible for closing it. A
 * replaced cursor, a cancelled result, a result arriving after reset and the cursor held at reset
 * are each closed. onStartLoading redelivers the held cursor and loads again only when none is
 * held or the content changed.
 */
package com.mobile.group.book.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * 直接返回Cursor的Loader，子类只需实现loadInBackground，不经过ContentProvider。
 * 新的Cursor送达后关闭被替换的旧Cursor。
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
	private Cursor mCursor;

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	/* 在后台线程中运行 */
	@Override
	public abstract Cursor loadInBackground();

	/* 在UI线程中运行 */
	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			// Loader已经重置，结果不再使用
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = mCursor;
		mCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		// The identity check keeps a redelivered cursor from being closed while the caller still
		// uses it, since onStartLoading passes mCursor itself back in.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// 取消载入任务
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// 确保Loader已停止
		onStopLoading();

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
