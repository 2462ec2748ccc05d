package cmcc.js.rdc.common.cipher;

import android.content.Context;
import android.telephony.TelephonyManager;

// Subscriber id of the SIM card; null where the system gives none

public class IMSI {

	public static String getValue(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
