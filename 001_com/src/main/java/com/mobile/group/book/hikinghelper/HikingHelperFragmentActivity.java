/*
 * Hosts the steps and game pages in one container and switches between them from two title tabs,
 * while relaying messages between the activity and its fragments. On create it reuses fragments
 * the FragmentManager restored under their tags, or builds new ones, then shows steps and hides
 * game. Tab clicks restyle the tab strip, record in Preferences whether the steps page is on
 * screen, and show the chosen fragment by its index in fragments. When the settings screen
 * returns, the stored daily goal is pushed to the last attached fragment that implements
 * I_HikingHelperCallListener. Fragments call transfermsg back to show or hide the title bar.
 */
package com.mobile.group.book.hikinghelper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.hikinghelper.widget.I_HikingHelperCallListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 1.功能实现，Fragment之间的切换功能、消息传送功能
 * 2.通过创造接口方法，Activity接收fragment的消息，随即Activity将消息传给另一个Fragment
 */
public class HikingHelperFragmentActivity extends FragmentActivity implements View.OnClickListener,I_HikingHelperCallListener {

	private static final String TAG = HikingHelperFragmentActivity.class.getSimpleName();

	private TextView mTitleLeftClose;
	private TextView mTitleRightMore;
	private TextView mTitleSteps;
	private TextView mTitleGame;
	private LinearLayout mLayoutTitleStepsAndGame;
	public RelativeLayout mTitleLayout;
	/**
	 * Request code for the settings screen. HikingSettingActivity also returns this value as its
	 * result code, and 101 is the position passed on to the listening fragment.
	 */
	public  static final int REQUEST_CODE = 101;
	private StepsFragment mStepsFragment;
	private GameFragment mGameFragment;
	
	private FragmentTransaction transaction = null;
	/**
	 * The order of this list fixes the indices used by switchFragment: 0 is the steps page, 1 the
	 * game page.
	 */
	private List<Fragment> fragments = new ArrayList<>();
	private FragmentManager fragmentManager = null;

	/**
	 * Last daily goal seen, set from Preferences when settings return and from every transfermsg
	 * call.
	 */
	private int mTodayGoal = 0;
	
