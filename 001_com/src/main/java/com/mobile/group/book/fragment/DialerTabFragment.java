/*
 * Runs the dialer tab: a three-page pager of call-history and favorite lists, with a keypad that
 * slides in over it. Each key press rebuilds the number in a read-only input field, and every text
 * change starts a T9 search whose hits are posted to the main thread and shown in mListView. Call
 * buttons dial through the system CALL intent, through a chosen SIM via DualsimPartial, or as a
 * net call via CallActivity after a name lookup. Showing the keypad slides the title area up and
 * turns off paging and pull-to-refresh; hiding it reverses both. onAttach must run before
 * onCreateView, which must run before onActivityCreated, because later steps use mActivity and the
 * views found earlier.
 */
package com.mobile.group.book.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.AddLoacalPersonActivity;
import com.mobile.group.book.activity.ContactsDetailActivity;
import com.mobile.group.book.activity.DialogStrangeNumberActivity;
import com.mobile.group.book.activity.DialogUnknowNumberActivity;
import com.mobile.group.book.activity.LocalContactsDetailActivity;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.activity.PublicContactsDetailActivity;
import com.mobile.group.book.adapter.T9Adapter;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.search.AbstractSearchService;
import com.mobile.group.book.search.SearchCallback;
import com.mobile.group.book.search.SearchService;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DualsimPartial;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.voip.activity.CallActivity;
import com.mobile.group.book.widget.MyViewPager;
import com.mobile.group.book.widget.UnderlinePageIndicator;
import com.mobile.group.book.widget.pulllistview.PullToRefreshBase.Mode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment itself is the listener for keypad clicks, long clicks, input text changes and list
 * scrolling, so onClick and onLongClick dispatch on the view id.
 */
public class DialerTabFragment extends BaseTitleFragment  implements OnClickListener, TextWatcher, OnLongClickListener,OnScrollListener{
	
    public static final String TAB_FAVORITE = "tab_favorite";
    public static final String TAB_RECENT = "tab_recent";
    public static final String TAB_MISSED = "tab_missed";
    protected static final String PRE_TAG = "<font color='#a3a3a3'>";
    protected static final String POST_TAG = "</font>";
    /**
     * Passed as the hit limit to every mSearchService.query call made by search.
     */
    public static final int MAX_HITS = 100;
    private T9Adapter mT9Adapter;
    private AbstractSearchService mSearchService;
    private EditText mInputText;
    public FrameLayout mInputLayout; 
    public ImageButton  mDeleteButton;
    public ImageButton mZeroButton ;
    private ListView mListView;
    private TextView mLocalTextView;
    private TextView mCompanyTextView;
    private TextView mPublicTextView;
    private Button mCallButton;
    private LinearLayout mCallRelayout1;
    private LinearLayout mCallRelayout2;
    private LinearLayout mCallLayout;
    private LinearLayout mCallLayoutFour;
    LinearLayout mPagerTitleLayout;
    private LinearLayout mCallLayoutThree;
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     *输入框动画时间
     */
    private final int animationTime = 200;
    
    private MainTabActivity mActivity;
    
    public MyViewPager mViewPager;
    
    /**
     * Whether the title area is in its normal place. setDialerTabState compares it with the
     * requested keypad state, so hideTitle and showTitle run only on a real change and the offset
     * is never applied twice.
     */
    private boolean titleShowed = true;
    
    /**
     * Set once in onActivityCreated and consumed by the next onResume, which then opens the keypad
     * after a 500 ms delay.
     */
    private boolean needChangeInputPadToDefaultStatus = false;
    
    /**
     * SectionsPagerAdapter.getItem appends each page it creates here; this class only ever
     * appends.
     */
    List<Fragment> fragmentList = new ArrayList<Fragment>();
    
