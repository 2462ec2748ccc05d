/*
 * Edits the hiking helper settings: age, height, weight and daily step goal, one of three modes,
 * and switches for the pedometer service, notifications and a window flag, all kept in
 * Preferences. Fields are filled from Preferences first and only then given watchers, so each
 * later edit is range-checked and saved together with the other three values. Mode and switch
 * clicks write Preferences and then start, stop or restart PedometerService, the notification
 * thread or the wake lock. On every pause it sets the result that makes
 * HikingHelperFragmentActivity reread the goal, and copies the goal into today's DailyStepsDao
 * row.
 */
package com.mobile.group.book.hikinghelper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.hikinghelper.service.NotificationThreadManager;
import com.mobile.group.book.hikinghelper.service.PedometerService;
import com.mobile.group.book.hikinghelper.service.WackLockManager;
import com.mobile.group.book.utils.DateTool;
import com.mobile.group.book.utils.ToastUtil;

import java.util.List;

public class HikingSettingActivity extends BaseHttpActivity implements View.OnClickListener{
		private RelativeLayout mIsOpenStepsLayout;
		private RelativeLayout mNormalMode;
		private RelativeLayout mAdvancedMode;
		private RelativeLayout mRadicalMode;
		private RelativeLayout mIsOpenNotificationLayout;
		private RelativeLayout mIsOpenWindowLayout;
		private ImageView mIsOpenNotification;
		private ImageView mIsOpenWindow;
		private ImageView misOpenSteps;
		private ImageView mNormalModeChecked;
		private ImageView mRadicalModeChecked;
		private ImageView mAdvancedModeChecked;
		private EditText mAgeEdit;
		private EditText mHeightEdit;
		private EditText mWeightEdit;
		private EditText mEverydayGoalEdit;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_hiking);
		initActionBar("设置",0);
		// Routes the action bar's left button to onClick, where the btn_title_left branch finishes
		// the activity.
		setBtnLeftOnClickListener(this);
		initView();
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, not only when finishing; the caller switches on its request code
		// and ignores this result code.
		Intent intent = new Intent(HikingSettingActivity.this,HikingHelperFragmentActivity.class);
		setResult(HikingHelperFragmentActivity.REQUEST_CODE, intent);	
		String date = DateTool.convertYYYYMMDD(System.currentTimeMillis());
		// Copies the stored goal into the row for the date string DateTool builds from the current
		// time, so goal edits made here reach today's record.
		DailyStepsDao.getIntance(this).updateGoalByDate(Preferences.getAimSteps(this), date);

	}
		
	private void initView(){
		misOpenSteps = (ImageView) findViewById(R.id.is_open_steps);
		mIsOpenStepsLayout = (RelativeLayout) findViewById(R.id.is_open_steps_layout);
		
		mAgeEdit = (EditText)findViewById(R.id.age_edit);
		mHeightEdit = (EditText)findViewById(R.id.height_edit);
		mWeightEdit = (EditText)findViewById(R.id.weight_edit);
		mEverydayGoalEdit = (EditText)findViewById(R.id.everyday_goal_edit);
		
		mNormalMode = (RelativeLayout)findViewById(R.id.normal_mode);
		mNormalModeChecked = (ImageView)findViewById(R.id.normal_mode_checked);
		mAdvancedMode = (RelativeLayout)findViewById(R.id.advanced_mode);
		mAdvancedModeChecked = (ImageView)findViewById(R.id.advanced_mode_checked);
		mRadicalMode = (RelativeLayout)findViewById(R.id.radical_mode);
		mRadicalModeChecked = (ImageView)findViewById(R.id.radical_mode_checked);
		
		mIsOpenNotificationLayout = (RelativeLayout)findViewById(R.id.is_open_notification_layout);
		mIsOpenNotification = (ImageView)findViewById(R.id.is_open_notification);
		
		mIsOpenWindowLayout = (RelativeLayout)findViewById(R.id.is_open_window_layout);
		mIsOpenWindow = (ImageView)findViewById(R.id.is_open_window);
		
		initData();
	}
		
	private void initData() {
		// The switch reflects whether the service is running right now, not a stored flag, so it
		// matches a service started or stopped elsewhere.
		misOpenSteps.setSelected(isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService"));
		// Fields are filled before any watcher is added, so these initial setText calls save
		// nothing.
		mAgeEdit.setText(String.valueOf(Preferences.getAge(HikingSettingActivity.this)));
		mHeightEdit.setText(String.valueOf(Preferences.getHeight(HikingSettingActivity.this)));
		mWeightEdit.setText(String.valueOf(Preferences.getKg(HikingSettingActivity.this)));
		mEverydayGoalEdit.setText(String.valueOf(Preferences.getAimSteps(HikingSettingActivity.this)));

		mAgeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String userAgeString = editable.toString().trim();
				// An emptied field is skipped, leaving the stored age in place until digits are
				// typed again.
				if(userAgeString.length()>0){
					// Parses the trimmed text, so leading zeros drop out: typing 025 saves 25.
					int age = Integer.parseInt(userAgeString);
					// Only the upper bound is checked. Typing 1, 3, 0 saves 1 and then 13; 130
					// fails, so the toast shows and the field is reset to the stored 13, which
					// fires this watcher again and saves 13 once more.
					if (age>120){
						ToastUtil.showShortToast(HikingSettingActivity.this,"年龄范围:1~120岁");
						mAgeEdit.setText(String.valueOf(Preferences.getAge(HikingSettingActivity.this)));
					}
					else{
						// Each save writes all four values at once, taking the other three from
						// their fields or, where a field is empty, from Preferences through
						// readValue.
						int height = readValue(mHeightEdit, Preferences.getHeight(HikingSettingActivity.this));
						int weight = readValue(mWeightEdit, Preferences.getKg(HikingSettingActivity.this));
						int everydayGoal = readValue(mEverydayGoalEdit, Preferences.getAimSteps(HikingSettingActivity.this));
						Preferences.saveHikingHelperInitInfo(HikingSettingActivity.this,age,height,weight,everydayGoal);
					}
				}
			}
		});
		mHeightEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String userHeightString = editable.toString().trim();
				if(userHeightString.length()>0){
					int height = Integer.parseInt(userHeightString);
					// Same pattern as age with a cap of 250; the reset to the stored height
					// re-enters this watcher and saves it again.
					if (height>250){
						ToastUtil.showShortToast(HikingSettingActivity.this,"身高范围:1~250cm");
						mHeightEdit.setText(String.valueOf(Preferences.getHeight(HikingSettingActivity.this)));
					}
					else{
						int age = readValue(mAgeEdit, Preferences.getAge(HikingSettingActivity.this));
						int weight = readValue(mWeightEdit, Preferences.getKg(HikingSettingActivity.this));
						int everydayGoal = readValue(mEverydayGoalEdit, Preferences.getAimSteps(HikingSettingActivity.this));
						Preferences.saveHikingHelperInitInfo(HikingSettingActivity.this,age,height,weight,everydayGoal);
					}
				}
			}
		});
		mWeightEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String userWeightString = editable.toString().trim();
				if(userWeightString.length()>0){
					int weight = Integer.parseInt(userWeightString);
					// Capped at 200, with the same reset and re-save when the value is exceeded.
					if (weight>200){
						ToastUtil.showShortToast(HikingSettingActivity.this,"体重范围:1~200kg");
						mWeightEdit.setText(String.valueOf(Preferences.getKg(HikingSettingActivity.this)));
					}
					else{
						int age = readValue(mAgeEdit, Preferences.getAge(HikingSettingActivity.this));
						int height = readValue(mHeightEdit, Preferences.getHeight(HikingSettingActivity.this));
						int everydayGoal = readValue(mEverydayGoalEdit, Preferences.getAimSteps(HikingSettingActivity.this));
						Preferences.saveHikingHelperInitInfo(HikingSettingActivity.this,age,height,weight,everydayGoal);
					}
				}
			}
		});
		mEverydayGoalEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String userEverydayGoalString = editable.toString().trim();
				if(userEverydayGoalString.length()>0){
					int everydayGoal = Integer.parseInt(userEverydayGoalString);
					// Capped at 50000 steps; the goal saved here is what onPause writes to today's
					// row and what the caller rereads.
					if (everydayGoal>50000){
						ToastUtil.showShortToast(HikingSettingActivity.this,"每日目标范围:1~50000步");
						mEverydayGoalEdit.setText(String.valueOf(Preferences.getAimSteps(HikingSettingActivity.this)));
					}
					else{
						int age = readValue(mAgeEdit, Preferences.getAge(HikingSettingActivity.this));
						int height = readValue(mHeightEdit, Preferences.getHeight(HikingSettingActivity.this));
						int weight = readValue(mWeightEdit, Preferences.getKg(HikingSettingActivity.this));
						Preferences.saveHikingHelperInitInfo(HikingSettingActivity.this,age,height,weight,everydayGoal);
					}
				}
			}
		});

		// Marks the stored mode; a value other than 0, 1 or 2 leaves no mode marked.
		setSettingMode(Preferences.getHikingHelperSettingMode(HikingSettingActivity.this));
		mIsOpenNotification.setSelected(Preferences.isHikingHelperNotification(this));
		mIsOpenWindow.setSelected(Preferences.isHikingHelperWindow(this));
		
		// Each setting row and its inner view both get this listener, so a tap on either reaches
		// the same onClick branch.
		mIsOpenStepsLayout.setOnClickListener(this);
		misOpenSteps.setOnClickListener(this);
		mNormalModeChecked.setOnClickListener(this);
		mNormalMode.setOnClickListener(this);
		mAdvancedModeChecked.setOnClickListener(this);
		mAdvancedMode.setOnClickListener(this);
		mRadicalModeChecked.setOnClickListener(this);
		mRadicalMode.setOnClickListener(this);
		mIsOpenNotification.setOnClickListener(this);
		mIsOpenNotificationLayout.setOnClickListener(this);
		mIsOpenWindow.setOnClickListener(this);
		mIsOpenWindowLayout.setOnClickListener(this);
	}
		
	/**
	 * Clears all three marks first so exactly one stays selected, or none for an unknown tag: 0
	 * normal, 1 advanced, 2 radical.
	 */
	private void setSettingMode(int tag){
		mNormalModeChecked.setSelected(false);
		mAdvancedModeChecked.setSelected(false);
		mRadicalModeChecked.setSelected(false);
		
		switch (tag) {
		case 0:
			mNormalModeChecked.setSelected(true);
			break;
		case 1:
			mAdvancedModeChecked.setSelected(true);
			break;
		case 2:
			mRadicalModeChecked.setSelected(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.is_open_steps_layout:
			// The toggle decides from the running service, not from the icon, and then sets the
			// icon to the new state.
			if(!isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				startService(new Intent(this,PedometerService.class));
				misOpenSteps.setSelected(true);
			}else{
				stopService(new Intent(this,PedometerService.class));
				misOpenSteps.setSelected(false);
			}
			break;
		case R.id.is_open_steps:
			if(!isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				startService(new Intent(this,PedometerService.class));
				misOpenSteps.setSelected(true);
			}else{
				stopService(new Intent(this,PedometerService.class));
				misOpenSteps.setSelected(false);
			}
			break;
		case R.id.normal_mode:
			// The mode is saved before the service is restarted, and the marks are redrawn from
			// what Preferences returns rather than from the clicked row.
			Preferences.saveHikingHelperSettingMode(HikingSettingActivity.this, 0);
			// Stop if running, then start if not running, so a running service is restarted after
			// the new mode is stored and a stopped one is simply started.
			if(isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				stopService(new Intent(this,PedometerService.class));
			}
			if(!isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				startService(new Intent(this,PedometerService.class));
			}
			setSettingMode(Preferences.getHikingHelperSettingMode(HikingSettingActivity.this));
			//set A keep Awake
			WackLockManager.getInstance(this).keepAwake();
			break;
		// The inner check views repeat their row's branch exactly; the same holds for the advanced
		// and radical modes below.
		case R.id.normal_mode_checked:
			Preferences.saveHikingHelperSettingMode(HikingSettingActivity.this, 0);
			if(isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				stopService(new Intent(this,PedometerService.class));
			}
			if(!isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				startService(new Intent(this,PedometerService.class));
			}
			setSettingMode(Preferences.getHikingHelperSettingMode(HikingSettingActivity.this));
			//set A keep Awake
			WackLockManager.getInstance(this).keepAwake();
			break;
		case R.id.advanced_mode:
			Preferences.saveHikingHelperSettingMode(HikingSettingActivity.this, 1);
			if(isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				stopService(new Intent(this,PedometerService.class));
			}
			if(!isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				startService(new Intent(this,PedometerService.class));
			}
			setSettingMode(Preferences.getHikingHelperSettingMode(HikingSettingActivity.this));
			//set A keep Awake
			WackLockManager.getInstance(this).keepAwake();
			break;
		case R.id.advanced_mode_checked:
			Preferences.saveHikingHelperSettingMode(HikingSettingActivity.this, 1);
			if(isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				stopService(new Intent(this,PedometerService.class));
			}
			if(!isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				startService(new Intent(this,PedometerService.class));
			}
			setSettingMode(Preferences.getHikingHelperSettingMode(HikingSettingActivity.this));
			//set A keep Awake
			WackLockManager.getInstance(this).keepAwake();
			break;
		case R.id.radical_mode:
			Preferences.saveHikingHelperSettingMode(HikingSettingActivity.this, 2);
			if(isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				stopService(new Intent(this,PedometerService.class));
			}
			if(!isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				startService(new Intent(this,PedometerService.class));
			}
			setSettingMode(Preferences.getHikingHelperSettingMode(HikingSettingActivity.this));
			//set A keep Awake
			WackLockManager.getInstance(this).keepAwake();
			break;
		case R.id.radical_mode_checked:
			Preferences.saveHikingHelperSettingMode(HikingSettingActivity.this, 2);
			if(isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				stopService(new Intent(this,PedometerService.class));
			}
			if(!isServiceWork(this,"com.mobile.group.book.hikinghelper.service.PedometerService")){
				startService(new Intent(this,PedometerService.class));
			}
			setSettingMode(Preferences.getHikingHelperSettingMode(HikingSettingActivity.this));
			//set A keep Awake
			WackLockManager.getInstance(this).keepAwake();
			break;
		case R.id.is_open_notification_layout:
			// Flips the stored flag, then reads it back to set the icon and to decide whether the
			// notification thread starts or stops, so icon, flag and thread follow one value.
			Preferences.saveHikingHelperSettingNotification(HikingSettingActivity.this, Preferences.isHikingHelperNotification(this)?false:true);
			mIsOpenNotification.setSelected(Preferences.isHikingHelperNotification(this));
			if(Preferences.isHikingHelperNotification(this)){
				NotificationThreadManager.getInstance(this).startThread();
			}else{
				NotificationThreadManager.getInstance(this).stopThread();
			}
			break;
		case R.id.is_open_notification:
			Preferences.saveHikingHelperSettingNotification(HikingSettingActivity.this, Preferences.isHikingHelperNotification(this)?false:true);
			mIsOpenNotification.setSelected(Preferences.isHikingHelperNotification(this));
			if(Preferences.isHikingHelperNotification(this)){
				NotificationThreadManager.getInstance(this).startThread();
			}else{
				NotificationThreadManager.getInstance(this).stopThread();
			}
			break;
		// The window flag is only stored and shown here; no service or thread is started or
		// stopped for it.
		case R.id.is_open_window_layout:
			Preferences.saveHikingHelperSettingWindow(HikingSettingActivity.this, Preferences.isHikingHelperWindow(this)?false:true);
			mIsOpenWindow.setSelected(Preferences.isHikingHelperWindow(this));
			break;
		case R.id.is_open_window:
			Preferences.saveHikingHelperSettingWindow(HikingSettingActivity.this, Preferences.isHikingHelperWindow(this)?false:true);
			mIsOpenWindow.setSelected(Preferences.isHikingHelperWindow(this));
			break;
			// Reached from the action bar's left button registered in onCreate.
			case R.id.btn_title_left:
				finish();
				break;
		default:
			break;
		}
	}
		
	/**
	 * Returns the trimmed field as an int, or stored when the field is empty; a blank height
	 * field, for example, yields Preferences.getHeight.
	 */
	private int readValue(EditText edit, int stored) {
		String text = edit.getText().toString().trim();
		return text.length() > 0 ? Integer.parseInt(text) : stored;
	}

	/**
	 * 检查后台服务是否在运行
	 */
	public boolean isServiceWork(Context mContext, String serviceName) {
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE) ;
		// Only the first 40 running services are requested, so a match beyond them reads as not
		// running.
		List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40) ;
		if(myList.size()<=0){
			return false ;
		}
		for (int i = 0; i < myList.size(); i++) {
			String mName = myList.get(i).service.getClassName().toString();
			// Compares the full class name, so serviceName must include the package, as every
			// caller in this class passes it.
			if (mName.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
   }
}
