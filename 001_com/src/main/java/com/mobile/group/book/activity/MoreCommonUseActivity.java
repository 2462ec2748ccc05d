/*
 * Provides a general-settings screen that flips stored preferences (outgoing, incoming, in-call
 * mode, dual SIM), picks a font size and a data-update period, clears the call log, and starts a
 * background deletion of synced contacts. Each toggle reads its value from Preferences, saves the
 * inverse, then reads it back to set the button's selected state, so the button always mirrors
 * what is stored. Deletion progress arrives through a Handler that DelAsynedPersonThread posts to,
 * while the static isDelAsyncing flag restores the prompt when the screen is opened during a
 * deletion. Dialog choices are turned into stored values (a 1-based font size, a period in
 * milliseconds) and shown again through the same text views.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.utils.DelAsynedPersonThread;
import com.mobile.group.book.utils.DualsimPartial;
import com.mobile.group.book.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * A single onClick dispatches on view id for every row and button that initView registers.
 */
public class MoreCommonUseActivity extends BaseHttpActivity implements View.OnClickListener{
	private ImageButton mOutgoingToggleButton;
	private ImageButton mIncomingToggleButton;
	private ImageButton mDoubleSimToggleButton;
	private ImageButton mInCallModeButton;
	private TextView 	mFontSize;
	private LinearLayout   mSimLayout;
	private View simLine1;
	private View simLine2;
	private TextView 	mSetAsyncPeriodText;
	/**
	 * Created in onCreate with the no-argument Handler constructor, so it is bound to the main
	 * looper and handleMessage can change views directly.
	 */
	private Handler handler;
	/**
	 * Visible while contacts are being deleted in the background; the handler's start and complete
	 * messages switch it.
	 */
	private TextView delAsyncUserPrompt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_common_use_activity);
		initView();
		initHandler ();
		// A deletion started from an earlier instance of this screen may still be running, so the
		// prompt is shown from the static flag and not only from messages.
		if (DelAsynedPersonThread.isDelAsyncing) {
			delAsyncUserPrompt.setVisibility(View.VISIBLE);
		}
	}

	private void initHandler () {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// progress of deleting synced contacts
				case DelAsynedPersonThread.COMPLETE_MSG_WHAT:
					// For COMPLETE_MSG_WHAT, the bundle must hold a non-null "status". Only "start" and
					// "complete" change the prompt; any other value is ignored.
					Bundle bundle = msg.getData();
					if (bundle != null) {
						if (bundle.getString("status").equals("complete")) {
							delAsyncUserPrompt.setVisibility(View.GONE);

						} else if (bundle.getString("status").equals("start")) {
							delAsyncUserPrompt.setVisibility(View.VISIBLE);

						}
					}
					break;
				}
			}
		};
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
	
	private void initView(){
		initActionBar("通用", 0);
		setBtnLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.del_local_connection_log).setOnClickListener(this);
		findViewById(R.id.setting_font_size).setOnClickListener(this);
		mOutgoingToggleButton = (ImageButton) this.findViewById(R.id.outgoing_toggle);
		mIncomingToggleButton = (ImageButton) this.findViewById(R.id.incoming_toggle);
		mDoubleSimToggleButton = (ImageButton) this.findViewById(R.id.double_sim_toggle);
		mInCallModeButton = (ImageButton) this.findViewById(R.id.incall_mode);
		simLine1 = this.findViewById(R.id.sim_line1);
		simLine2 = this.findViewById(R.id.sim_line2);
		mSimLayout = (LinearLayout) this.findViewById(R.id.double_sim_toggle_layout);
		
		// Every toggle button starts from its stored value before its listener is attached.
		mOutgoingToggleButton.setSelected(Preferences.isOutgoingSwitch(this));
		mOutgoingToggleButton.setOnClickListener(this);
		mIncomingToggleButton.setSelected(Preferences.isIncomingSwitch(this));
		mIncomingToggleButton.setOnClickListener(this);
		mInCallModeButton.setSelected(Preferences.inCallModeSwitch(this));
		mInCallModeButton.setOnClickListener(this);
		// The dual-SIM row and its two divider lines are shown only on dual-SIM devices.
		if (DualsimPartial.isDualSim(this)) {
			this.mSimLayout.setVisibility(LinearLayout.VISIBLE);
			simLine1.setVisibility(View.VISIBLE);
			simLine2.setVisibility(View.VISIBLE);
		} else {
			this.mSimLayout.setVisibility(LinearLayout.GONE);
			simLine1.setVisibility(View.GONE);
			simLine2.setVisibility(View.GONE);
		}
		// The dual-SIM status is stored as an int: 1 means on, and any other value (onClick writes
		// 2) means off.
		if (1 == Preferences.getDoubelSimStatus(this)) {
			this.mDoubleSimToggleButton.setSelected(true);
		} else {
			this.mDoubleSimToggleButton.setSelected(false);
		}
		mDoubleSimToggleButton.setOnClickListener(this);

		findViewById(R.id.outgoing_toggle_layout).setOnClickListener(this);
		findViewById(R.id.incoming_toggle_layout).setOnClickListener(this);
		findViewById(R.id.incall_mode_layout).setOnClickListener(this);
		findViewById(R.id.del_async_user).setOnClickListener(this);
		findViewById(R.id.set_async_period).setOnClickListener(this);
		// Both the row layouts and their buttons are registered, so tapping either one toggles the
		// setting.
		mSimLayout.setOnClickListener(this);
		mFontSize = (TextView) findViewById(R.id.font_size_text);
		// The font size is stored 1-based, so stored 2 shows font_size[1]; any stored value must
		// lie between 1 and the array length.
		mFontSize.setText(this.getResources().getStringArray(R.array.font_size)[Preferences.getFontSize(this)-1]);
		delAsyncUserPrompt = (TextView) findViewById(R.id.del_async_user_prompt);
		this.mSetAsyncPeriodText = (TextView) findViewById(R.id.set_async_period_text);
		setAsyncPeriodText();
	}

	private void setAsyncPeriodText () {
		// The period is stored in milliseconds, and 0 means a check on every launch.
		long temp = Preferences.getAsyncPeriod(this);
		String text = "每次启动检查更新";
		if (temp != 0) {
			// Integer division by one day: 259200000 ms gives 3 and the text "3天检查更新", while
			// exactly one day gives the "每天" wording.
			long days = temp / (86400*1000L);
			if (days == 1) {
				text = "每天检查更新";
			} else {
				text = days + "天检查更新";
			}

		}
		mSetAsyncPeriodText.setText(text);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.incall_mode_layout:
		case R.id.incall_mode:
			// Inverting the stored value and then re-reading it keeps the button equal to the
			// saved preference.
			Preferences.saveInCallModeSwitch(this, !Preferences.inCallModeSwitch(this));
			mInCallModeButton.setSelected(Preferences.inCallModeSwitch(this));
			break;
		case R.id.double_sim_toggle_layout:
		case R.id.double_sim_toggle:
			// Flips the stored status between 1 and 2.
			if (1 == Preferences.getDoubelSimStatus(this)) {
				Preferences.saveDoubelSimStatus(this, 2);
				this.mDoubleSimToggleButton.setSelected(false);
			} else {
				Preferences.saveDoubelSimStatus(this, 1);
				this.mDoubleSimToggleButton.setSelected(true);
			}
			break;
		case R.id.outgoing_toggle_layout:
		case R.id.outgoing_toggle:
			Preferences.saveOutgoingSwitch(this, !Preferences.isOutgoingSwitch(this));
			mOutgoingToggleButton.setSelected(Preferences.isOutgoingSwitch(this));
			break;
		case R.id.incoming_toggle_layout:
		case R.id.incoming_toggle:
			Preferences.saveIncomingSwitch(this, !Preferences.isIncomingSwitch(this));
			mIncomingToggleButton.setSelected(Preferences.isIncomingSwitch(this));
			break;
		case R.id.del_local_connection_log:
			delLocalConnectionLog();
			break;
		case R.id.setting_font_size:
			showSetFontDialog();
			break;
		case R.id.del_async_user: {
			this.delAsyncedPerson();
		}
		 break;
		// This case has no break and falls into default, which only breaks.
		case R.id.set_async_period: {
			this.showSetAsyncPeriodDialog();
		}
		default:
			break;
		}
	}
	
	
	/**
	 * 删除已同步的联系人
	 */
	private void delAsyncedPerson() {
		// Deletion is refused while DownLoadService is syncing or while a deletion thread is
		// already running; both checks use static flags.
		if (DownLoadService.isAsyncData) {
				Toast.makeText(this, "同步过程中，不能删除", Toast.LENGTH_SHORT).show();
				return;
			}
			if (DelAsynedPersonThread.isDelAsyncing) {
				ToastUtil.showShortToast(this, "正在后台删除联系人");
				return;
			}
			// Reuses the confirm layout with new prompt text; promptAppend is made INVISIBLE, so
			// it still takes up its space.
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.more_common_use_activity_confirm, null);
			TextView textView = ( TextView) layout.findViewById(R.id.prompt);
			layout.findViewById(R.id.promptAppend).setVisibility(View.INVISIBLE);
			textView.setText("确认删除已经同步的联系人？");
			// The negative button, labelled 确定, confirms the deletion, and the positive button,
			// labelled 取消, cancels it; keep the roles and labels together if they are changed.
			AlertDialog  noticeDialog = new AlertDialog.Builder(this).setView(layout)
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
		        		@SuppressLint("ResourceAsColor")
						@Override
		                public void onClick(DialogInterface dialog, int which) {
							 Toast.makeText(MoreCommonUseActivity.this, "正在删除联系人", Toast.LENGTH_SHORT).show();
							// The thread gets this screen's handler so it can post COMPLETE_MSG_WHAT start
							// and complete status.
							new DelAsynedPersonThread(MoreCommonUseActivity.this, handler).start();
		                }
		            }).setPositiveButton("取消", new DialogInterface.OnClickListener() {								
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();		   
			noticeDialog.show();
	}
	
	private void showSetFontDialog() {
		new AlertDialog.Builder(this)
                .setTitle("选择字号大小")
                .setItems(R.array.font_size, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog index is 0-based, and it is saved plus one to match the
						// 1-based form that initView reads.
						mFontSize.setText(MoreCommonUseActivity.this.getResources().getStringArray(R.array.font_size)[which]);
						Preferences.saveFontSize(MoreCommonUseActivity.this, which + 1);
					}
                })
                .show();
	}

	private void showSetAsyncPeriodDialog() {
		new AlertDialog.Builder(this)
				.setTitle("数据更新周期")
				.setItems(R.array.async_period, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Index 0 stores 0 (check on each launch), index 1 stores one day
						// (86400000 ms), and index 2 opens the custom list without saving; other
						// indexes do nothing.
						switch (which) {
							case 0:
								Preferences.saveAsyncPeriod(MoreCommonUseActivity.this, 0L);
								setAsyncPeriodText();
								break;
							case 1:
								Preferences.saveAsyncPeriod(MoreCommonUseActivity.this, 1*24*3600*1000L);
								setAsyncPeriodText();
								break;
							case 2:
								showSetAsyncPeriodCustomDialog();
								break;
							default:
								break;
						}

					}
				})
				.show();
	}

	private void showSetAsyncPeriodCustomDialog() {
		new AlertDialog.Builder(this)
				.setTitle("自定义数据更新周期")
				.setItems(R.array.async_period_custom, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Custom index which maps to which+1 days: index 6 stores 604800000 ms,
						// which setAsyncPeriodText shows as "7天检查更新".
						Preferences.saveAsyncPeriod(MoreCommonUseActivity.this, ((which+1) * 24 * 3600*1000L));
						setAsyncPeriodText();
					}
				})
				.show();
	}

	@SuppressLint("InflateParams")
	private void delLocalConnectionLog() {
		// Unlike delAsyncedPerson, this keeps the confirm layout's own prompt text.
		View layout = getLayoutInflater().inflate(R.layout.more_common_use_activity_confirm, null);
	    AlertDialog  noticeDialog = new AlertDialog.Builder(this).setView(layout)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
	        		@SuppressLint("ResourceAsColor")
					@Override
	                public void onClick(DialogInterface dialog, int which) {			
	              	  // A null selection deletes every row of the call log through the platform's
	              	  // content URI; this needs the call-log write permission.
	              	  getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
					  Toast.makeText(MoreCommonUseActivity.this, "删除成功", Toast.LENGTH_SHORT).show();

	                }
	            }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();		   
		    
		    noticeDialog.show();
		}
}
