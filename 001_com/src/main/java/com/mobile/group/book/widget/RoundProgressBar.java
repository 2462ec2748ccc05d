/*
 * Draws a circular progress indicator sized by the smaller side of the view. It paints a grey
 * ring, a blue arc for the progress share and, when mTextIsDisplayable is set, the percent in the
 * centre. setProgress clamps and posts an invalidate, and onDraw reads mProgress, which is their
 * only link.
 */
package com.mobile.group.book.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条：灰色圆环上画出进度弧，中间显示百分比。进度范围0-100。
 */
public class RoundProgressBar extends View {

	private static final int MAX = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mProgress;

	/**
	 * 是否在中间显示百分比
	 */
	protected boolean mTextIsDisplayable = true;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置进度，可以在非UI线程调用
	 */
	public void setProgress(int progress) {
		// Values outside 0..100 are clamped, so 150 shows as 100% and -5 as 0%.
		mProgress = Math.max(0, Math.min(MAX, progress));
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 大小没有指定时为30dp
		int size = Math.round(30 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		// Example: a 60 px view gives stroke 6 and radius 27, so the stroke's outer edge touches
		// the bounds. The stroke is never thinner than 2 px.
		float strokeWidth = Math.max(2, size / 10);
		float radius = size / 2 - strokeWidth / 2;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;

		// 底色圆环
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(Color.rgb(221, 221, 221));
		canvas.drawCircle(cx, cy, radius, mPaint);

		// 进度弧，从12点方向顺时针
		mPaint.setColor(Color.rgb(30, 136, 229));
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Start angle -90 is twelve o'clock. Progress 25 sweeps 90 degrees clockwise.
		canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);

		if (mTextIsDisplayable) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(0);
			mPaint.setTextSize(size / 4);
			mPaint.setTextAlign(Paint.Align.CENTER);
			String text = mProgress + "%";
			// Ascent is negative, so shifting the baseline by half of descent plus ascent centres
			// the text vertically.
			canvas.drawText(text, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
		}
	}
}
