/*
 * Declares app-wide calls: login and network checks, handling pushed messages, exit, and sending a
 * chat message to a group.
 */
package com.mobile.group.book.ott.interfaces;

public interface IAppManager {

	/**
	 * 用户是否已经登录
	 */
	public boolean isUserAuthenticated();

	/**
	 * 检测网络连接
	 */
	public boolean isNetworkConnected();

	/**
	 * 收到服务器推送的消息回调
	 * 
	 * @param msg
	 */
	public void messageReceived(String msg);

	/**
	 * 退出程序
	 */
	public void exit();

	public boolean sendMessage(String chatMsg, String groupId);
}
