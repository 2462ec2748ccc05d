/*
 * Stand-in for net.sqlcipher.SQLException of the SQLCipher for Android library. SQLCipher's served
 * AAR carries only device native libraries, so the build uses this stand-in, which hands every
 * call on to android.database.sqlite and does not encrypt.
 */
package net.sqlcipher;

/**
 * Unchecked, like the original: the app catches it next to IOException.
 */
public class SQLException extends RuntimeException {

	public SQLException() {
		super();
	}

	public SQLException(String error) {
		super(error);
	}
}
