/*
 * Removes synced contacts and then every group left with no members, on its own thread, and
 * reports to a Handler with two messages of what COMPLETE_MSG_WHAT whose bundle "status" is
 * "start" and then "complete". The static isDelAsyncing flag is set between those two messages, so
 * other code can read it to see whether a run is in progress.
 */
package com.mobile.group.book.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.mobile.group.book.database.GroupDao;

/**
 * 删除本地已同步的联系人及无成员的分组
 */
public class DelAsynedPersonThread  extends Thread{
		private Activity activity = null;
	    public static final int COMPLETE_MSG_WHAT = 605;
	    public static boolean isDelAsyncing = false;
	    LocalContactsUtil localContactsUtil = new LocalContactsUtil();
		public DelAsynedPersonThread(Activity activity,Handler handler){
			this.activity = activity;
			this.handler = handler;
		}
		private Handler handler;
		@Override
		public void run() {
			super.run();
			isDelAsyncing = true;
			Message msg = new Message();
    		msg.what = COMPLETE_MSG_WHAT;
            Bundle bundle = new Bundle();
    		bundle.putString("status", "start");
            msg.setData(bundle);
            handler.sendMessage(msg);
			GroupDao groupDao = GroupDao
					.getIntance(activity);
			ContentResolver resolver = activity
					.getContentResolver();
			// A failed person deletion only suppresses the success toast; group cleanup and the
			// "complete" message still run.
			boolean delPersonOk = true;
			try {
				localContactsUtil.delAutoAsyncPerson(
						groupDao, resolver);//删除同步人
			} catch (RemoteException e1) {
				delPersonOk = false;
				e1.printStackTrace();
			} catch (OperationApplicationException e1) {
				delPersonOk = false;
				e1.printStackTrace();
			}
			// Runs after the person deletion so that groups emptied by it are removed as well.
			localContactsUtil.delAllNoPerGroup(groupDao, resolver);
			isDelAsyncing = false;
			Message msg1 = new Message();
	        msg1.what = COMPLETE_MSG_WHAT;
            bundle = new Bundle();
	        bundle.putString("status", "complete");
            msg1.setData(bundle);
            handler.sendMessage(msg1);
            if (delPersonOk) {
                ToastUtil.showShortToastInThread(activity, "删除已同步联系人成功！");
            }
		}
	
	
}
