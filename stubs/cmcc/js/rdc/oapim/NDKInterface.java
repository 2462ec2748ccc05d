/*
 * Stand-in for cmcc.js.rdc.oapim.NDKInterface, the app's native key library, which the first
 * commit does not ship. gettk1() is the database passphrase that the DAOs hand to the SQLCipher
 * stand-in, which accepts it and does not use it. No key is invented, recovered or decoded here:
 * gettk1() returns a plain, non-secret placeholder value.
 */
package cmcc.js.rdc.oapim;

public class NDKInterface {

	/** Plain placeholder, not a key: the SQLCipher stand-in does not encrypt. */
	private static final String PASSPHRASE_PLACEHOLDER = "PASSPHRASE_PLACEHOLDER";

	public static String gettk1() {
		return PASSPHRASE_PLACEHOLDER;
	}
}
