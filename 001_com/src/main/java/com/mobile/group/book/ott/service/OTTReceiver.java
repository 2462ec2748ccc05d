/*
 * Reacts to broadcasts from the push channel, whose action names the event; only "ott_online"
 * leads to any work. For that action it parses the first PushMessage of the attached list with
 * ParseUtils. When no task of this app is on top, it posts a status-bar notification through
 * showNotification. The text and target come from the message, and group chats also check the
 * group's notify setting in ChatGroupDao. When the app is on top, it instead vibrates for 500 ms
 * depending on which activity is showing, gated by the shared hasVibratored flag.
 */
package com.mobile.group.book.ott.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.SystemChatActivity;
import com.mobile.group.book.ott.activity.SystemChatDetailActivity;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.ott.types.PushMessage;
import com.mobile.group.book.utils.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OTTReceiver extends BroadcastReceiver {
	
	/**
	 * Static, so the value is shared by every instance of this receiver in the process; this class
	 * only sets it to true, after which the foreground branch no longer vibrates.
	 */
	public static boolean hasVibratored = false;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("broadcastreceiver", "onreceiver");
		// The close, error, open and offline actions lead to no work here.
		if ("ott_close".equals(intent.getAction())) {
		}
		else if ("ott_error".equals(intent.getAction())) {
			intent.getStringExtra("ott_error");
		} else if ("ott_open".equals(intent.getAction())) {
		} else if ("ott_online".equals(intent.getAction())) {
					if(!isRunningForeground(context)){
							
						List<PushMessage> messageList = intent
								.getParcelableArrayListExtra("ott_online");
						// An empty list does nothing; otherwise only the first message drives the
						// notification.
						if (messageList.size() > 0) {
							//通知栏提醒
							PushMessage onlineMessage = messageList.get(0);
							
							try {
								Message msg = ParseUtils.parseMessage(onlineMessage.getMsg());
								// System messages take their text from the raw JSON's "D"."alert"
								// field. The id handed on is the local row id found by the
								// message's mid, which the detail screen receives as "id".
								if(msg.getEventType().equals("news")|| msg.getEventType().equals("sysmsg")){
									// 系统消息
									JSONObject object = new JSONObject(onlineMessage.getMsg());
									String alert = object.getJSONObject("D").getString("alert");
									String groupId = ChatMessageDao.getIntance(context).get_IdById(new StringBuilder().append(onlineMessage.getMid()).toString());
									showNotification(context, context.getString(R.string.app_name), alert,groupId,msg.getEventType());
								}
								else{
									// The group's notify setting is read for every non-system
									// type, but only chat and private_chat use it; any other type
									// shows nothing.
									boolean flag = ChatGroupDao.getIntance(context).getNewInfoNotifyStateByGroupId(msg.getGroupId());
									if("chat".equals(msg.getEventType()) || "private_chat".equals(msg.getEventType())){
										if(flag){
											showNotification(context, context.getString(R.string.app_name), msg.getAlert(),msg.getGroupId(),msg.getEventType());
										}
									}
								}
								
							} catch (JSONException e) {
								// Any parse or lookup failure, such as a missing "D" or "alert"
								// key, is only printed, so that message raises no notification.
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							
						}
					}
					else{
						
						List<PushMessage> messageList = intent
								.getParcelableArrayListExtra("ott_online");
						if (messageList.size() > 0) {
							//按需震动
							PushMessage onlineMessage = messageList.get(0);
							
							try {

								Message msg = ParseUtils.parseMessage(onlineMessage.getMsg());
								// && binds tighter than ||, so this reads as (news/sysmsg while
								// neither SystemChatActivity nor MainTabActivity is on top) OR
								// (any other type while neither ChatActivity nor MainTabActivity is on
								// top), and either case also needs hasVibratored to be false.
								if(((msg.getEventType().equals("news")|| msg.getEventType().equals("sysmsg"))
										&& !getTopActivity(context).equals(SystemChatActivity.class.getName())
										&& !getTopActivity(context).equals(MainTabActivity.class.getName())
										|| !(getTopActivity(context).equals(ChatActivity.class.getName()) 
										|| getTopActivity(context).equals(MainTabActivity.class.getName()))
										&& !msg.getEventType().equals("news") && !msg.getEventType().equals("sysmsg"))
									&& !hasVibratored){

									
									// Worked cases with hasVibratored false: news while
									// ChatActivity is on top vibrates; chat while
									// SystemChatActivity is on top vibrates; chat while
									// ChatActivity or MainTabActivity is on top does not. Each
									// getTopActivity call in the condition queries ActivityManager
									// again.
									Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(500);
									hasVibratored = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
							
				}
				else if ("ott_offline".equals(intent.getAction())) {
				}
	}
	
	
	/**
	 * Serves as both the notification id and the PendingIntent request code, so each new
	 * notification replaces the one before instead of stacking.
	 */
	public static final int NOTIFITY_ID = 1;

	/**
	 * 显示通知
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	private void showNotification(Context context, String title, String message,String groupId,String type) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = null;
		// System messages open the detail screen keyed by "id"; all other types open ChatActivity
		// keyed by "groupId".
		if(type.equals("news") || type.equals("sysmsg")){
			intent = new Intent(context,SystemChatDetailActivity.class);
			intent.putExtra("id", groupId);
		}
		else{
			intent=new Intent(context,ChatActivity.class);
			intent.putExtra("groupId", groupId);
	        // Clears activities above an existing ChatActivity in the task rather than stacking
	        // another copy on top.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        Cursor cursor = ChatGroupDao.getIntance(context).getChatGroupByGroupId(groupId);
	        // Only the first matching row's NAME is used; with no match the "groupName" extra is
	        // left out.
	        if (cursor.getCount() > 0) {
	            while (cursor.moveToNext()) {
	            	String groupName = cursor.getString(cursor.getColumnIndex("NAME"));
	            	intent.putExtra("groupName", groupName);
	                break;
	            }	
	        }
	        cursor.close();
	        // ChatActivity knows the group types, not the event types: a "chat" comes from a group
	        intent.putExtra("groupType", "chat".equals(type) ? "multi" : "single");
		}
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    // FLAG_UPDATE_CURRENT with the fixed request code keeps one PendingIntent whose extras are
	    // replaced each time, so tapping opens the latest message's target. Auto-cancel removes
	    // the notification once tapped.
	    NotificationCompat.Builder mBuilder =
	    		new NotificationCompat.Builder(context)
	    		.setSmallIcon(R.drawable.ic_launcher)
	    		.setContentTitle(title)
	    		.setContentText(message)
	    		.setContentIntent(PendingIntent.getActivity(context, NOTIFITY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT))
	    		.setAutoCancel(true)
	    		.setSound(soundUri);
		manager.notify(NOTIFITY_ID, mBuilder.build());

	}
	
	
	/**
	 * 获取顶层的activity，就是正在运行的activity
	 * @param context
	 * @return
	 */
	private String getTopActivity(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is requested; its top activity's class name is returned, or an
		// empty string when the list is null.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		if (runningTaskInfos != null)
			return (runningTaskInfos.get(0).topActivity).getClassName();
		else
			return "";
	}
	
	private boolean isRunningForeground (Context context){
		ActivityManager am = (ActivityManager) context
		.getSystemService(Context.ACTIVITY_SERVICE);
        // The app counts as foreground when the top task belongs to this package. Since API 21 only
        // the app's own tasks are listed: none (the push service runs without a screen) is background.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
        	return false;
        }
        ComponentName cn = tasks.get(0).topActivity;  
        String currentPackageName = cn.getPackageName();  
        // Foreground means the top task's activity belongs to this app's package; an empty package
        // name counts as background.
        if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {  
        return true;         
        }           
		return false;
	}

}
