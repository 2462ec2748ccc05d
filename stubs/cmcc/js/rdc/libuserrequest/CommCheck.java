package cmcc.js.rdc.libuserrequest;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stand-in for the feedback library's CommCheck, whose checksum is agreed with the external feedback
 * server and is not in the first commit. This one gives an MD5 of the fields; the local stand-in server
 * does not verify it.
 */
public class CommCheck {

	public static String getCheck(Object context, String strAppKey, String strAppName, String strAppVer,
			String strPhone, String strContent, String strTime) {
		try {
			String all = strAppKey + strAppName + strAppVer + strPhone + strContent + strTime;
			byte[] md5 = MessageDigest.getInstance("MD5").digest(all.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			return "";
		}
	}
}
