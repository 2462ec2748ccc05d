/*
 * Forwards the full text of every received SMS, joined from its PDUs, as a broadcast limited to
 * this app's package; the login screen picks out the code.
 */
package com.mobile.group.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.mobile.group.book.activity.LoadingActivity;

/**
 * 收到短信时把短信内容以广播 LoadingActivity.BROADCAST_ACTION (extra code) 交给登录页,
 * 登录页在获取验证码后的 60 秒内从中取出验证码填入.
 */
public class SmsReceiver extends BroadcastReceiver {

	/**
	 * Suppresses the warning for the single-argument createFromPdu.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		// 长短信分成几段, 按顺序拼起来
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
			body.append(message.getMessageBody());
		}
		Intent codeIntent = new Intent(LoadingActivity.BROADCAST_ACTION);
		codeIntent.putExtra("code", body.toString());
		// setPackage keeps other apps from receiving the message text.
		codeIntent.setPackage(context.getPackageName());
		context.sendBroadcast(codeIntent);
	}
}