    /**
     * Bound to the main looper, so adapter updates posted from search callbacks run on the UI
     * thread whatever thread delivers the result.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
	
    private int onItemClickType = 0;
    private int shortNumberPosition = -1;
    
	UnderlinePageIndicator mPagerTabStrip;
	
    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainTabActivity, or this cast throws; its mTabHost, mobile and
        // runOnUiThread are used throughout the fragment.
        mActivity = (MainTabActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar("拨号",View.GONE);
        // The three title labels select pages 0, 1 and 2, in the same order SectionsPagerAdapter
        // creates them.
        mCompanyTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);
			}
		});
        mLocalTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1);
			}
		});
        mPublicTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(2);
			}
		});
        // Needs mActivity's tab host, so it can only run after onAttach.
        setTabClick();
        if(!MainTabActivity.isTabChanged){
        	needChangeInputPadToDefaultStatus = true;
        }
        mT9Adapter = new T9Adapter(mActivity);
		mListView.setAdapter(mT9Adapter);
		
		// search(null) hides the result list until something is typed.
		mSearchService = SearchService.getInstance(mActivity);
		search(null);
		
		// Any scroll state change in the result list hides the keypad (see onScrollStateChanged).
		mListView.setOnScrollListener(this);
		
		// Each search row is a map whose "type" entry picks the screen to open, and whose "number"
		// entry is read for every row.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Map<String, Object> searchRes = mT9Adapter.getItem(position);
				String number = searchRes.get("number").toString();
				String type = searchRes.get("type").toString();
				if (type.equals("CALLLOG")) {
					// Call-log rows carry name and number as tags of their avatar (T9Adapter). Both
					// empty opens the unknown-number dialog. Only a name present passes the raw number
					// as "mobile". A row with a number does nothing.
					String name = view.findViewById(R.id.avatar).getTag(R.id.name).toString();
					String mobile = view.findViewById(R.id.avatar).getTag(R.id.number).toString();
					if (StringUtils.isEmpty(name)&&StringUtils.isEmpty(mobile)) {
						mActivity.startActivity(new Intent(mActivity,
								DialogUnknowNumberActivity.class));
					} else if (StringUtils.isEmpty(mobile)
							&& !StringUtils.isEmpty(name)) {
						Intent intent = new Intent();
						intent.setClass(mActivity, DialogStrangeNumberActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("mobile", number);
						intent.putExtras(bundle);
						mActivity.startActivity(intent);
					} 
				} else if (type.equals("COMPANY")) {
					String contactId = searchRes.get("id").toString();
	    			Intent it = new Intent(mActivity,
	    					ContactsDetailActivity.class);
	    			it.putExtra("id", contactId);
	    			it.putExtra("parentId", "-2");
	    			mActivity.startActivity(it);
				} else if (type.equals("CONTACT")) {
					// A positive contact id means the number is in the device contacts, so its
					// detail screen opens. Otherwise the number is handled like a stranger's.
					int contactId = ContactsDao.getContactIDFromNumber(number,
			    			mActivity);
					if (contactId > 0) {
						Intent it = new Intent(mActivity,
								LocalContactsDetailActivity.class);
						it.putExtra("id", String.valueOf(contactId));
						mActivity.startActivity(it);
					} else {
						Intent intent = new Intent();
						intent.setClass(mActivity, DialogStrangeNumberActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("mobile", number);
						intent.putExtras(bundle);
						mActivity.startActivity(intent);
					}
				} else if (type.equals("PUBLIC")) {
					// The public-directory detail screen receives the row id under "_id" together
					// with the number.
					String contactId = searchRes.get("id").toString();
					Bundle bundle = new Bundle();
					bundle.putString("_id", contactId);
					bundle.putString("number", number);
					Intent intent = new Intent();
					intent.setClass(mActivity, PublicContactsDetailActivity.class);
					intent.putExtras(bundle);
					mActivity.startActivity(intent);
				}
			}
		});
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Status 0 on a dual-SIM device brings up the prompt. Any status other than 1 is otherwise
    	// stored as 2. For example, a single-SIM phone with status 0 is saved as 2 and is not
    	// prompted again.
    	if(Preferences.getDoubelSimStatus(mActivity)==0&&DualsimPartial.isDualSim(mActivity)){
    		showDoubleSimAlert();
    	}else if(!(Preferences.getDoubelSimStatus(mActivity)==1)){
    		Preferences.saveDoubelSimStatus(mActivity, 2);
    	}
    	// Runs before the dialog is answered; both dialog buttons call it again once the new
    	// status is saved.
    	initInputButton();
    	if(needChangeInputPadToDefaultStatus){
    		needChangeInputPadToDefaultStatus = false;
    		// The Timer fires once after 500 ms and cancels itself, which ends its thread. Only
    		// the view change is posted back to the UI thread.
    		final Timer timer = new Timer();
    		timer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				timer.cancel();
    				// Child 1 of the tab host is a LinearLayout whose child 0 is the TabWidget;
    				// tab view 1 is the dialer tab.
    				final TabWidget widget = (TabWidget) ((LinearLayout) mActivity.mTabHost.getChildAt(1)).getChildAt(0);
    				mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
				    		setDialerTabState(widget.getChildAt(1),true);
						}
					});
    			}
    		}, 500);
    	}
    }
    
    /**
     * Chooses exactly one call-button layout. The count is 2 when dual-SIM status is 1 and 1
     * otherwise, plus 2 when the area flag is 1. Examples: single SIM without the flag gives 1
     * (mCallButton); dual SIM gives 2 (mCallLayout); single SIM with the flag gives 3
     * (mCallLayoutThree); dual SIM with the flag gives 4 (mCallLayoutFour). No other count can
     * occur.
     */
    private void initInputButton(){
    	int count = 0;
    	if(Preferences.getDoubelSimStatus(mActivity)==1){
    		count+=2;
    	}else{
    		count+=1;
    	}
    	if(Preferences.getAreaFlag(mActivity) == 1)
    		count+=2;
    	if(count == 1){
    		mCallButton.setVisibility(View.VISIBLE);
    		mCallLayout.setVisibility(View.GONE);
    		mCallLayoutThree.setVisibility(View.GONE);
    		mCallLayoutFour.setVisibility(View.GONE);
    	}else if(count ==2){
    		mCallButton.setVisibility(View.GONE);
    		mCallLayout.setVisibility(View.VISIBLE);
    		mCallLayoutThree.setVisibility(View.GONE);
    		mCallLayoutFour.setVisibility(View.GONE);
    	}else if(count == 3){
    		mCallButton.setVisibility(View.GONE);
    		mCallLayout.setVisibility(View.GONE);
    		mCallLayoutThree.setVisibility(View.VISIBLE);
    		mCallLayoutFour.setVisibility(View.GONE);
    	}else if(count == 4){
    		mCallButton.setVisibility(View.GONE);
    		mCallLayout.setVisibility(View.GONE);
    		mCallLayoutThree.setVisibility(View.GONE);
    		mCallLayoutFour.setVisibility(View.VISIBLE);
    	}
    	
    }
    
