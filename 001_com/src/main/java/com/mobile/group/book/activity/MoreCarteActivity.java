/*
 * Shows one person's contact card and lets the user share it as text or move on to a mobile-number
 * screen for the same person. onCreate reads the "id" extra, then initData fills the views from
 * PersonDao and stores the mobile number in terminalId, and only after that initImage uses
 * terminalId to decide whether to draw an avatar. The share handler does not query the database
 * again: it reads back the texts that initData put into the views, so both must stay in step.
 * Optional phone rows that have no value are hidden, together with their underline.
 */
package com.mobile.group.book.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class MoreCarteActivity extends BaseHttpActivity {
    /**
     * The "id" extra; it is used for the database lookup and the avatar, and is passed on
     * unchanged to MoreJudgeMobileActivity.
     */
    private String				personId		= "";
    /**
     * Stays empty until initData finds a row, then holds that row's mobile number; initImage draws
     * an avatar only when this is non-empty.
     */
    private String 				terminalId 		= "";
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_carte);
        initActionBar("名片",0);
		setBtnLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        // The launching intent must carry an extras bundle; if there is none, getExtras() returns
        // null and this line throws.
        this.personId = getIntent().getExtras().getString("id");
        // Order matters: initData sets terminalId and the name text, and initImage reads both.
        initData(personId);
        initOnClickListener();
        this.initImage(this.terminalId);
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
     * 初始化头像
     */
    private void initImage(String mobile){
		// With no mobile number loaded, the header image and name_text keep whatever the layout
		// gives them.
		if(!StringUtils.isEmpty(mobile)){
			ImageView imageView 	= (ImageView)findViewById(R.id.header_title);
		    TextView nameText		= (TextView)findViewById(R.id.name_text);
		    // The name is read back from the view filled by initData, not from the database.
		    String name 			= ((TextView)findViewById(R.id.name)).getText().toString();
		    nameText.setVisibility(View.GONE);
		    CommonMethod.setAvatarAuto(this, imageView, null,name,personId,true);
		}
    }
    private void initOnClickListener(){
    	findViewById(R.id.changeMobile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", personId);
				Intent intent = new Intent(MoreCarteActivity.this, MoreJudgeMobileActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
    	findViewById(R.id.shareTo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the platform line separator between the shared fields.
				String line 	= System.getProperty("line.separator");
				String name 	= ((TextView)MoreCarteActivity.this.findViewById(R.id.name)).getText().toString();
				String duty 	= ((TextView)MoreCarteActivity.this.findViewById(R.id.duty)).getText().toString();
				String dep  	= ((TextView)MoreCarteActivity.this.findViewById(R.id.dep)).getText().toString();
				String phone	= ((TextView)MoreCarteActivity.this.findViewById(R.id.phone)).getText().toString();
				String short_ 	= ((TextView)MoreCarteActivity.this.findViewById(R.id.shortPhone)).getText().toString();
				String phone1 	= ((TextView)MoreCarteActivity.this.findViewById(R.id.phone1)).getText().toString();
				String phone2 	= ((TextView)MoreCarteActivity.this.findViewById(R.id.phone2)).getText().toString();
				String phone3 	= ((TextView)MoreCarteActivity.this.findViewById(R.id.phone3)).getText().toString();
				String phone4 	= ((TextView)MoreCarteActivity.this.findViewById(R.id.phone4)).getText().toString();
				String mail   	= ((TextView)MoreCarteActivity.this.findViewById(R.id.mail)).getText().toString();
				
				String company 	= "";
				String depart	= "";
				// The department path is split on "/": for "A/B/C", company is "A" and depart is
				// "C", and middle parts are dropped; for a single segment "A", both are "A".
				if(!StringUtils.isEmpty(dep)){
					String [] tempDep = dep.split("/");
					if(tempDep != null && tempDep.length > 0){
						company = tempDep[0];
						depart  = tempDep[tempDep.length-1];
					}
				}
				// Each field is added only when non-empty, and a separator goes only before
				// entries after the first, so name plus mobile gives "名字:X", a line break, then
				// "手机:Y", with no blank lines.
				StringBuffer text = new StringBuffer();
				if(!StringUtils.isEmpty(name)){
					text.append("名字"+":"+name);
				}
				if(!StringUtils.isEmpty(company)){
					text.append(((text.length() > 0)?line:"")+"单位"+":"+company);
				}
				if(!StringUtils.isEmpty(depart)){
					text.append(((text.length() > 0)?line:"")+"部门"+":"+depart);
				}
				if(!StringUtils.isEmpty(duty)){
					text.append(((text.length() > 0)?line:"")+"职位"+":"+duty);
				}
				if(!StringUtils.isEmpty(phone)){
					text.append(((text.length() > 0)?line:"")+"手机"+":"+phone);
				}
				if(!StringUtils.isEmpty(short_)){
					text.append(((text.length() > 0)?line:"")+"短号"+":"+short_);
				}
				if(!StringUtils.isEmpty(phone1)){
					text.append(((text.length() > 0)?line:"")+"固定电话"+":"+phone1);
				}
				if(!StringUtils.isEmpty(phone2)){
					text.append(((text.length() > 0)?line:"")+"联系方式1"+":"+phone2);
				}
				if(!StringUtils.isEmpty(phone3)){
					text.append(((text.length() > 0)?line:"")+"联系方式2"+":"+phone3);
				}
				if(!StringUtils.isEmpty(phone4)){
					text.append(((text.length() > 0)?line:"")+"联系方式3"+":"+phone4);
				}
				if(!StringUtils.isEmpty(mail)){
					text.append(((text.length() > 0)?line:"")+"邮箱"+":"+mail);
				}
				CommonMethod.shareToOther(MoreCarteActivity.this, text.toString(), 1);
			}
    	});
    }
    /**
     * 初始化界面数据
     * @param id 人员ID
     */
    private void initData(String id){
    	// The complete department path is fetched separately from the person row; the share
    	// handler later splits it on "/".
    	String dep = PersonDao.getIntance(this).getDeptNameComplete(id);
    	Cursor cursor = PersonDao.getIntance(this).QueryPersonInfoById(id);
		// Only the first row is used; an empty result leaves the layout defaults in place and
		// terminalId empty.
		if(cursor != null && cursor.getCount() > 0){
			//判断如果cursor不为空,游标移动到第一行
			if(cursor.moveToFirst()){
				String name 	= cursor.getString(cursor.getColumnIndex("name"));
				String duty 	= cursor.getString(cursor.getColumnIndex("title"));
				String phone 	= cursor.getString(cursor.getColumnIndex("mobile"));
				String short_ 	= cursor.getString(cursor.getColumnIndex("short"));
				String phone1 	= cursor.getString(cursor.getColumnIndex("office"));
				String mail   	= cursor.getString(cursor.getColumnIndex("mail"));
				String phone2 	= cursor.getString(cursor.getColumnIndex("phone1"));
				String phone3 	= cursor.getString(cursor.getColumnIndex("phone2"));
				String phone4 	= cursor.getString(cursor.getColumnIndex("phone3"));
				//关闭
				if(cursor != null){
					cursor.close();
				}
				((TextView)this.findViewById(R.id.name)).setText(name);
				((TextView)this.findViewById(R.id.duty)).setText(duty);
				((TextView)this.findViewById(R.id.dep)).setText(dep);
				((TextView)this.findViewById(R.id.phone)).setText(phone);
				// A loaded mobile number is what later makes initImage draw an avatar.
				terminalId = phone;
				((TextView)this.findViewById(R.id.shortPhone)).setText(short_);
				// Each optional phone that is empty hides both its row container and its
				// underline, so no blank row or stray divider remains.
				if(StringUtils.isEmpty(phone1)){
					this.findViewById(R.id.phone1_containder).setVisibility(View.GONE);
					this.findViewById(R.id.phone1_under_line).setVisibility(View.GONE);
				}else{
					((TextView)this.findViewById(R.id.phone1)).setText(phone1);
				}
				if(StringUtils.isEmpty(phone2)){
					this.findViewById(R.id.phone2_containder).setVisibility(View.GONE);
					this.findViewById(R.id.phone2_under_line).setVisibility(View.GONE);
				}else{
					((TextView)this.findViewById(R.id.phone2)).setText(phone2);
				}
				if(StringUtils.isEmpty(phone3)){
					this.findViewById(R.id.phone3_containder).setVisibility(View.GONE);
					this.findViewById(R.id.phone3_under_line).setVisibility(View.GONE);
				}else{
					((TextView)this.findViewById(R.id.phone3)).setText(phone3);
				}
				if(StringUtils.isEmpty(phone4)){
					this.findViewById(R.id.phone4_containder).setVisibility(View.GONE);
					this.findViewById(R.id.phone4_under_line).setVisibility(View.GONE);
				}else{
					((TextView)this.findViewById(R.id.phone4)).setText(phone4);
				}
				// Mail is trimmed and lower-cased with Locale.CHINA; an empty mail leaves the
				// view's text unchanged.
				if(!StringUtils.isEmpty(mail)){
					((TextView)this.findViewById(R.id.mail)).setText(mail.trim().toLowerCase(Locale.CHINA));
				}
			}
		}
		// Closes the cursor on the paths where the block above did not, for example a count of
		// zero or a failed moveToFirst.
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
    }
	/**
	 * Back finishes the screen, and the event is still passed to the superclass afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
