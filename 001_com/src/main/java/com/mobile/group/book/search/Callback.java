/*
 * Declares a single no-argument finish() notification that carries no result.
 */
package com.mobile.group.book.search;

public interface Callback {
	public void finish();
}
