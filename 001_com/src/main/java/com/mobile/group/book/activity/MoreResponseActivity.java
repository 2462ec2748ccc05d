/*
 * Feedback screen: the action bar's submit button sends the typed text through CMCCFeedBack, with
 * the user's phone, the name stored for it, the app name and the version. The send is asynchronous
 * and reports to hnd, a static Handler that holds the activity only through a WeakReference. A
 * late reply therefore neither keeps a closed screen in memory nor touches one that is gone.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cmcc.js.rdc.libuserrequest.CMCCFeedBack;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class MoreResponseActivity extends BaseActionBarActivity{
	/**
	 * Created in onCreate on the main thread, so send results are delivered there; every submit
	 * passes this same handler.
	 */
	HandlerSendUserFeedbackComplete hnd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_response);
		hnd = new HandlerSendUserFeedbackComplete(this);
		initActionbar();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@SuppressLint("InflateParams")
	private void initActionbar(){
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bg));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View view = getLayoutInflater().inflate(R.layout.add_local_person_action_bar, null);
		actionBar.setCustomView(view, lp);
		
		((TextView) view.findViewById(R.id.add_local_person_title)).setText("反馈");
		
		view.findViewById(R.id.add_local_person_quit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreResponseActivity.this.finish();
			}
		});
		
		((TextView) view.findViewById(R.id.add_local_person_ok)).setText("提交");
		view.findViewById(R.id.add_local_person_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Content is read before the keyboard is hidden; an empty text is still sent.
				String content = ((TextView) MoreResponseActivity.this.findViewById(R.id.content)).getText().toString();
				CommonMethod.hideSystemKeyBoard(MoreResponseActivity.this, v);
		        String appKey ="YOUR_FEEDBACK_APP_KEY";

				 // The phone number from Preferences is also the key used to look up the user's
				 // name in PersonDao.
				 String user_phone = Preferences.getPhone(MoreResponseActivity.this);
				String user_name = PersonDao.getIntance(MoreResponseActivity.this).QueryPersonNameByTerminalid(user_phone);
				String product_name = "通讯助手";
				String version = Utils.getVersionName(MoreResponseActivity.this);
				// Fixed values fill the advantage, shortcoming and QQ fields; only content carries
				// what the user typed.
				String user_advantage="我";
				String user_shortcoming = "反馈";
				String user_qq = "";
				CMCCFeedBack.asyncSendWithHandler(MoreResponseActivity.this, appKey,  user_phone, user_name, product_name, version, 
						user_advantage, user_shortcoming, user_qq, content, hnd);
			}
		});
	}
	
	/**
	 * Static, so it holds no implicit reference to the activity; the weak reference is its only
	 * link.
	 */
	static class HandlerSendUserFeedbackComplete extends Handler {
	    WeakReference<MoreResponseActivity> mMoreResponseActivity;

	    HandlerSendUserFeedbackComplete(MoreResponseActivity activity) {
	      mMoreResponseActivity = new WeakReference<MoreResponseActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	      final MoreResponseActivity mActivity = mMoreResponseActivity.get();
	      // The activity has already been collected, so the result is dropped.
	      if (mActivity == null) {
	        return;
	      }
	      // A what of 0 means success; any other value is shown as a failure with msg.obj as the
	      // reason. The success dialog needs a live window, so it is skipped once the screen finishes.
	      if (msg.what != 0) {
	        ToastUtil.showShortToast(mActivity,"反馈信息提交失败：" + msg.obj);
	      } else if (!mActivity.isFinishing()) {
	        new AlertDialog.Builder(mActivity)
	            .setTitle("意见提交成功")
	            .setMessage("非常感谢您对我们的产品提供宝贵意见，我们将在第一时间对您的意见评估并反馈！")
	            .setPositiveButton("确认",
	                new DialogInterface.OnClickListener() 
	            {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    // Confirming the success dialog also ends the feedback screen.
	                    mActivity.finish();
	                  }
	            })
	            .show();
	      }
	    }
	  }

}
