/*
 * Checks whether two SIM subscriptions are active and places a call through a chosen SIM.
 * dialDualSim builds an ACTION_CALL intent. When the slot index fits the list of call-capable
 * phone accounts, it attaches that account so the call goes out on it. Otherwise the intent
 * carries no account and the system picks one.
 */
package com.mobile.group.book.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import java.util.List;

/**
 * 双卡: 判断是否插了两张卡, 用指定卡槽拨号
 */
public class DualsimPartial {

	/**
	 * 是否有两张可用的 SIM 卡
	 */
	public static boolean isDualSim(Context context) {
		try {
			SubscriptionManager sm = (SubscriptionManager) context
					.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			// Two or more active subscriptions count as dual SIM. A SecurityException from this
			// lookup is reported as false.
			return sm != null && sm.getActiveSubscriptionInfoCount() >= 2;
		} catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * 用卡槽 slot (0 卡一, 1 卡二) 拨打 number; 找不到该卡的通话账户时由系统选卡
	 */
	public static void dialDualSim(Context context, String number, int slot) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		try {
			TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			List<PhoneAccountHandle> accounts = tm.getCallCapablePhoneAccounts();
			// The slot is used directly as an index into the account list, so slot 1 with only one
			// account leaves the extra off.
			if (accounts != null && slot >= 0 && slot < accounts.size()) {
				intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.get(slot));
			}
		} catch (SecurityException e) {
			Log.e("DualsimPartial", "no phone accounts: " + e.getMessage());
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