    /**
     * Asks whether to turn on dual-SIM dialing. Either answer saves status 1 or 2, so onResume
     * does not show the prompt again.
     */
    private void showDoubleSimAlert(){
    	new AlertDialog.Builder(getActivity())   
        .setTitle("提示")   
        .setMessage("系统检测到您的手机支持双卡拨号，是否启动双卡拨号模式？")   
        .setPositiveButton("是" , new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int whichButton)   
            {   
            	 Preferences.saveDoubelSimStatus(mActivity, 1);
            	 initInputButton();
            }   
        })   
        .setNegativeButton("否", new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int whichButton)   
            {   
            	 Preferences.saveDoubelSimStatus(mActivity, 2);
            	 initInputButton();
            }   
        })   
        .show();  
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * A blank query only hides the list and leaves the old adapter items in place. Any other query
     * asks for up to MAX_HITS results from mSearchService.
     */
    private void search(String query) {
		if (StringUtils.isBlank(query)) {
			mListView.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			SearchCallback searchCallback = new SearchCallback() {
				// Captured when the callback is built, just before query is called, so the logged
				// time covers the whole search.
				private long start = System.currentTimeMillis();
				 
	            @Override
	            public void onSearchResult(final String query, final long hits, final List<Map<String, Object>> result) {
	            	
	            	mainHandler.post(new Runnable() {
	    				@Override
	    				public void run() {
	    					mT9Adapter.setItems(result);
	    					mT9Adapter.notifyDataSetChanged();
	    				}
	    			});
	            	
	                Log.v(SearchService.TAG, "query:" + query + ",result: " + result.size() + ",time used:"
	                        + (System.currentTimeMillis() - start));
	            }
			};
			mSearchService.query(query, MAX_HITS, true, searchCallback);
		}
	}
    
    /**
     * Replaces the click listener of dialer tab view 1. While MainTabActivity.isTabChanged is
     * false, a tap toggles the keypad using the current isPhonePadShown. In every case tab 1 is
     * then selected.
     */
    public void setTabClick(){
    	TabWidget widget = (TabWidget) ((LinearLayout) mActivity.mTabHost.getChildAt(1)).getChildAt(0);
    	widget.getChildAt(1).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!MainTabActivity.isTabChanged)
					setDialerTabState(v,!MainTabActivity.isPhonePadShown);
				mActivity.mTabHost.setCurrentTab(1);
			}});
    }
    
    /**
     * Stores flag in the static MainTabActivity.isPhonePadShown and then changes views only where
     * they differ from it. A hidden keypad with flag true slides in, swaps the tab icon and locks
     * paging; a visible keypad with flag false does the reverse. The title moves only when
     * titleShowed disagrees with flag, so a repeated call changes nothing but the static flag.
     */
    public void setDialerTabState(View v,boolean flag){
    	MainTabActivity.isPhonePadShown = flag;
    	TextView tv = (TextView) v.findViewById(R.id.textview_tabbar_item);
		if(mInputLayout.getVisibility()==View.GONE&&flag){
			tv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.layout_tabbar_dial_item_selector,0,0);
			mInputLayout.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.abc_slide_in_bottom));
			mInputLayout.setVisibility(View.VISIBLE);
			mViewPager.setPagingEnabled(false);
		}else if(mInputLayout.getVisibility()==View.VISIBLE&&!flag){
			tv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.layout_tabbar_dial_click_item_selector,0,0);
			mInputLayout.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.abc_slide_out_bottom));
			mInputLayout.setVisibility(View.GONE);
			mViewPager.setPagingEnabled(true);
		}
		if(!titleShowed&&!flag)
			showTitle();
		else if(titleShowed&&flag)
			hideTitle();
    }
    /**
     * Slides the title's parent up by the combined height of the title, indicator and page-title
     * row. fillAfter keeps it there during the animation.
     */
    private void hideTitle(){
    	final View v = (View) getTitleView().getParent();
    	TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -getTitleViewHeight());
    	anim.setDuration(animationTime);
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		anim.setFillBefore(true);
    	anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				}
			@Override
			public void onAnimationRepeat(Animation animation) {	
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				v.clearAnimation();
				// Clears the animation, then moves the parent's top up by the same height while
				// its bottom stays put. For example, heights of 48 + 4 + 40 move the top from 0 to
				// -92, so the content below fills the freed space.
				v.layout(v.getLeft(), v.getTop()-getTitleViewHeight(), v.getRight(), v.getBottom());
			}
		});  
    	v.startAnimation(anim);
    	try{
    		// Finds the current page by indexing the child fragment list with the pager position.
    		// On the favorite page the cast fails and is ignored, so only DialerRecentFragment
    		// lists lose pull-to-refresh.
    		DialerRecentFragment f = (((DialerRecentFragment) getChildFragmentManager().getFragments().get(mViewPager.getCurrentItem())));
    		f.mListView.setMode(Mode.DISABLED);
    	}catch (ClassCastException e) {
		}
    	titleShowed = false;
    }
    
    private void showTitle(){
    	// Slides the parent from the hidden offset back to 0 and re-enables pull-from-start on a
    	// DialerRecentFragment page.
    	TranslateAnimation anim = new TranslateAnimation(0,0, -getTitleViewHeight(), 0);
    	anim.setDuration(animationTime);
    	anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		((View) getTitleView().getParent()).startAnimation(anim);
		try{
			DialerRecentFragment f = (((DialerRecentFragment) getChildFragmentManager().getFragments().get(mViewPager.getCurrentItem())));
			f.mListView.setMode(Mode.PULL_FROM_START);
		}catch (ClassCastException e) {
		}
		titleShowed = true;
    }
    
    private int getViewHeight(View v){
    	return v.getHeight();
    }
    
    /**
     * Sums measured heights, so each part contributes 0 until it has been laid out.
     */
    private int getTitleViewHeight(){
    	return getViewHeight(getTitleView()) + getViewHeight(mPagerTabStrip)+ getViewHeight(mPagerTitleLayout);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	mRootView = inflater.inflate(R.layout.fragment_tab_dialer, null);
    	mViewPager = (MyViewPager) mRootView.findViewById(R.id.pager);
    	mPagerTabStrip = (UnderlinePageIndicator) mRootView.findViewById(R.id.indicator);
    	mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
    	mViewPager.setAdapter(mSectionsPagerAdapter);
    	// With three pages, a limit of 2 keeps every page within the retained range from any
    	// position.
    	mViewPager.setOffscreenPageLimit(2);
    	mSectionsPagerAdapter.notifyDataSetChanged();
    	mPagerTabStrip.setViewPager(mViewPager);
    	mPagerTitleLayout = (LinearLayout) mRootView.findViewById(R.id.title_layout);
    	mCompanyTextView = (TextView) mRootView.findViewById(R.id.companyTextView);
    	mLocalTextView = (TextView) mRootView.findViewById(R.id.localTextView);
    	mPublicTextView = (TextView) mRootView.findViewById(R.id.publicTextView);
    	mViewPager.setEnabled(false);
    	initInputPadView();
        return mRootView;
    }
    
    private void initInputPadView(){
    	mInputText = (EditText) mRootView.findViewById(R.id.dial_input_numer_TXT);
    	// A long press replaces the input with the clipboard text, but only when that text is
    	// non-empty. Returning true consumes the press.
    	mInputText.setOnLongClickListener(new View.OnLongClickListener() {
  		  
            public boolean onLongClick(View v) {  
            	ClipboardManager c = (ClipboardManager)mActivity.getSystemService(Activity.CLIPBOARD_SERVICE);  
                CharSequence clip = c.getText();
                String text = clip != null ? clip.toString() : null;
                if(text!=null&&text.length()>0)
                	mInputText.setText(text);
            return true;  
            }
        });  
    	// TYPE_NULL stops the soft keyboard from opening, so input comes only from the keypad
    	// buttons and clipboard paste.
    	mInputText.setInputType(InputType.TYPE_NULL);
    	// Every text change goes through onTextChanged into search.
    	mInputText.addTextChangedListener(this);
    	mInputLayout = (FrameLayout) mRootView.findViewById(R.id.inputpad);
    	mDeleteButton = (ImageButton) mRootView.findViewById(R.id.deleteButton);
    	mDeleteButton.setOnClickListener(this);
    	// Delete and zero also take long clicks: delete clears the field, zero appends "+".
    	mDeleteButton.setOnLongClickListener(this);
		mZeroButton = (ImageButton) mRootView.findViewById(R.id.zero);
		mZeroButton.setOnClickListener(this);
		mZeroButton.setOnLongClickListener(this);
		mRootView.findViewById(R.id.one).setOnClickListener(this);
		mRootView.findViewById(R.id.two).setOnClickListener(this);
		mRootView.findViewById(R.id.three).setOnClickListener(this);
		mRootView.findViewById(R.id.four).setOnClickListener(this);
		mRootView.findViewById(R.id.five).setOnClickListener(this);
		mRootView.findViewById(R.id.six).setOnClickListener(this);
		mRootView.findViewById(R.id.seven).setOnClickListener(this);
		mRootView.findViewById(R.id.eight).setOnClickListener(this);
		mRootView.findViewById(R.id.nine).setOnClickListener(this);
		mRootView.findViewById(R.id.star).setOnClickListener(this);
		mRootView.findViewById(R.id.pound).setOnClickListener(this);
		mCallButton = (Button) mRootView.findViewById(R.id.call_btn);
		mCallButton.setOnClickListener(this);
		mCallRelayout1 = (LinearLayout) mRootView.findViewById(R.id.call_btn_one);
		mCallRelayout2 = (LinearLayout) mRootView.findViewById(R.id.call_btn_two);
		mCallRelayout1.setOnClickListener(this);
		mCallRelayout2.setOnClickListener(this);
		mCallLayout = (LinearLayout) mRootView.findViewById(R.id.double_sim_layout);
		mCallLayoutThree =(LinearLayout) mRootView.findViewById(R.id.double_sim_layout_double);
		mCallLayoutFour = (LinearLayout) mRootView.findViewById(R.id.double_sim_and_net_call_layout);
		// In onClick, call_btn_1 and sim_one_click dial SIM 0, sim_two_click dials SIM 1, and
		// call_btn_2 and net_call_two start a net call.
		mCallLayoutThree.findViewById(R.id.call_btn_1).setOnClickListener(this);
		mCallLayoutThree.findViewById(R.id.call_btn_2).setOnClickListener(this);
		mCallLayoutFour.findViewById(R.id.sim_one_click).setOnClickListener(this);
		mCallLayoutFour.findViewById(R.id.sim_two_click).setOnClickListener(this);
		mCallLayoutFour.findViewById(R.id.net_call_two).setOnClickListener(this);
		mRootView.findViewById(R.id.addButton).setOnClickListener(this);
		mListView = (ListView)mRootView.findViewById(R.id.listview);
    }
    
    /**
     * Positions 0 and 1 create DialerRecentFragment with "type" 1 and 2, and position 2 creates
     * DialerFavoriteFragment with "type" 3. getCount is 3, so the default branch is not requested
     * by the pager. Arguments are set after instantiate and before the fragment is returned.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            Fragment f;
            switch(position) {
                case 0:
                    bundle.putInt("type", 1);
                    f = Fragment.instantiate(mActivity, DialerRecentFragment.class.getName(), null);
                    f.setArguments(bundle);
                    fragmentList.add(f);
                    break;
                case 1:
                    bundle.putInt("type", 2);
                    f = Fragment.instantiate(mActivity, DialerRecentFragment.class.getName(), null);
                    f.setArguments(bundle);
                    fragmentList.add(f);
                    break;
                case 2:
                	bundle.putInt("type", 3);
                	f = Fragment.instantiate(mActivity, DialerFavoriteFragment.class.getName(), null);
                	f.setArguments(bundle);
                	fragmentList.add(f);
                	break;
                default:
                	f = new Fragment();
                	break;
            }
            return f;
        }
        @Override
        public int getCount() {
            return 3;
        }
    }

	public void onClick(View v) {
		// Works on a copy of the current text, which the final setText writes back. Delete on an
		// empty field leaves it empty.
		StringBuilder inputText = new StringBuilder(mInputText.getText().toString());
		switch (v.getId()) {
        default:
        	break;
    	case R.id.one:
    		inputText.append("1");
    		break;
    	case R.id.two:
    		inputText.append("2");
    		break;
    	case R.id.three:
    		inputText.append("3");
    		break;
    	case R.id.four:
    		inputText.append("4");
    		break;
    	case R.id.five:
    		inputText.append("5");
    		break;
    	case R.id.six:
    		inputText.append("6");
    		break;
    	case R.id.seven:
    		inputText.append("7");
    		break;
    	case R.id.eight:
    		inputText.append("8");
    		break;
    	case R.id.nine:
    		inputText.append("9");
    		break;
    	case R.id.star:
    		inputText.append("*");
    		break;
    	case R.id.zero:
    		inputText.append("0");
    		break;
    	case R.id.pound:
    		inputText.append("#");
    		break;
    	case R.id.deleteButton:
    		if(inputText.length()>0){
    			inputText.deleteCharAt(inputText.length()-1);
    		}
    		break;
    	case R.id.call_btn:
    		// An empty field is first filled with the current page's top hit. The field is then
    		// read again, and only a non-empty number is dialed through a tel: URI and cleared
    		// afterwards.
    		String number = mInputText.getText().toString();
    		checkCallButton(number);
    		number = mInputText.getText().toString();
			if(!TextUtils.isEmpty(number)){
				Intent phoneIntent = new Intent   ("android.intent.action.CALL",Uri.fromParts("tel", number, null));  
				startActivity(phoneIntent); 
				mInputText.setText("");
			}
    		break;
    	case R.id.call_btn_one:
    	case R.id.call_btn_1:
    	// All three ids dial through SIM index 0; the SIM 2 ids below use index 1.
    	case R.id.sim_one_click:{
    		String number1 = mInputText.getText().toString();
    		checkCallButton(number1);
    		number1 = mInputText.getText().toString();
			if(!TextUtils.isEmpty(number1)){
				DualsimPartial.dialDualSim(mActivity, number1, 0);
				mInputText.setText("");
				return;
			}
			break;
    		}
    	case R.id.call_btn_two:
    	case R.id.sim_two_click:{
    		String number2 = mInputText.getText().toString();
    		checkCallButton(number2);
    		number2 = mInputText.getText().toString();
			if(!TextUtils.isEmpty(number2)){
				DualsimPartial.dialDualSim(mActivity, number2, 1);
				mInputText.setText("");
				return;
			}
			break;
    		}
    	case R.id.call_btn_2:
    	case R.id.net_call_two:{
    			// type stays "none" only if tel is still empty, and then nothing is started. The
    			// lookup order is: company (PersonDao by terminal id), then device contacts by
    			// exact number and their display name, then the public directory. The first hit
    			// sets type to "company", "local" or "public". With no name found, name becomes
    			// "未知" (unknown) and type stays "none".
    			String type = "none";
    			String tel = mInputText.getText().toString();
    			if(StringUtils.isEmpty(tel)){
    				checkCallButton(tel);
    				tel = mInputText.getText().toString();
    			}
    			if(!StringUtils.isEmpty(tel)){
    				String name = "";
    				String personId = "";
    				// A company row supplies both the name and personId; only the first row is
    				// read.
    				Cursor cursor = PersonDao.getIntance(mActivity).getInfoByTerminalId(tel);
    				if (cursor.moveToFirst()) {
    					name = cursor.getString(cursor.getColumnIndex("NAME"));
    					personId = cursor.getString(cursor.getColumnIndex("ID"));
    				}
    				cursor.close();
    				if(StringUtils.isEmpty(name)){
    					Cursor localCursor = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
    							ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? and "+ ContactsContract.Data.MIMETYPE + " = ?",
    							new String[]{tel,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
    					// Only the first matching phone row is used. Its contact id then selects
    					// the StructuredName row for the display name.
    					if(localCursor.moveToFirst()){
    						personId = localCursor.getString(localCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
    					}
    					localCursor.close();
    					if(!StringUtils.isEmpty(personId)){
    						Cursor localCursorTwo = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
    								ContactsContract.Data.CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = ?",
    								new String[] {personId,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
    						if (localCursorTwo.moveToFirst()) {
    							name = localCursorTwo.getString(localCursorTwo.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
    						}
    						localCursorTwo.close();
    					}
    					if(StringUtils.isEmpty(name)){
    						Cursor publicCursor = PublicContactsDao.getIntance(mActivity).queryPublicDetailByNumber(tel);
    						if(publicCursor.moveToFirst())
    							name = publicCursor.getString(publicCursor
                                        .getColumnIndex("NAME"));
    						publicCursor.close();
    						if(StringUtils.isEmpty(name)){
    							name = "未知";
    						}else{
    							type = "public";
    						}
    					}else{
    						type = "local";
    					}
    				}else{
    					type = "company";
    				}
    				Intent intent = new Intent(mActivity,
    						CallActivity.class);
    				intent.putExtra("tel", tel);
    				intent.putExtra("name", name);
    				intent.putExtra("type", type);
    				// person_id is added only when a company or device-contact lookup produced an
    				// id.
    				if(!StringUtils.isEmpty(personId))
    					intent.putExtra("person_id", personId);
    				// Without Wi-Fi, the prepared intent is handed to showWiFiTipDialog instead of
    				// being started here.
    				if(!CommonMethod.isWifiConnected(getActivity())){
    					CommonMethod.showWiFiTipDialog(getActivity(), intent);
    				}else{
    					startActivity(intent);
    				}
    			}
    			break;
    		}
    	case R.id.addButton:{
    		// Adding is offered only when the search shows no hits; otherwise the click returns
    		// before the field is rewritten.
    		if(mT9Adapter.getCount()>0)
    			return;
    		String numberToAdd = mInputText.getText().toString();
    		if(!StringUtils.isEmpty(numberToAdd)){
    			Cursor dataCursor = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
    					null,
    					ContactsContract.CommonDataKinds.Phone.MIMETYPE+" = '"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"' and " + ContactsContract.CommonDataKinds.Phone.NUMBER +" = ?", 
    					new String[]{numberToAdd}, null);
    			// An exact phone-number match in the device contacts blocks the add and shows a
    			// toast saying the number already exists in local contacts and can't be added
    			// again.
    			if(dataCursor!=null&&dataCursor.getCount()>0){
    				dataCursor.close();
    				Toast.makeText(mActivity, "此号码在本地联系人中已经存在，不可以重复添加！", Toast.LENGTH_SHORT).show();
    				break;
    			}
    			if(dataCursor!=null)
    				dataCursor.close();
    			Bundle bundle = new Bundle();
    			bundle.putString("mobile", numberToAdd);
    			Intent intent = new Intent(mActivity,
    					AddLoacalPersonActivity.class);
    			intent.putExtras(bundle);
    			startActivity(intent);
    		}
    		break;
    	}
        }
		// Every id except call_btn ends here, including the net-call and add ids, so the field is
		// overwritten with the snapshot taken on entry. A SIM dial returns before this, so its
		// cleared field stays empty; the early return in the addButton branch also skips it.
		if(v.getId()!=R.id.call_btn){
			mInputText.setText(inputText);
			// For inputs longer than 5 characters, the cursor is placed before the last character;
			// with 7 digits it lands at index 6.
			if (inputText.length() > 5) {
				mInputText.setSelection(inputText.length() - 1);
			}
		}
	}
	/**
	 * Acts only on an empty number, filling the field with the first search hit of the current
	 * page. The third page holds a DialerFavoriteFragment, which has no hits, so it is skipped.
	 */
	private void checkCallButton(String number){
		if(TextUtils.isEmpty(number)&&getChildFragmentManager().getFragments().get(mViewPager.getCurrentItem()) instanceof DialerRecentFragment){
			DialerRecentFragment f = (((DialerRecentFragment) getChildFragmentManager().getFragments().get(mViewPager.getCurrentItem())));
    		if(f.mT9Adapter!=null&&f.mT9Adapter.getCount()>0){
    			// Writing the hit into the field triggers onTextChanged, so a new search runs for
    			// that number.
    			String tempNumber = f.mT9Adapter.getItem(0).get("number").toString();
    			mInputText.setText(tempNumber);
    		}
    	}
	}
	/**
	 * Returning true consumes the long press, so the matching short click does not also fire.
	 */
	public boolean onLongClick(View v) {
		switch (v.getId()) {
        default:
            break;
		case R.id.deleteButton:
			StringBuilder inputText = new StringBuilder(mInputText.getText().toString());
			// Clears only when more than one character is present; a single character is left for
			// a short click to remove.
			if(inputText.length()>1)
				mInputText.setText("");
			break;
		case R.id.zero:
			mInputText.setText(new StringBuilder(mInputText.getText().toString()).append("+").toString());
			break;
		}
		return true;
	}
	
	public void afterTextChanged(Editable s) {
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String newText = s.toString();
		// An empty text becomes null, which hides the list in search.
		search(TextUtils.isEmpty(newText) ? null : newText);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// All three scroll states hide a visible keypad through the dialer tab view, so any touch,
		// fling or stop in the list closes the pad.
		switch (scrollState) {  
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
        case OnScrollListener.SCROLL_STATE_IDLE:  
        case OnScrollListener.SCROLL_STATE_FLING:  
        	if(mInputLayout.getVisibility()==View.VISIBLE){
        		LinearLayout layout =  (LinearLayout) mActivity.mTabHost.getChildAt(1);
        		TabWidget widget = (TabWidget) layout.getChildAt(0);
        		View v = widget.getChildAt(1);
        		setDialerTabState(v, false);
        	}
            break;  
        }  
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request code 126 and ignores it when no data is returned. The last path
		// segment of the returned URI is taken as a raw-contact id, for example "57" from
		// ".../raw_contacts/57".
		if(requestCode==126){
			if(data==null)
				return;
			Uri uri = data.getData();
			String id = uri.getPath().split("/")[uri.getPath().split("/").length-1];
			uri = Uri.parse("content://com.android.contacts/raw_contacts");
			Cursor temp = mActivity.getContentResolver().query(uri, null, "_id = ? ", new String[]{id}, null);
			if(temp!=null&&temp.getCount()>0){
				// Reads only the first row: its contact_id replaces the raw id. With no row found,
				// the raw id is passed on unchanged.
				while(temp.moveToNext()){
					id = temp.getString(temp.getColumnIndex("contact_id"));
					break;
				}
			}
			temp.close();
			Intent intent = new Intent(mActivity,
					AddLoacalPersonActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			// The number to add comes from mActivity.mobile, not from the input field.
			bundle.putString("extraMobile", mActivity.mobile);
			intent.putExtras(bundle);
			startActivity(intent);
			
		}
        // Runs for every request code, after the 126 handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
