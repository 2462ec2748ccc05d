/*
 * Shows one person's stored card details in editable fields and posts edits back to the server.
 * onCreate reads the "id" extra. initData fills the fields from the first PersonDao row for that
 * id and keeps ecId and title in fields. initPopupWindow must run before initGenderListener,
 * because both gender listeners open the popup it builds. The action bar's submit button asks for
 * confirmation; submit then reads the fields back, turns gender into a code and sends an
 * UPDATEUSERINFO request, and handle runs on the reply, shows a toast and closes the screen.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import org.json.JSONException;

public class MoreJudgeMobileActivity extends BaseHttpActivity{
	
	/**
	 * Id from the launching intent; submit sends it alongside the ecId.
	 */
	private String personId = "";
	private PopupWindow popupWindow = null;
	private TextView gender = null;
	/**
	 * ecId from the person row; submit reads the same value back from the name view's tag rather
	 * than from this field.
	 */
	private String terminalId = "";
	/**
	 * The row's title column; no view shows it, but submit sends it unchanged.
	 */
	private String duty = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_judge_number_newer);
		initActionbar();
		// getExtras() must be non-null and carry "id"; initData and initImage both key off this
		// value.
		this.personId = this.getIntent().getExtras().getString("id");
		// initData runs before initGenderListener because it assigns the gender field that the
		// listeners and popup buttons use.
		initData(this.personId);
		initPopupWindow();
		initGenderListener();
		// The avatar is looked up by the person id, which queryEcIdAndEcLogo matches against ID.
		initImage(this.personId);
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
	
	/**
	 * Does nothing for an empty id. PersonDao returns two strings that together locate the avatar
	 * file. With no bitmap the header keeps its layout image; otherwise it gets a copy with 5 dp
	 * corners, converted to pixels for this screen.
	 */
	private void initImage(String terminalId){
		if(!StringUtils.isEmpty(terminalId)){
			ImageView header = (ImageView) findViewById(R.id.header_title);
			String[] datas = PersonDao.getIntance(this).queryEcIdAndEcLogo(terminalId, this);
			Bitmap b = FileUtils.getAvatarFile(FileUtils.getAvatarFilePath(datas[0], datas[1]));
			if(b != null){
				int pixels = CommonMethod.dp2px(this, 5.0f);
				Bitmap rb = CommonMethod.toRoundCorner(b, pixels);
				header.setImageBitmap(rb);
				header.setPadding(0, 0, 0, 0);
				header.setBackgroundColor(Color.WHITE);
			}
		}
	}
	
	/**
	 * Focus and click both toggle the same popup, so a tap on the field either opens the picker or
	 * closes it; the keyboard is hidden only when it opens.
	 */
	private void initGenderListener(){
		this.gender.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus counts; losing focus leaves the popup as it is.
				if(v.getId() == R.id.gender && hasFocus){
					if(popupWindow.isShowing()){
						popupWindow.dismiss();
					}else{
						popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
						popupWindow.update();
						CommonMethod.hideSystemKeyBoard(MoreJudgeMobileActivity.this, v);
					}
				}
			}
		});
		
		this.gender.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}else{
					popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				    popupWindow.update();
					CommonMethod.hideSystemKeyBoard(MoreJudgeMobileActivity.this, v);
					}
			}
		});
	}
	
	/**
	 * Builds a full-screen, focusable popup whose three buttons write a gender label into the
	 * gender view and then close it.
	 */
	@SuppressLint("InflateParams")
	private void initPopupWindow(){ 
		
		View popupView = getLayoutInflater().inflate(R.layout.gender_popup_window, null);
		
		// Dismiss the popup when a touch lands outside its visible content
		popupView.setOnTouchListener(new OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View realContent = v.findViewById(R.id.realContent);
				
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				   
				Rect rect = new Rect();
				realContent.getGlobalVisibleRect(rect);
				// Raw coordinates are screen-based, matching the global rect. Returning false
				// leaves the event unconsumed, so the view's normal touch handling still runs.
				if(!rect.contains(x, y)){
					popupWindow.dismiss();
				}
				return false;
			}
		});
		
		// MATCH_PARENT in both directions makes the popup cover the screen, so a tap outside
		// realContent still lands on popupView and reaches the touch listener above;
		// setOutsideTouchable(false) leaves dismissal to that listener.
		this.popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true); 
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(false);
		
		popupView.findViewById(R.id.male).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// These labels are what submit compares: "男" maps to "1", "女" to "2" and "保密"
				// to "0"; any other text is sent as shown.
				gender.setText("男");
				popupWindow.dismiss();
			}
		});
		
		popupView.findViewById(R.id.female).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gender.setText("女");
				popupWindow.dismiss();
			}
		});
		
		popupView.findViewById(R.id.secrect).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gender.setText("保密");
				popupWindow.dismiss();
			}
		});
	}
	
	private void initData(String id){
		this.gender = ((TextView) this.findViewById(R.id.gender));
		// A null cursor is allowed and is treated like an empty one.
		Cursor cursor = PersonDao.getIntance(this).QueryPersonInfoById(id);
		// Only the first row is read. With no row nothing is filled in and the gender view keeps
		// its layout text.
		if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
			String name = cursor.getString(cursor.getColumnIndex("name"));
			// Columns and views are offset: office fills phone1, and phone1 to phone3 fill phone2
			// to phone4.
			String phone1 = cursor.getString(cursor.getColumnIndex("office"));
			String mail = cursor.getString(cursor.getColumnIndex("mail"));
			String phone2 = cursor.getString(cursor.getColumnIndex("phone1"));
			String phone3 = cursor.getString(cursor.getColumnIndex("phone2"));
			String phone4 = cursor.getString(cursor.getColumnIndex("phone3"));
			// ecId is also stored as the name view's tag, which is where submit reads it from.
			this.terminalId = cursor.getString(cursor.getColumnIndex("ecId"));
			String gender = cursor.getString(cursor.getColumnIndex("gender"));
			this.duty = cursor.getString(cursor.getColumnIndex("title"));
			// The cursor is closed before the views are filled, so every column has to be read
			// above this point.
			if(cursor != null)cursor.close();
			
			((TextView) this.findViewById(R.id.name)).setText(name);
			((TextView) this.findViewById(R.id.name)).setTag(terminalId);
			((TextView) this.findViewById(R.id.phone1)).setText(phone1);
			((TextView) this.findViewById(R.id.phone2)).setText(phone2);
			((TextView) this.findViewById(R.id.phone3)).setText(phone3);
			((TextView) this.findViewById(R.id.phone4)).setText(phone4);
			if(!StringUtils.isEmpty(mail)){
				((TextView) this.findViewById(R.id.mail)).setText(mail.trim().toLowerCase(Locale.CHINA));
			}
			
			this.gender = ((TextView) this.findViewById(R.id.gender));
			// The stored value is shown as is. If it were a code such as "1" rather than a label,
			// submit would send "1" unchanged because no label matches.
			if(!StringUtils.isEmpty(gender)){
				this.gender.setText(gender);
			}
		}else if(cursor != null){
			cursor.close();
		}
	}
	
	@SuppressLint("InflateParams")
	private void initActionbar(){
		// getSupportActionBar must return non-null, so the theme has to provide an action bar.
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bg));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		View view = getLayoutInflater().inflate(R.layout.add_local_person_action_bar, null);
		actionBar.setCustomView(view, lp);
		
		((TextView) view.findViewById(R.id.add_local_person_title)).setText("名片");
		
		view.findViewById(R.id.add_local_person_quit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((TextView) view.findViewById(R.id.add_local_person_ok)).setText("提交");
		// Opens a confirmation dialog. Only its "确定" button, placed in the negative slot, calls
		// submit; "取消" just closes the dialog.
		view.findViewById(R.id.add_local_person_ok).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonMethod.hideSystemKeyBoard(MoreJudgeMobileActivity.this, v);
				View view = getLayoutInflater().inflate(R.layout.more_judge_number_confirm, null);
				
				AlertDialog dialog = new AlertDialog.Builder(MoreJudgeMobileActivity.this)
				.setView(view)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit(MoreJudgeMobileActivity.this);
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				dialog.show();
			}
		});
	}
	
	private void submit(Context context){
		Toast.makeText(MoreJudgeMobileActivity.this, "正在提交", Toast.LENGTH_SHORT).show();
		// Needs initData to have found a row, otherwise the name view has no tag; the ecId read
		// here is what gets sent as terminalId.
		String terminalId = ((TextView) this.findViewById(R.id.name)).getTag().toString();
		String name = ((TextView) this.findViewById(R.id.name)).getText().toString();
		String sex = this.gender.getText().toString();
		// Gender labels become codes: "男" → "1", "女" → "2", "保密" → "0"; anything else passes
		// through unchanged.
		if(this.gender.getText().toString().equals("男")){
			sex = "1";
		}else if(this.gender.getText().toString().equals("女")){
			sex = "2";
		}else if(this.gender.getText().toString().equals("保密")){
			sex = "0";
		}
		String c_phoneNumber1 = ((TextView) this.findViewById(R.id.phone1)).getText().toString();
		String c_phoneNumber2 = ((TextView) this.findViewById(R.id.phone2)).getText().toString();
		String c_phoneNumber3 = ((TextView) this.findViewById(R.id.phone3)).getText().toString();
		String c_phoneNumber4 = ((TextView) this.findViewById(R.id.phone4)).getText().toString();
		String c_mail = ((TextView) this.findViewById(R.id.mail)).getText().toString();
		// The request arguments go into the inherited paramaters field before sendRequest is
		// called. personId and duty come from onCreate and initData; the other values are read
		// from the views just above.
		paramaters = ParamUtils.updateUserInfo(Preferences.getUserToken(this), TimeUtils.getTimeStamp(), personId, terminalId,
				sex, c_mail, name, c_phoneNumber1, c_phoneNumber2, c_phoneNumber3, c_phoneNumber4, duty);
		sendRequest(HttpInterface.UPDATEUSERINFO);
	}

	/**
	 * Runs when the UPDATEUSERINFO reply arrives; after the base class handles it, a success toast
	 * is shown and the screen closes.
	 */
	@Override
	public void handle(HttpInterface httpInterface, String res) throws JSONException {
		super.handle(httpInterface, res);
		Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen here, and super.onKeyDown still runs afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
