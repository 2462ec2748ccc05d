/*
 * Reacts to outgoing-call and phone-state broadcasts. For a new outgoing or ringing call, it
 * starts ShowCardService with the number and call direction; when the phone returns to idle, it
 * marks the call hung up. Its two static flags are shared with that service.
 */
package com.mobile.group.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mobile.group.book.utils.Log;

/**
 * 监听来电与去电, 接通前显示名片(ShowCardService), 挂断后由 ShowCardService 取消名片
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	/**
	 * 名片是否正在显示, 显示期间不再启动新的名片
	 */
	public static boolean isCardShowing = false;

	/**
	 * 电话是否已挂断, ShowCardService 据此取消名片
	 */
	public static boolean isHandOff = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// 去电, 去电开关(更多-通用)关闭时不显示名片
			if (Preferences.isOutgoingSwitch(context)) {
				showCard(context, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER), false);
			}
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			// OFFHOOK is not handled, so answering a call changes neither flag.
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				// 来电, 来电开关(更多-通用)关闭时不显示名片
				if (Preferences.isIncomingSwitch(context)) {
					showCard(context, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), true);
				}
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				// 挂断
				isHandOff = true;
			}
		}
	}

	/**
	 * @功能描述 启动名片服务
	 * @param number 对方号码
	 * @param incoming 是否是呼入的电话
	 */
	private void showCard(Context context, String number, boolean incoming) {
		Log.i("CALL", (incoming ? "Incoming: " : "Outgoing: ") + number);
		// This is set before the checks, so a call counts as ongoing even when no card is started.
		isHandOff = false;
		// A second call while a card is up, or a missing number, starts nothing.
		if (number == null || number.length() == 0 || isCardShowing) {
			return;
		}
		isCardShowing = true;
		Intent service = new Intent(context, ShowCardService.class);
		service.putExtra("number", number);
		service.putExtra("incoming", incoming);
		context.startService(service);
	}
}
