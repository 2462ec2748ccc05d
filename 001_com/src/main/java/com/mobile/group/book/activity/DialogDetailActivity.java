/*
 * Shows the call-log history for one contact and lets the user clear it. onCreate reads the name
 * and number extras and attaches the adapter, then newThreadToReadData runs initData off the UI
 * thread and hands the resulting beans to the adapter on the UI thread. initData gathers the
 * numbers tied to the given one from the system contacts and from ContactsDao, then queries the
 * call log for all of them. While doing so it fills phoneStr and phoneArgs, which the clear button
 * later reuses as the selection for deleting those calls. Leaving by the title back button or the
 * back key when the adapter reports a clear, or leaving after a clear, raises the application's
 * refresh-call-log flag.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.R;
import com.mobile.group.book.adapter.DialogDetailAdapter;
import com.mobile.group.book.bean.DialogDetailBean;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogDetailActivity extends BaseActionBarActivity{
	
	private ListView dataList = null;
	// 查询条件中号码的占位符
	private String phoneStr = "";
	// 与占位符对应的号码
	private List<String> phoneArgs = new ArrayList<String>();
	private DialogDetailAdapter adapter = null;
	// 通话类型名称
	private Map<Integer, String> typeMap = new HashMap<Integer, String>(){
		{
			// Keys 1 to 3 match the call log's incoming, outgoing and missed type codes. Key 4 is
			// not a call-log type; initData picks it for outgoing calls with zero duration.
			put(1, "呼入电话");
			put(2, "呼出电话");
			put(3, "未接来电");
			put(4, "已取消");
		}
	};

	/**
	 * Taken from the intent extras; initData starts collecting related numbers from it.
	 */
	private String number = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_detail_activity);
		initActionBar();
		dataList = (ListView) this.findViewById(R.id.dataList);
		((TextView)this.findViewById(R.id.callName)).setText(getIntent().getExtras().getString("name"));
		number = getIntent().getExtras().getString("number");
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		adapter = new DialogDetailAdapter(this, screenWidth);
		dataList.setAdapter(adapter);
		
		// Loading starts only after the adapter is attached, so the list shows empty until the
		// worker thread posts its data back.
		newThreadToReadData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 
	 * @功能描述 开启子线程读取数据
	 */
	private void newThreadToReadData() {
		new Thread(){
			@Override
			public void run() {
				// Content-provider queries run on this worker thread, and only the adapter update
				// and scroll below touch views, so those are posted to the UI thread.
				final List<DialogDetailBean> allData = initData(number);
				DialogDetailActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						adapter.setDataList(allData);
						adapter.notifyDataSetChanged();
						dataList.smoothScrollToPosition(0);
					}
				});
				
			}
		}.start();
	}
	
	/**
	 * 
	 * @功能描述   查找通话记录数据
	 * @param number  号码
	 */
	private List<DialogDetailBean> initData(String number) {
		// This local list shadows the ListView field of the same name inside this method.
		List<DialogDetailBean> dataList = new ArrayList<DialogDetailBean>();
		Integer[] contactId = ContactsDao.getContactIDFromNumber(number, getContentResolver());
		// 存储已经被搜索出来的号码
		List<String> phones = new ArrayList<String>();
		// The passed number is always the first entry, so the call-log query runs even when no
		// contact matches.
		phones.add(number);
		// Other numbers are gathered only when the number belongs to at least one contact.
		if (contactId!=null&&contactId.length>0) {
			String contactIds = "";
			for(Integer id: contactId){
				// Builds a list with a leading comma. For example, ids 5 and 9 give ",5,9", and
				// substring(1) below turns that into "5,9". The ids are joined into the SQL text,
				// while the mimetype is bound as an argument.
				contactIds += "," + id;
			}
			Uri uri = ContactsContract.Data.CONTENT_URI;
			Cursor dataCursor = getContentResolver().query(uri, null, "contact_id in(" + contactIds.substring(1) + ") and mimetype = ?", new String[]{"vnd.android.cursor.item/phone_v2"}, null);
			if (dataCursor != null && dataCursor.getCount() > 0) {
				while (dataCursor.moveToNext()) {
					// Dashes and spaces are stripped so differently formatted copies of one number
					// compare equal and the contains check skips duplicates.
					String phone = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA1)).replace("-", "").replace(" ", "");
					if (!phones.contains(phone)) {
						phones.add(phone);
					}
				}
				
			}
			if (dataCursor != null) {
				dataCursor.close();
			}
			
			// 从通讯录数据库中查找该号码相关的其他号码
			Cursor numberCursor = ContactsDao.getIntance(this).queryPersonNumberByNumber(this, number);
            if (numberCursor != null && numberCursor.getCount() > 0) {
            		while (numberCursor.moveToNext()) {
            			String mobile = numberCursor.getString(numberCursor.getColumnIndex("TERMINAL_ID"));
            			String shortNumber = numberCursor.getString(numberCursor.getColumnIndex("V_TERMINAL_ID"));
            			String phone1 = numberCursor.getString(numberCursor.getColumnIndex("PHONE1"));
            			String phone2 = numberCursor.getString(numberCursor.getColumnIndex("PHONE2"));
            			String phone3 = numberCursor.getString(numberCursor.getColumnIndex("PHONE3"));
            			String phone4 = numberCursor.getString(numberCursor.getColumnIndex("PHONE4"));
            			
            			// All six columns get the same treatment: values isEmpty rejects are
            			// skipped, the rest are trimmed and stripped of dashes and spaces, then
            			// added only if not already collected.
            			if (!isEmpty(mobile)) {
            				mobile = mobile.trim().replace("-", "").replace(" ", "");
            				if (!phones.contains(mobile)) {
        						phones.add(mobile);
    						}
            			}
            			if (!isEmpty(shortNumber)) {
            				shortNumber = shortNumber.trim().replace("-", "").replace(" ", "");
            				if (!phones.contains(shortNumber)) {
    							phones.add(shortNumber);
    						}
            			}
            			if (!isEmpty(phone1)) {
            				phone1 = phone1.trim().replace("-", "").replace(" ", "");
            				if (!phones.contains(phone1)) {
								phones.add(phone1);
							}
            			}
            			if (!isEmpty(phone2)) {
            				phone2 = phone2.trim().replace("-", "").replace(" ", "");
            				if (!phones.contains(phone2)) {
								phones.add(phone2);
							}
            			}
            			if (!isEmpty(phone3)) {
            				phone3 = phone3.trim().replace("-", "").replace(" ", "");
            				if (!phones.contains(phone3)) {
								phones.add(phone3);
							}
            			}
            			if (!isEmpty(phone4)) {
            				phone4 = phone4.trim().replace("-", "").replace(" ", "");
            				if (!phones.contains(phone4)) {
								phones.add(phone4);
							}
            			}
            		}
            }
            if (numberCursor != null) {
            		numberCursor.close();
            }
		}
		
		
		// phones always holds at least the passed number here, so this branch always runs.
		if (phones != null && phones.size() > 0) {
			Uri uri = CallLog.Calls.CONTENT_URI;
			for(String temp: phones){
				// Each number adds one placeholder and its trimmed value to phoneArgs in the same
				// order. For three numbers, phoneStr becomes ",?,?,?" and then "?,?,?" after
				// substring(1). Both are fields, so the clear button's delete reuses this
				// selection.
				phoneStr += ",?";
				phoneArgs.add(temp.trim());
			}
			phoneStr = phoneStr.substring(1);
			Cursor all = getContentResolver().query(uri,
	                null, 
	                " number in(" + phoneStr + ")",
	                phoneArgs.toArray(new String[0]),
	                " date desc");
			if (all != null && all.getCount() > 0) {
				// The first four characters of the current timestamp are taken as the year to
				// compare against each call's date.
				String nowYear = TimeUtils.getTimeStamp().substring(0, 4);
				while (all.moveToNext()) {
					Long longTime = all.getLong(all.getColumnIndex(CallLog.Calls.DATE));
			        String DateTime = TimeUtils.parseDate(longTime);
			        String date = DateTime.split(" ")[0];
			        String time = DateTime.split(" ")[1];
			        // The date part is split on the year marker, and for calls in the current year
			        // only the text after the marker is kept, so the year is not shown.
			        if (date.split("年")[0].equals(nowYear)) {
			        		date = date.split("年")[1];
					}
			        
			        // 通话类型
			        int type = all.getInt(all.getColumnIndex(CallLog.Calls.TYPE));
			        int duration = all.getInt(all.getColumnIndex(CallLog.Calls.DURATION));
			        String id = all.getString(all.getColumnIndex(CallLog.Calls._ID));
			        
			        String typeName = "";
			        // An outgoing call with zero duration gets the key-4 label instead of the
			        // outgoing label.
			        if (type == 2 && duration == 0) {
			        		typeName = typeMap.get(4);
			        } else {
			        		typeName = typeMap.get(type);
			        }
			        // Minutes appear only when there is at least one. 125 seconds gives 2 with the
			        // minute unit and 5 with the second unit, while 45 seconds gives just 45 with
			        // the second unit.
			        String durationName = (duration / 60 == 0 ? "" :(duration / 60 + "分")) + duration % 60 + "秒";
					DialogDetailBean dialogDetailBean = new DialogDetailBean();
					dialogDetailBean.setId(id);
					dialogDetailBean.setDate(date);
					dialogDetailBean.setTime(time);
					dialogDetailBean.setType(typeName);
					// A duration is set only for incoming calls and for outgoing calls longer than
					// zero; missed and zero-length outgoing entries have none.
					if (type == 1 || (type == 2 && duration > 0)) {
						dialogDetailBean.setDuration(durationName);
					}
					// 过滤呼入方式并不存在值的选项
					if (!isEmpty(typeName)) {
						dataList.add(dialogDetailBean);
					}
				}
			}
			all.close();
		}
		return dataList;
	}
	
	private boolean isEmpty(String param) {
		// Besides null and blank, the literal text "null", even with surrounding spaces, counts as
		// empty.
		return param == null||param.trim().equals("")||param.trim().equals("null");
	}

	@SuppressLint("InflateParams")
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// Passing only DISPLAY_SHOW_CUSTOM replaces the display options set just above, leaving
		// the custom view as the bar's content.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// 添加自定义标题栏
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View view = getLayoutInflater().inflate(R.layout.dialog_detail_action_bar, null);
		actionBar.setCustomView(view,lp);
		view.findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is only ever raised here, never cleared, and only when the adapter's
				// isClear is set.
				if (adapter.isClear) {
					// 通知通话记录列表刷新
					if (!((GroupBook)getApplicationContext()).isRefreshCallLog()) {
						((GroupBook)getApplicationContext()).setRefreshCallLog(true);
					}
				}
				DialogDetailActivity.this.finish();
			}
		});
		view.findViewById(R.id.add_local_person_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While phoneStr is still empty because loading has not finished, tapping clear
				// does nothing.
				if (!StringUtils.isEmpty(phoneStr))  {
					View layout = getLayoutInflater().inflate(R.layout.more_judge_number_confirm, null);
					((TextView)layout.findViewById(R.id.confirmTxt)).setText("确认清空该联系人的通话记录?");
					AlertDialog dialog = new  AlertDialog.Builder(DialogDetailActivity.this)
					         .setView(layout)
					         .setNegativeButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									 // Removes every call-log row whose number matches any
									 // collected number, using the same placeholders and arguments
									 // as the query in initData.
									 getContentResolver().delete(
											 CallLog.Calls.CONTENT_URI,
											 " number in(" + phoneStr + ")",
									                phoneArgs.toArray(new String[0]));
									 Toast.makeText(DialogDetailActivity.this, "已清空", Toast.LENGTH_SHORT).show();
									 if (!((GroupBook)getApplicationContext()).isRefreshCallLog()) {
											((GroupBook)getApplicationContext()).setRefreshCallLog(true);
									}
									 DialogDetailActivity.this.finish();
								}
					         }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				}
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the title back button by raising the refresh flag if the adapter reports a clear
		// and then finishing; the event is still passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){//按返回键 
			if (adapter.isClear) {
				// 通知通话记录列表刷新
				if (!((GroupBook)getApplicationContext()).isRefreshCallLog()) {
					((GroupBook)getApplicationContext()).setRefreshCallLog(true);
				}
			}
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
