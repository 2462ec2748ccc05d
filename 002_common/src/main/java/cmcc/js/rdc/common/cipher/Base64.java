package cmcc.js.rdc.common.cipher;

import java.io.IOException;

// Base64 coding of the cipher text of Crypt_RSA, without line breaks

public class Base64 {

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String str) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(str);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
