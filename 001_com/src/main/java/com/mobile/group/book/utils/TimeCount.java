/*
 * Turns a TextView into a countdown label: the original text is saved at construction and
 * restored, along with the enabled and clickable state, when the timer finishes. Counting begins
 * only when start() is called.
 */
package com.mobile.group.book.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码的倒计时: 计时中按钮不可点并显示剩余秒数, 结束后恢复
 */
public class TimeCount extends CountDownTimer {

	private TextView mTextView;
	private CharSequence mText;

	public TimeCount(TextView textView, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.mTextView = textView;
		this.mText = textView.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mTextView.setEnabled(false);
		mTextView.setClickable(false);
		// Integer division floors the seconds, so 59500 ms left shows 59.
		mTextView.setText(millisUntilFinished / 1000 + "秒后重新获取");
	}

	@Override
	public void onFinish() {
		mTextView.setText(mText);
		mTextView.setEnabled(true);
		mTextView.setClickable(true);
	}
}
