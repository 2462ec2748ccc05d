/*
 * Declares a callback that passes two integers, a position value and a state.
 */
package com.mobile.group.book.hikinghelper.widget;

public interface I_HikingHelperCallListener {

	public void transfermsg(int y, int state);

}