	/**
	 * Most recently attached fragment that implements the callback; stays null until one attaches.
	 */
	private I_HikingHelperCallListener onCallListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_hikiinghelper_activity);
		initView();
	}


	/**
	 * 显示页面内容
	 */
	private void initView(){
		mTitleLayout = (RelativeLayout)findViewById(R.id.title_layout);
		mTitleLeftClose = (TextView)findViewById(R.id.btn_title_left);
		mTitleRightMore = (TextView)findViewById(R.id.btn_title_right);
		mLayoutTitleStepsAndGame = (LinearLayout)findViewById(R.id.layout_title_steps_and_game);
		mTitleSteps = (TextView)findViewById(R.id.btn_title_steps);
		mTitleGame = (TextView)findViewById(R.id.btn_title_game);	
		// Starts with the title bar visible; fragments may hide it later through transfermsg.
		titleHoldOutToIn();
		
		mTitleLeftClose.setOnClickListener(this);
		mTitleRightMore.setOnClickListener(this);
		mTitleSteps.setOnClickListener(this);
		mTitleGame.setOnClickListener(this);
		
		
		//2.初始化fragmentManager
		fragmentManager = getSupportFragmentManager();
		// After a recreation the manager finds the fragments under the same tags used in add(), so
		// the fields and list point at the instances actually in the container.
		Fragment restoredSteps = fragmentManager.findFragmentByTag("steps");
		Fragment restoredGame = fragmentManager.findFragmentByTag("game");

		mStepsFragment  = restoredSteps != null ? (StepsFragment) restoredSteps : new StepsFragment();
		mGameFragment = restoredGame != null ? (GameFragment) restoredGame : new GameFragment();
		fragments.add(mStepsFragment);
		fragments.add(mGameFragment);

		//3.显示Fragment
		transaction = fragmentManager.beginTransaction();
		// Both fragments share one container and stay added. Switching only shows or hides them,
		// so neither is rebuilt and each keeps its state. Restored fragments are not added again.
		if (restoredGame == null) {
			transaction.add(R.id.fragment_hiking_helper, mGameFragment, "game");
		}
		if (restoredSteps == null) {
			transaction.add(R.id.fragment_hiking_helper, mStepsFragment, "steps");
		}
		// The steps page is shown on every create, matching the title buttons' layout state.
		transaction.show(mStepsFragment).hide(mGameFragment);
		// commitAllowingStateLoss lets this run even if the activity state was already saved, at
		// the cost of losing the transaction in that case.
		transaction.commitAllowingStateLoss();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		case R.id.btn_title_right:
			startActivityForResult(new Intent(this,HikingSettingActivity.class), REQUEST_CODE);
			break;
		case R.id.btn_title_steps:
            mLayoutTitleStepsAndGame.setBackgroundResource(R.drawable.bg_tab_jibu);
            mTitleSteps.setTextColor(getResources().getColor(R.color.white));
            mTitleGame.setTextColor(getResources().getColor(R.color.gray_0570c1));
			Log.i(TAG, "屏幕显示，刷新页面");
			// Stores true while the steps page is visible; the game tab below stores false.
			Preferences.saveSendMessageStatus(this, true);
			switchFragment(0);
			break;
		case R.id.btn_title_game:
            mLayoutTitleStepsAndGame.setBackgroundResource(R.drawable.bg_tab_huodong);
            mTitleSteps.setTextColor(getResources().getColor(R.color.gray_0570c1));
            mTitleGame.setTextColor(getResources().getColor(R.color.white));
			Log.i(TAG, "屏幕遮挡，不刷新页面");
			Preferences.saveSendMessageStatus(this, false);
			switchFragment(1);
			break;
		default:
			break;
		}
	}
	/**
	 * Shows the fragment at index and hides every other one in a single faded transaction; an
	 * index outside 0..1 hides both pages.
	 */
	private void switchFragment(int index){
		transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		
		for(int i=0;i<fragments.size();i++){
			if(index==i){
				transaction.show(fragments.get(index));
			}else{
				transaction.hide(fragments.get(i));
			}
		}
				
		transaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only requestCode is checked, so any return from the settings screen, including the back
		// button, rereads the goal.
		switch (requestCode) {
		case REQUEST_CODE:		
			mTodayGoal = Preferences.getAimSteps(this);
			// Forwards the goal under position 101 to the stored listener; in this activity's own
			// transfermsg, 101 falls to the default branch.
			onCallListener.transfermsg(101,mTodayGoal);
		
			break;
		default:
			break;
		}
	}
	
	/**
	 * 记录实现回调接口的Fragment，供transfermsg()向其传送消息
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		// A fragment that does not implement the interface throws ClassCastException here, which
		// is swallowed, so onCallListener keeps its earlier value.
		try {		
			onCallListener = (I_HikingHelperCallListener) fragment;	
		} catch (Exception e) {
		}
		super.onAttachFragment(fragment);
	}
	
	
	@Override
	public void transfermsg(int position, int goal) {
		// The goal is stored for every position, including ones that leave the title unchanged.
		mTodayGoal = goal;
		switch (position) {
		case 0://遮挡
			titleHoldOutToIn();
			break;
		case 1://不遮挡
			titleFadeInToOut();
			break;
		default:
			break;
		}	
	}
	
	public void titleFadeInToOut(){
		// GONE also frees the title's space in the layout, so the fragment container can take it.
		mTitleLayout.setVisibility(View.GONE);
	}
	
	public void titleHoldOutToIn(){
		mTitleLayout.setVisibility(View.VISIBLE);
	
	}


}
