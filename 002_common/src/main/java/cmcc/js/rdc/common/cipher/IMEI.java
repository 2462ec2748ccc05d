package cmcc.js.rdc.common.cipher;

import android.content.Context;
import android.telephony.TelephonyManager;

// Device id of the phone; null where the system gives none

public class IMEI {

	public static String getValue(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
