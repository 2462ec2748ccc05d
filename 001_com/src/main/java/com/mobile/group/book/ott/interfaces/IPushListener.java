package com.mobile.group.book.ott.interfaces;

import com.mobile.group.book.ott.types.PushMessage;

import java.util.ArrayList;

public interface IPushListener {

	/**
	 * 通道已经打开
	 */
	public void onOpen();
	
	/**
	 * 通道已经关闭
	 */
	public void onClose();

	/**
	 * 收到在线消息
	 * 
	 * @param onlineMessage
	 */
	public void onOnlineMessage(PushMessage onlineMessage);

	/**
	 * 收到离线消息
	 * 
	 * @param offlineMessageList
	 */
	public void onOfflineMessage(ArrayList<PushMessage> offlineMessageList);

	/**
	 * 通信过程中出现错误
	 * 
	 * @param cause
	 * @param errorMsg
	 */
	public void onError(Throwable cause, String errorMsg);
	
	/**
	 * Listeners also answer the network check and the exit request, besides the channel callbacks.
	 */
	public boolean isNetworkConnected();
	
	public void exit();
}
