/*
 * Runs one chat conversation, either one-to-one or in a group. It loads stored messages page by
 * page from ChatMessageDao into a ChatAdapter shown in a reversed RecyclerView, and sends text,
 * emoji, voice, photos, files, videos and contact cards. Each outgoing message is first stored
 * locally with a sending status and then posted through MessageHttpAsyncTask. Files go through
 * HttpMultipartPost first and are posted with the returned URL; the reply writes the server id,
 * time and status back to the same row. mGroupId, mGroupType and startData_id are shared by
 * loading, sending and ChatReceiver, which adds pushed messages for this group and can lock the
 * input bar.
 */
package com.mobile.group.book.ott.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.MessageHttpAsyncTask;
import com.mobile.group.book.http.MessageHttpListener;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.adapter.ChatAdapter;
import com.mobile.group.book.ott.communication.NewsConstant;
import com.mobile.group.book.ott.database.ChatFileDao;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.service.OTTReceiver;
import com.mobile.group.book.ott.tools.ChatUtils;
import com.mobile.group.book.ott.tools.FacesUtils;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.ott.types.PushMessage;
import com.mobile.group.book.ott.widget.refresh.PullRefreshRecyclerView;
import com.mobile.group.book.ott.widget.refresh.RefreshLayout;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.upload.HttpMultipartPost;
import com.mobile.group.book.upload.IUploadListener;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.rockerhieu.emojicon.EmojiconEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 即时聊天
 *
 */
public class ChatActivity extends BaseHttpActivity implements View.OnClickListener,
		SensorEventListener {

	/**
	 * Request codes for the pickers and camera screens started from onClick; onActivityResult
	 * switches on them to decide how each result is sent.
	 */
	public static final int REQUEST_SELECT_PHOTO = 101;
	public static final int REQUEST_SELECT_FILE = 102;
	public static final int REQUEST_SELECT_CONTACTS = 103;
	public static final int REQUEST_RECORD_VIDEO = 105;
	public static final int REQUEST_TAKE_PIC = 104;
	/**
	 * Request code for the chat info screens; RESULT_CODE is returned to this screen's caller when
	 * that screen answers GroupChatInfo.RESULTCODE.
	 */
	private static final int REQUEST_CODE = 837;
	public static final int RESULT_CODE = 838;
	public static final int VIEW_TYPE_AUDIO = 3;
	public static final int VIEW_TYPE_IMAGE = 1;
	public static final int VIEW_TYPE_TEXT = 2;

	private PullRefreshRecyclerView mRefreshRecyclerView;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private ChatAdapter myAdapter;
	/**
	 * Registered once through registerBroadcastReceiver in onCreate and unregistered in onDestroy.
	 */
	private ChatReceiver mChatReceiver;
	/**
	 * Own number from Preferences, written as the terminal id of every outgoing message.
	 */
	private String myPhone;
	private String mToPhone;
	private String mToPhoneName;
	/**
	 * The values compared in this file are "single", "private_chat" and "multi". Only "multi"
	 * posts through CHAT_SEND; every other value posts through CHAT_SEND_PRIVATE.
	 */
	public String mGroupType;
	private ViewPager viewPager = null;
	private EmojiconEditText mContent;
	private List<View> viewPagerViews = null;
	/**
	 * Panel toggled by icon_select. It stays null when the chat opens read-only, which is why
	 * otherOperation checks it for null before touching the panels.
	 */
	private LinearLayout shoufeiLayout = null;
	private ImageButton keyboardSelect = null;
	private Button longPressRecorder = null;
	private ImageButton voiceSelect = null;
	/**
	 * Set by the long press that starts recording and cleared on the first ACTION_UP after it, so
	 * releasing a plain tap neither stops nor sends anything.
	 */
	private boolean isRecorder = false;
	/**
	 * Key for loading, read marking and matching pushes. For a one-to-one chat it holds the peer's
	 * number.
	 */
	private String mGroupId;
	private String groupName;
	private Button sendClick = null;
	private ChatGroupDao chatGroupDao;
	private Dialog recorderDialog = null;
	private AnimationDrawable animation = null;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private AudioManager audioManager;
	private MediaRecorder mediaRecorder = null;
	/**
	 * Temp .amr file of the latest voice recording; it is sent only if the recorder stopped
	 * without error.
	 */
	private File sdFile = null;
	private File mTakePic;
	private File mTakeVideo;
	private ViewPager facesPager = null;
	private FrameLayout facesLayout = null;
	private ImageView[] mDotsImage;
	private LinearLayout mDotLinearLayout;
	ArrayList<View> pageViews;
	/**
	 * Page size for every history query: the first load in onCreate, each pull-to-refresh and the
	 * reload after the history is cleared.
	 */
	private int limit = 20;
	/**
	 * Paging position passed to getMessageByGroupId. It holds the _id of the last row read so far,
	 * so each pull continues from there; 0 asks for the first page.
	 */
	private long startData_id = 0;
	/**
	 * True when ChatGroupDao reports the group as not in effect. The screen then opens read-only,
	 * and the right title button deletes the chat instead of opening its info screen.
	 */
	private boolean isGroupEffect = false;
	private String accessKey;
	/**
	 * Pool that runs every HttpMultipartPost started by uploadFileAndSend; it is shut down in
	 * onDestroy.
	 */
	private final ExecutorService uploadExecutor = Executors.newFixedThreadPool(20);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		OTTReceiver.hasVibratored = false;
		registerBroadcastReceiver();
		voiceSelect = (ImageButton) findViewById(R.id.voice_select);
		sendClick = (Button) findViewById(R.id.send_click);
		myPhone = Preferences.getPhone(ChatActivity.this);
		this.chatGroupDao = ChatGroupDao.getIntance(this);
		// A recorder exists from the start. The long-press handler makes a new one whenever the
		// previous one was released after a recording.
		mediaRecorder = new MediaRecorder();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor feeds onSensorChanged while the listener is registered between
		// onResume and onPause.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// When no groupId extra is given, the chat is treated as one-to-one and keyed by the phone
		// extra, as the block below sets up.
		mToPhone = getIntent().getStringExtra("phone");
		mToPhoneName = getIntent().getStringExtra("phoneName");
		mGroupId = getIntent().getStringExtra("groupId");
		groupName = getIntent().getStringExtra("groupName");
		mGroupType = getIntent().getStringExtra("groupType");
		accessKey = getIntent().getStringExtra("accessKey");
		mRefreshRecyclerView = (PullRefreshRecyclerView) findViewById(R.id.data_list);
		mRecyclerView = (RecyclerView) mRefreshRecyclerView.getRefreshView();
		initPullRefreshRecyclerView();
		// reverseLayout is true, so adapter position 0 is drawn at the bottom. That is why new
		// messages are announced with notifyItemInserted(0) throughout this class.
		mLayoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, true);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setHasFixedSize(true);
		// The adapter is keyed by the group id when one is present, otherwise by the peer's
		// number.
		myAdapter = new ChatAdapter(ChatActivity.this,
				StringUtils.isEmpty(mGroupId) ? mToPhone : mGroupId);
		mRecyclerView.setAdapter(myAdapter);
		if (mGroupId == null) {
			groupName = mToPhoneName;
			mGroupType = "single";
			// 一对一会话的群id就是对方号码 (推送也这样存), 下拉加载, 已读和推送都按它查
			mGroupId = mToPhone;
		}
		// Loads the first page, at most limit rows, for this chat.
		Cursor cursor = null;
		if (mGroupId != null) {
			cursor = ChatMessageDao.getIntance(ChatActivity.this)
					.getMessageByGroupId(mGroupId, startData_id, limit); // 获取20条数据显示
		} else if (mToPhone != null) {
			cursor = ChatMessageDao.getIntance(ChatActivity.this)
					.getMessageByGroupId(mToPhone, startData_id, limit);
		}
		if (cursor != null && cursor.getCount() > 0) {
			// Each row becomes a Message added with addForwardData, and startData_id ends as the
			// _id of the last row read. For example, if the last of 20 rows has _id 57, the next
			// pull-to-refresh passes 57 as its start position.
			while (cursor.moveToNext()) {
				Message message = new Message();
				startData_id = cursor.getLong(cursor
						.getColumnIndex("_id"));
				message.set_id(startData_id); // 从数据库中的最后一条记录开始显示
				message.setId(cursor.getString(cursor
						.getColumnIndex("ID")));
				message.setEventType(cursor.getString(cursor
						.getColumnIndex("EVENT_TYPE")));
				message.setAlert(cursor.getString(cursor
						.getColumnIndex("ALERT")));
				message.setMsgType(cursor.getString(cursor
						.getColumnIndex("MSG_TYPE")));
				message.setContent(cursor.getString(cursor
						.getColumnIndex("CONTENT")));
				message.setGmId(cursor.getString(cursor
						.getColumnIndex("GM_ID")));
				message.setTerminalId(cursor.getString(cursor
						.getColumnIndex("TERMINAL_ID")));
				message.setGroupId(cursor.getString(cursor
						.getColumnIndex("GROUP_ID")));
				message.setCreated(cursor.getString(cursor
						.getColumnIndex("CREATED")));
				message.setSendStatus(cursor.getInt(cursor
						.getColumnIndex("SEND_STATUS")));
				myAdapter.addForwardData(message);
			}
			myAdapter.notifyDataSetChanged();
		}
		if (cursor != null) {
			cursor.close();
		}
		// A false getGroupEffect marks the chat read-only. isGroupEffect then drives the action
		// bar icon, the disabled input bar and the right button's delete behaviour.
		if (!StringUtils.isEmpty(mGroupId)) {
			if (!ChatGroupDao.getIntance(ChatActivity.this).getGroupEffect(
					mGroupId)) {
				isGroupEffect = true;
			}
		}
		initLocalActionBar(isGroupEffect);
		// Opening the chat marks all of its stored messages as read.
		if (!StringUtils.isEmpty(mGroupId)) {
			ChatMessageDao.getIntance(ChatActivity.this)
					.updateReadStatusByGroupId(mGroupId);
		}
		// In the read-only case none of the input views, panels, recorder or face grid are set up,
		// so fields such as mContent, viewPager and facesLayout stay null.
		if (isGroupEffect) {
			disableUI();
		} else {
			mContent = (EmojiconEditText) findViewById(R.id.edittext);
			setTextChangeListener();
			sendClick.setOnClickListener(this);
			initViewPager();
			findViewById(R.id.other_select).setOnClickListener(this);
			shoufeiLayout = (LinearLayout) findViewById(R.id.shoufei_layout);
			findViewById(R.id.icon_select).setOnClickListener(this);
			keyboardSelect = (ImageButton) findViewById(R.id.keyboard_select);
			longPressRecorder = (Button) findViewById(R.id.long_press_recorder);
			keyboardSelect.setOnClickListener(this);
			initRecorderPress();
			voiceSelect.setOnClickListener(this);
			initRecorderDialog();
			initFaceLayout();
		}
		// Runs after the rest of the setup, so a share that started this screen is sent into the
		// chat that has just been loaded.
		handleShareData();
	}
	
	/**
	 * Returns map entries ordered by value. The comparator turns a tie into 1, so the TreeSet
	 * keeps both entries with equal values instead of dropping one as a duplicate; tied entries
	 * stay in the order the map yields them.
	 */
	static <K,V extends Comparable<? super V>> SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map) {
	    SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
	        new Comparator<Map.Entry<K,V>>() {
	            @Override public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
	            	int res = e1.getValue().compareTo(e2.getValue());
	                if(res == 0) res = 1;
	                return res;
	            }
	        }
	    );
	    sortedEntries.addAll(map.entrySet());
	    return sortedEntries;
	}

	/**
	 * Builds the emoji grid from FacesUtils.facesMap in value order, with five faces per row and
	 * four rows (twenty faces) per page, then sets up the pager and its dots.
	 */
	private void initFaceLayout(){
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// One LayoutParams object with weight 1 is shared by every cell, row and page, so the
		// cells in a row split its width evenly.
		param.topMargin = 10;
		param.weight = 1;
		facesLayout = (FrameLayout)findViewById(R.id.face_pager_layout);
		facesPager = (ViewPager)findViewById(R.id.face_pager);
		mDotLinearLayout = (LinearLayout)findViewById(R.id.linearlayout);
		LinearLayout rowLayout = null;
		LinearLayout parentLayout = null;
		pageViews = new ArrayList<>();
		rowLayout = new LinearLayout(this);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setLayoutParams(param);
		
		parentLayout = new LinearLayout(this);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		parentLayout.setLayoutParams(param);
		int count = 0;
		for(Map.Entry<String, String> entry : entriesSortedByValues(FacesUtils.facesMap)){
			String key = entry.getKey();
			// count advances even when a face's resource lookup throws and no image is added, so
			// row and page breaks follow position in the map rather than the number of images
			// added.
			count += 1;
			ImageView image = new ImageView(this);
			try {
				image.setImageResource(FacesUtils.getFacesResourceId(key));
				image.setTag(key);
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag holds the face's key. The key text is appended with an ImageSpan
						// over its whole length, so the field shows a 23dp image while getText
						// still holds the key, and the key is what sendClick sends.
						String tag = v.getTag().toString();
						try {
							int resourceId = FacesUtils.getFacesResourceId(tag);
							int width = CommonMethod.dp2px(ChatActivity.this, 23);
							int height = CommonMethod.dp2px(ChatActivity.this, 23);
							Drawable drawable = ChatActivity.this.getResources().getDrawable(resourceId);
							drawable.setBounds(0, 0, width, height);
							ImageSpan imageSpan = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
							SpannableString spannableString = new SpannableString(tag);
							spannableString.setSpan(imageSpan, 0, tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							mContent.append(spannableString);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
						
					}
					
				});
				rowLayout.addView(image, param);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		
			// 每行5个表情，最后一行用空白补齐
			if( count != 0 && (count % 5 == 0 || count == FacesUtils.facesMap.size())){
				if (count == FacesUtils.facesMap.size()) {
					rowLayout.addView(new View(this), param);
					rowLayout.addView(new View(this), param);
					rowLayout.addView(new View(this), param);
					rowLayout.addView(new View(this), param);
					parentLayout.addView(rowLayout, param);
				} else {
					parentLayout.addView(rowLayout, param);
				}
				// The new row's params are given when it is added to parentLayout, through the
				// shared param.
				rowLayout = new LinearLayout(this);
			}
			// 每页20个表情
			if( count != 0 && (count% 20 == 0 || count == FacesUtils.facesMap.size())){
				pageViews.add(parentLayout);
				parentLayout = new LinearLayout(this);
				parentLayout.setOrientation(LinearLayout.VERTICAL);
			}
		}
		// The pages are complete before the adapter is set, so getCount and the dot count agree.
		facesPager.setAdapter(new FacePageAdapter());
		facesPager.setOnPageChangeListener(new MyOnPageChangeListener());
		initDots();
	}
	
	/**
	 * 初始化底部和未选中的小圆点
	 */
	@SuppressWarnings("deprecation")
	private void initDots() {
		// 创建底部点数图片
		mDotsImage = new ImageView[pageViews.size()];
		// 循环为点数图片数组赋值
		for (int i = 0; i < mDotsImage.length; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The 20-pixel left margin spaces the dots apart.
			param.leftMargin = 20;
			imageView.setLayoutParams(param);
			mDotsImage[i] = imageView;
			if (i == 0) {
				// 设置默认为第一个点被选择
				mDotsImage[i]
						.setBackgroundResource(R.drawable.ic_point_selected);
			} else {
				mDotsImage[i].setBackgroundResource(R.drawable.ic_point_normal);
			}
			// 把点添加到底部布局中显示
			mDotLinearLayout.addView(mDotsImage[i]);
		}
	}

	/**
	 * Serves the prebuilt pages in pageViews. instantiateItem adds a page's view to the pager and
	 * returns that same view as its key, which isViewFromObject compares by identity.
	 */
	class FacePageAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(pageViews.get(position));
		}


		/**
		 * Nothing is saved or restored; initFaceLayout rebuilds the pages on every onCreate.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void finishUpdate(View container) {
		}
		
	}
	
    /**这个是对viewpager设置滑动监听的内部类*/  
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{  
        /**页面被选中时，底部对应的点设为选中状态，其余点设为未选中状态*/  
        @Override  
        public void onPageSelected(int arg0) {  
            // Marks the chosen page's dot selected and every other dot normal. arg0 stays below
            // mDotsImage.length because the dots and the pages both come from pageViews.
            for(int i=0;i<mDotsImage.length;i++){  
                mDotsImage[arg0].setBackgroundResource(R.drawable.ic_point_selected);  
                if(arg0!=i){  
                    mDotsImage[i].setBackgroundResource(R.drawable.ic_point_normal);  
                }  
            }  
        }  
        @Override  
        public void onPageScrolled(int arg0, float arg1, int arg2) {  
        	
        }  
  
        @Override
        public void onPageScrollStateChanged(int arg0) {
        	
        }  
    }

	/**
	 * The proximity listener and the audio mode apply only while the screen is in the foreground;
	 * onPause removes the listener and sets the mode back to normal.
	 */
	@Override
	protected void onResume() {
		if (!Preferences.inCallModeSwitch(this)) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
		mSensorManager.registerListener(ChatActivity.this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(ChatActivity.this);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		super.onPause();
	}

	@Override
	public void onStop() {
		// The adapter's player is stopped only while playing. The field is set to null afterwards
		// so the released player is not used again.
		if (myAdapter != null && myAdapter.mPlayer != null
				&& myAdapter.mPlayer.isPlaying()) {
			myAdapter.mPlayer.stop();
			myAdapter.mPlayer.release();
			myAdapter.mPlayer = null;
		}
		super.onStop();
	}

	private void initPullRefreshRecyclerView() {
		mRefreshRecyclerView
				.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull loads the next page starting at startData_id, the last row read
						// so far, and adds each row with addForwardData.
						Cursor cursor = ChatMessageDao
								.getIntance(ChatActivity.this)
								.getMessageByGroupId(mGroupId, startData_id,
										limit); // 获取20条数据显示
						if (cursor.getCount() > 0) {
							while (cursor.moveToNext()) {
								Message message = new Message();
								startData_id = cursor
										.getLong(cursor
												.getColumnIndex("_id"));
								message.set_id(startData_id); // 从数据库中的最后一条记录开始显示
								message.setId(cursor.getString(cursor
										.getColumnIndex("ID")));
								message.setEventType(cursor.getString(cursor
										.getColumnIndex("EVENT_TYPE")));
								message.setAlert(cursor.getString(cursor
										.getColumnIndex("ALERT")));
								message.setMsgType(cursor.getString(cursor
										.getColumnIndex("MSG_TYPE")));
								message.setContent(cursor.getString(cursor
										.getColumnIndex("CONTENT")));
								message.setGmId(cursor.getString(cursor
										.getColumnIndex("GM_ID")));
								message.setTerminalId(cursor.getString(cursor
										.getColumnIndex("TERMINAL_ID")));
								message.setGroupId(cursor.getString(cursor
										.getColumnIndex("GROUP_ID")));
								message.setCreated(cursor.getString(cursor
										.getColumnIndex("CREATED")));
								message.setSendStatus(cursor.getInt(cursor
										.getColumnIndex("SEND_STATUS")));
								myAdapter.addForwardData(message);
							}
							// RefreshData is caught by ChatReceiver, whose branch for actions
							// other than ott_online calls notifyDataSetChanged, so the pulled rows
							// appear through that broadcast.
							sendBroadcast(new Intent("RefreshData"));
						}
						if (cursor != null) {
							cursor.close();
						}
						// refreshOver is called whether or not any rows came back, which ends the
						// refresh.
						mRefreshRecyclerView.refreshOver();
					}

					@Override
					public void onRefreshOver() {
					}

					@Override
					public void onPullDown(float distance) {
						
					}

					// Hides the keyboard and any open panel. The null check on shoufeiLayout
					// covers the read-only chat, where the panels were never bound.
					@Override
					public void otherOperation() {
						CommonMethod.hideSystemKeyBoard(ChatActivity.this,
								sendClick);
						if(shoufeiLayout != null){
							if (shoufeiLayout.getVisibility() == View.VISIBLE) {
								shoufeiLayout.setVisibility(View.GONE);
							}
							if (viewPager.getVisibility() == View.VISIBLE) {
								viewPager.setVisibility(View.GONE);
							}
							if (facesLayout.getVisibility() == View.VISIBLE) {
								facesLayout.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	/**
	 * Only ACTION_SEND with a type is handled. text/plain is sent as a msg, a type starting with
	 * vcard sends the vcard extra as a card, and any other type is treated as a file stream.
	 */
	private void handleShareData() {
		Intent dataIntent = getIntent();
		String action = dataIntent.getAction();
		String type = dataIntent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String sharedText = dataIntent
						.getStringExtra(Intent.EXTRA_TEXT);
				if (sharedText != null) {
					sendChat("msg", sharedText);
				}
			} else if (type.startsWith("vcard")) {
				String cardJson = dataIntent.getStringExtra("vcard");
				sendChat("vcard", cardJson);
			} else {
				Uri fileUri = (Uri) dataIntent
						.getParcelableExtra(Intent.EXTRA_STREAM);
				if (fileUri != null) {
					// The path must resolve and lie outside this app's data directory; otherwise a
					// toast says the file path was not found and nothing is sent.
					String path = getRealFilePath(ChatActivity.this, fileUri);
					if (path != null && !isInPrivateDataDir(path)) {
						String hashcode;
						try {
							// The file's MD5 looks up the URL of an earlier upload. If one exists,
							// the message is sent with that URL and the path is recorded for the
							// hash; otherwise the file is uploaded.
							hashcode = ChatUtils.getMD5Checksum(path);
							String url = ChatFileDao
									.getIntance(ChatActivity.this).getHttpUrlByHashCode(
											hashcode);
							if (url != null) {
								String msgType = ChatUtils.getMimeType(new File(
										path));
								ChatFileDao.getIntance(ChatActivity.this)
										.updatePath(path, hashcode);
								sendChat(msgType, url);
							}
							else {
								// The extension list only tells sendFileChat that the file is not
								// audio, and sendFileChat recomputes the type from the file
								// itself.
								sendFileChat(path,"png,jpg,jpeg,bmp,JPG,PNG,JPEG,BMP");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						ToastUtil
								.showShortToast(ChatActivity.this, "未找到文件路径");
					}
				}
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links, so a path that
	 * reaches the data directory by either route still matches. The separator is added before the
	 * prefix test so that a sibling directory whose name only starts with the data directory's
	 * name does not match. If either path cannot be resolved, true is returned and the share is
	 * refused.
	 */
	private boolean isInPrivateDataDir(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir)
					|| target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Builds once the dialog shown while recording; its AnimationDrawable is started and stopped
	 * by the recorder handlers. requestFeature must come before setContentView, as Android
	 * requires.
	 */
	private void initRecorderDialog() {
		recorderDialog = new Dialog(ChatActivity.this, R.style.test_dialog);
		recorderDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View contentView = LayoutInflater.from(ChatActivity.this).inflate(
				R.layout.chat_activity_recorder_dialog, null);
		ImageView animationImage = (ImageView) contentView
				.findViewById(R.id.animation);
		animation = (AnimationDrawable) animationImage.getDrawable();
		recorderDialog.setContentView(contentView);
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
		// 获取对话框所在的窗体
		Window dialogWindow = recorderDialog.getWindow();
		// 获得窗体的属性
		p.copyFrom(dialogWindow.getAttributes());
		// 宽度
		p.width = CommonMethod.dp2px(ChatActivity.this, 133.3f);
		// 高度
		p.height = CommonMethod.dp2px(ChatActivity.this, 120);
		// 窗口的属性
		dialogWindow.setAttributes(p);
		// Touches outside do not dismiss the dialog; only releasing the button hides it.
		recorderDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Shows the send button only while the field has text and the voice button only while it is
	 * empty. Tapping the field closes all three panels.
	 */
	private void setTextChangeListener() {
		mContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mContent.getText().toString().length() > 0) {
					voiceSelect.setVisibility(View.GONE);
					sendClick.setVisibility(View.VISIBLE);
				} else {
					voiceSelect.setVisibility(View.VISIBLE);
					sendClick.setVisibility(View.GONE);
				}
			}
		});
		mContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shoufeiLayout.getVisibility() == View.VISIBLE) {
					shoufeiLayout.setVisibility(View.GONE);
				}
				if (viewPager.getVisibility() == View.VISIBLE) {
					viewPager.setVisibility(View.GONE);
				}
				if (facesLayout.getVisibility() == View.VISIBLE) {
					facesLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * A long press starts recording into a new temp .amr file and shows the dialog. The release
	 * that follows stops the recorder, releases it and sends the file.
	 */
	private void initRecorderPress() {
		longPressRecorder.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The recorder is released and set to null after each recording, so a new one is
				// made here.
				if (mediaRecorder == null) {
					mediaRecorder = new MediaRecorder();
				}
				isRecorder = true;
				((Button) v)
						.setBackgroundResource(R.drawable.chat_activity_long_pressing_shape);
				((Button) v).setText("松开发送");
				((Button) v)
						.setTextColor(getResources()
								.getColor(
										R.color.chat_activity_long_press_text_color));
				animation.start();
				recorderDialog.show();
				// If createTempFile, prepare or start fails, the exception is only logged; the
				// dialog stays up until the button is released.
				try {
					// 创建临时录音文件
					sdFile = File.createTempFile("recorder", ".amr",
							new File(GroupBook.RECORDER_PATH));
					// 设置录音机
					mediaRecorder
							.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setOutputFile(sdFile.getAbsolutePath());
					mediaRecorder.prepare();
					mediaRecorder.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		longPressRecorder.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release that follows a long press acts; isRecorder keeps plain taps
				// from stopping or sending.
				if (event.getAction() == MotionEvent.ACTION_UP && isRecorder) {
					((Button) v)
							.setBackgroundResource(R.drawable.send_btn_shape);
					((Button) v).setText(null);
					((Button) v).setHint("按住说话");
					isRecorder = false;
					animation.stop();
					recorderDialog.hide();
					boolean recorded = false;
					if (mediaRecorder != null) {
						try {
							// MediaRecorder.stop throws a RuntimeException when no valid audio was
							// captured, for example after a very short press. recorded then stays
							// false and nothing is sent, but the recorder is still released.
							mediaRecorder.stop();
							recorded = true;
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						mediaRecorder.release();
						mediaRecorder = null;
					}
					if (recorded && sdFile != null) {
						sendFileChat(sdFile.getAbsolutePath(), "audio");
					}
				}
				// Returning false leaves the event to the button's own handling, which is what
				// still detects the long press.
				return false;
			}
		});
	}

	/**
	 * Leading and trailing spaces are trimmed, and a blank entry sends nothing.
	 */
	private void sendClick() {
		String content = mContent.getText().toString().trim();
		if (content.length() != 0) {
			sendChat("msg", content);
		}
	}

	/**
	 * The page list is built first because the adapter's count reads viewPagerViews.
	 */
	private void initViewPager() {
		initViewPagerData();
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new ChatOtherViewPagerAdapter());
	}

	/**
	 * A single page holds the attachment buttons, and every button routes to onClick.
	 */
	private void initViewPagerData() {
		viewPagerViews = new ArrayList<View>();
		View view = LayoutInflater.from(ChatActivity.this).inflate(
				R.layout.chat_activity_view_pager, null);
		view.findViewById(R.id.btn_face).setOnClickListener(this);
		view.findViewById(R.id.btn_select_file).setOnClickListener(this);
		view.findViewById(R.id.btn_select_photo).setOnClickListener(this);
		view.findViewById(R.id.btn_take_video).setOnClickListener(this);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(this);
		view.findViewById(R.id.btn_card).setOnClickListener(this);
		view.findViewById(R.id.btn_meeting).setOnClickListener(this);
		viewPagerViews.add(view);
	}

	/**
	 * The right button's look depends on state: read-only, one-to-one (single or private_chat), or
	 * group. Both title buttons route to onClick.
	 */
	private void initLocalActionBar(boolean isGroupEffect) {
		if (isGroupEffect) {
			initActionBar(groupName, 0, 0,
					R.drawable.chat_activity_actionbar_disable_selector);
		} else if ("single".equals(mGroupType)
				|| "private_chat".equals(mGroupType)) {
			initActionBar(groupName, 0, 0,
					R.drawable.chat_activity_actionbar_single_selector);
		} else {
			initActionBar(groupName, 0, 0,
					R.drawable.chat_activity_ationbar_group_selector);
		}
		setBtnRightOnClickListener(this);
		setBtnLeftOnClickListener(this);
	}

	/**
	 * The receiver is registered only once. The ott_* actions and RefreshData all reach onReceive,
	 * but only ott_online carries messages.
	 */
	private void registerBroadcastReceiver() {
		if (mChatReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("ott_online");
			filter.addAction("ott_offline");
			filter.addAction("ott_close");
			filter.addAction("ott_open");
			filter.addAction("ott_error");
			filter.addAction("RefreshData");
			mChatReceiver = new ChatReceiver();
			registerReceiver(mChatReceiver, filter);
		}
	}

	/**
	 * Sends a message whose content is posted as it is: text, a vcard JSON or the URL of a file
	 * uploaded earlier.
	 */
	private void sendChat(String msgType, String content) {
		// For a one-to-one chat with a peer number, the group id is refreshed from the stored
		// group. If none exists, a group whose id is the peer number is created; if that fails,
		// mGroupId is null and the message is stored without a group.
		if (mGroupType == "single" && StringUtils.isEmpty(mToPhone) == false) {
			mGroupId = chatGroupDao.hasExitGroup(mToPhone);
			if (mGroupId == null) {
				ChatGroup chatGroup = new ChatGroup();
				chatGroup.setGroupType(mGroupType);
				chatGroup.setId(mToPhone);
				chatGroup.setName(mToPhoneName);
				if (ChatGroupDao.getIntance(ChatActivity.this).createChatGroup(
						chatGroup)) {
					mGroupId = mToPhone;
				}
			} else {
				ChatMessageDao.getIntance(ChatActivity.this)
						.updateReadStatusByGroupId(mGroupId);
			}
		}
		// The message starts as MESSAGE_SENDING, with read status 1 and the local time; the server
		// reply updates it later.
		Message currentMessage = new Message();
		currentMessage.setAlert("");
		currentMessage.setSendStatus(NewsConstant.MESSAGE_SENDING); // 发送中
		currentMessage.setContent(content);
		currentMessage.setCreated(TimeUtils.parseTime(System
				.currentTimeMillis()));
		currentMessage.setMsgType(msgType);
		currentMessage.setTerminalId(myPhone);
		currentMessage.setGroupId(mGroupId);
		currentMessage.setReadStatus(1);
		// The row is inserted before posting so its local _id is known, and the reply handler uses
		// that _id to write the server id and status. "multi" posts through CHAT_SEND as my_chat;
		// any other type posts through CHAT_SEND_PRIVATE as my_private_chat.
		if ("multi".equals(mGroupType)) {
			currentMessage.setEventType("my_chat");
			long mid = ChatMessageDao.getIntance(ChatActivity.this)
					.insertMessage(currentMessage);
			currentMessage.set_id(mid);
			sendChatMessageByMid(HttpInterface.CHAT_SEND, currentMessage);
			// notifyItemInserted(0) refers to the bottom position of the reversed list.
			myAdapter.addBackData(currentMessage);
			mContent.setText("");
			myAdapter.notifyDataSetChanged();
			myAdapter.notifyItemInserted(0);
		} else {
			currentMessage.setEventType("my_private_chat");
			long mid = ChatMessageDao.getIntance(ChatActivity.this)
					.insertMessage(currentMessage);
			currentMessage.set_id(mid);
			sendChatMessageByMid(HttpInterface.CHAT_SEND_PRIVATE, currentMessage);
			myAdapter.addBackData(currentMessage);
			mContent.setText("");
			myAdapter.notifyDataSetChanged();
			myAdapter.notifyItemInserted(0);
		}
		// Broadcasts ott_online with an empty list; this screen's own ChatReceiver ignores an
		// empty list.
		Intent intent = new Intent("ott_online");
		ArrayList<PushMessage> messages = new ArrayList<>();
		intent.putParcelableArrayListExtra("ott_online", messages);
		sendBroadcast(intent);
	}

	/**
	 * Shows the file message at once with its local path as content, then stores it and starts the
	 * upload. A msgType of "audio" is kept; any other value is replaced by the MIME type from
	 * ChatUtils.getMimeType, so callers can pass any non-audio marker.
	 */
	private void sendFileChat(String path, String msgType) {
		if (mGroupType == "single" && StringUtils.isEmpty(mToPhone) == false) {
			mGroupId = chatGroupDao.hasExitGroup(mToPhone);
			if (mGroupId == null) {
				ChatGroup chatGroup = new ChatGroup();
				chatGroup.setGroupType(mGroupType);
				chatGroup.setId(mToPhone);
				chatGroup.setName(mToPhoneName);
				if (ChatGroupDao.getIntance(ChatActivity.this).createChatGroup(
						chatGroup)) {
					mGroupId = mToPhone;
				}
			} else {
				ChatMessageDao.getIntance(ChatActivity.this)
						.updateReadStatusByGroupId(mGroupId);
			}
		}
		Message currentMessage = new Message();
		currentMessage.setAlert("");
		currentMessage.setSendStatus(NewsConstant.MESSAGE_SENDING); // 发送中
		currentMessage.setContent(path);
		currentMessage.setCreated(TimeUtils.parseTime(System
				.currentTimeMillis()));
		currentMessage.setMsgType(msgType);
		currentMessage.setTerminalId(myPhone);
		currentMessage.setGroupId(mGroupId);
		currentMessage.setReadStatus(1);
		if ("multi".equals(mGroupType)) {
			currentMessage.setEventType("my_chat");
			// The row is added before the insert. set_id later fills in the same object the
			// adapter holds, so the upload callbacks and the reply update the row that is shown.
			myAdapter.addBackData(currentMessage);
			myAdapter.notifyDataSetChanged();
			myAdapter.notifyItemInserted(0);
		} else {
			currentMessage.setEventType("my_private_chat");
			myAdapter.addBackData(currentMessage);
			myAdapter.notifyDataSetChanged();
			myAdapter.notifyItemInserted(0);
		}
		String tempMsgType;
		if ("audio".equals(msgType)) {
			tempMsgType = "audio";
		} else {
			tempMsgType = ChatUtils.getMimeType(new File(path));
		}
		currentMessage.setMsgType(tempMsgType);
		currentMessage.setContent(path);
		if ("multi".equals(mGroupType)) {
			long mid = ChatMessageDao.getIntance(ChatActivity.this)
					.insertMessage(currentMessage);
			currentMessage.set_id(mid);
		} else {
			long mid = ChatMessageDao.getIntance(ChatActivity.this)
					.insertMessage(currentMessage);
			currentMessage.set_id(mid);
		}
		// The same empty ott_online broadcast as in sendChat, sent before the upload starts.
		Intent intent = new Intent("ott_online");
		ArrayList<PushMessage> messages = new ArrayList<>();
		intent.putParcelableArrayListExtra("ott_online", messages);
		sendBroadcast(intent);
		// The upload runs on uploadExecutor, and the message is posted only from onComplete.
		uploadFileAndSend(currentMessage);
	}

	/**
	 * Uploads the file at the message's content path. Progress is written into the message for the
	 * adapter to draw, a failure marks the message failed on the row and in the database, and
	 * completion posts the message with the returned URL.
	 */
	@SuppressLint("NewApi")
	public void uploadFileAndSend(Message message) {
		HttpMultipartPost post = new HttpMultipartPost(ChatActivity.this,
				message.getContent(), new IUploadListener() {

					@Override
					public void onProgress(int progress, Message message) {
						message.setProgress(progress);
						myAdapter.notifyDataSetChanged();
						myAdapter.notifyItemInserted(0);
					}

					@Override
					public void onPreExecute() {

					}

					@Override
					public void onError(Message message) {
						message.setSendStatus(NewsConstant.MESSAGE_SEND_FAILED);
						ChatMessageDao.getIntance(ChatActivity.this)
								.updateMessageStatus(message.get_id() + "", NewsConstant.MESSAGE_SEND_FAILED);
						// the row shows the warning at once
						myAdapter.notifyDataSetChanged();
					}

					@Override
					public void onComplete(String url, String path,
							Message message) {
						// msgType is matched as a substring of the image extension list; when it
						// matches, the URL is sent bare. Audio gets ?filesize= with its length in
						// whole seconds plus one, so 2,500 ms gives 2 + 1 = 3, and 0 if
						// MediaPlayer.create returns null. Other files get their name and size.
						if (!"png,jpg,jpeg,bmp,JPG,PNG,JPEG,BMP".contains(message
								.getMsgType())) {
							try {
								if ("audio"
										.contains(message.getMsgType())) {
									Uri uri = Uri.fromFile(new File(path));
									MediaPlayer mp = MediaPlayer.create(
											ChatActivity.this, uri);
									int second = 0;
									if (mp != null) {
										second = mp.getDuration() / 1000 + 1;
										mp.release();
									}
									url += "?filesize=" + second;
								} else {
									url += "?filename="
											+ Utils.getFileName(path)
											+ "&filesize="
											+ FileUtils.getFileSizes(new File(
													path));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The listed message itself is sent, so the reply shows its state on the
						// row. It carries the remote URL only while the request is built; the row
						// and the stored message keep the local path. addFile records the
						// path-to-URL pairing so a later file with the same checksum is sent by URL
						// without uploading again.
						ChatFileDao.getIntance(ChatActivity.this).addFile(path,
								url);
						message.setContent(url);
						if ("multi".equals(mGroupType)) {
							sendChatMessageByMid(HttpInterface.CHAT_SEND,
									message);
						} else {
							sendChatMessageByMid(HttpInterface.CHAT_SEND_PRIVATE,
									message);
						}
						message.setContent(path);
					}
				}, message);
		// All uploads share one pool of 20 threads.
		post.executeOnExecutor(uploadExecutor,
				new HttpResponse[] {});
	}

	/**
	 * Posts one message with the user token, through CHAT_SEND for groups or CHAT_SEND_PRIVATE
	 * otherwise; any other interface leaves paramaters null. The message object goes with the task
	 * and comes back to the listener, so the reply updates that same object and its database row
	 * by local _id.
	 */
	public void sendChatMessageByMid(HttpInterface httpInterface,
			Message currentMessage) {
		Bundle paramaters = null;
		switch (httpInterface) {
		case CHAT_SEND:
			paramaters = ParamUtils.chatSend(currentMessage,
					Preferences.getUserToken(ChatActivity.this));
			break;
		case CHAT_SEND_PRIVATE:
			paramaters = ParamUtils.chatSendPrivate(currentMessage,
					Preferences.getUserToken(ChatActivity.this));
			break;
		default:
			break;
		}
		MessageHttpAsyncTask mHttpAsyncTask = new MessageHttpAsyncTask(
				new MessageHttpListener() {
					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onResponse(HttpInterface httpInterface,
							String result, Context context, Message mMessage) {
						// A null body, or a ret other than 0, goes to onError, which marks the
						// message failed.
						if (null == result) {
							onError(httpInterface, 0, result, mMessage);
							return;
						}
						try {
							JSONObject privateObject = new JSONObject(result);
							if (privateObject.getInt("ret") != 0) {
								onError(httpInterface, 0, result, mMessage);
							} else {
								// Group replies carry the server id as gm_id and private replies
								// carry it as pm_id. Either is stored as both id and gmId, then
								// the row's server id and time, the group's last message and the
								// success status are written.
								switch (httpInterface) {
								case CHAT_SEND:
									String gm_id = privateObject.getInt("gm_id")
											+ "";
									String time = privateObject
											.getString("time");
									mMessage.setId(gm_id);
									mMessage.setGmId(gm_id);
									mMessage.setSendStatus(NewsConstant.MESSAGE_SEND_SUCCESS);
									myAdapter.notifyDataSetChanged();
									// notifyDataSetChanged already rebinds every row, and
									// notifyItemChanged(0) names the bottom row.
									myAdapter.notifyItemChanged(0);
									ChatMessageDao
											.getIntance(ChatActivity.this)
											.updateMessageIdAndTime(
													mMessage.get_id() + "",
													gm_id, time);
									ChatGroupDao.getIntance(ChatActivity.this)
											.updateLastMessage(gm_id,
													mMessage.getGroupId());
									ChatMessageDao
											.getIntance(ChatActivity.this)
											.updateMessageStatus(
													mMessage.get_id() + "", NewsConstant.MESSAGE_SEND_SUCCESS);
									break;
								case CHAT_SEND_PRIVATE:
									String private_gm_id = privateObject
											.getInt("pm_id") + "";
									String private_time = privateObject
											.getString("time");
									mMessage.setId(private_gm_id);
									mMessage.setGmId(private_gm_id);
									mMessage.setSendStatus(NewsConstant.MESSAGE_SEND_SUCCESS);
									myAdapter.notifyDataSetChanged();
									myAdapter.notifyItemChanged(0);
									ChatMessageDao
											.getIntance(ChatActivity.this)
											.updateMessageIdAndTime(
													mMessage.get_id() + "",
													private_gm_id,
													private_time);
									ChatGroupDao.getIntance(ChatActivity.this)
											.updateLastMessage(private_gm_id,
													mMessage.getGroupId());
									ChatMessageDao
											.getIntance(ChatActivity.this)
											.updateMessageStatus(
													mMessage.get_id() + "", NewsConstant.MESSAGE_SEND_SUCCESS);
									break;
								default:
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(HttpInterface httpInterface,
							int errorCode, String mErrorMessage,
							Message mMessage) {
						// ret 2000 starts a fresh login with isManualLogin 0; any other ret shows
						// ret_msg in a toast. A body that is not JSON is only logged. In every
						// case the message ends as MESSAGE_SEND_FAILED in memory and in the
						// database.
						if (mErrorMessage != null) {
							try {
								JSONObject object = new JSONObject(mErrorMessage);
								if (new JSONObject(mErrorMessage)
										.getInt("ret") == 2000) {
									login(0);
								}
								else {
									ToastUtil
											.showShortToast(
													ChatActivity.this,
													object.getString("ret_msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mMessage.setSendStatus(NewsConstant.MESSAGE_SEND_FAILED);
						ChatMessageDao.getIntance(ChatActivity.this)
								.updateMessageStatus(mMessage.get_id() + "", NewsConstant.MESSAGE_SEND_FAILED);
						// the row shows the warning at once
						myAdapter.notifyDataSetChanged();
					}

					@Override
					public void onCanel(HttpInterface httpInterface) {

					}
				}, httpInterface, false, getApplicationContext(),
				currentMessage);
		// Runs the task with the bundle built in the switch above.
		mHttpAsyncTask.execute(paramaters);
	}

	/**
	 * Logs in again with the stored phone and SMS code and the device IMEI, as a non-manual login
	 * when called with 0. paramaters is assigned before sendRequest is called, which shows a
	 * progress text.
	 */
	private void login(int isManualLogin) {
		String phone = Preferences.getPhone(ChatActivity.this);
		String smsCode = Preferences.getSmsCode(ChatActivity.this);
		HashMap<String, String> map = new HashMap<>();
		map.put("phone", phone);
		map.put("smsCode", smsCode);
		map.put("isManualLogin", isManualLogin + "");
		map.put("time", TimeUtils.parseDate(System.currentTimeMillis()));
		paramaters = ParamUtils.login(phone, Utils.getImei(ChatActivity.this), smsCode,isManualLogin);
		sendRequest(HttpInterface.LOGIN, false, "登录中...");
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and releases any recorder still held. shutdown lets uploads
		// already submitted finish but accepts no new ones.
		super.onDestroy();
		if (mChatReceiver != null) {
			unregisterReceiver(mChatReceiver);
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		uploadExecutor.shutdown();
	}

	/**
	 * Handles broadcasts for the open chat. For ott_online, only the first message in the list is
	 * parsed, and only if its group id equals mGroupId. Every other action just refreshes the
	 * adapter.
	 */
	class ChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ott_online".equals(intent.getAction())) {
				List<PushMessage> messages = intent
						.getParcelableArrayListExtra("ott_online");
				if (messages.size() > 0) {
					PushMessage message = messages.get(0);
					try {
						Message temp = ParseUtils.parseMessage(message.getMsg());
						if (temp.getGroupId().equals(mGroupId)) {
							// A dissolve always locks the input, and a kick locks it only when
							// msgType is "true". An edit that carries content renames the title
							// and groupName.
							if (temp.getEventType().equals(
									"group_dissolve")) {
								modifyUI();
							} else if (temp.getEventType().equals(
									"group_kick")) {
								if (temp.getMsgType().equals("true")) {
									modifyUI();
								}
							} else if (temp.getEventType().equals(
									"group_edit")) {
								if (!StringUtils.isEmpty(temp.getContent())) {
									// 标题栏是自定义的, 改名写在它的 tv_title 上 (同 onActivityResult)
									((TextView) getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(temp.getContent());
									groupName = temp.getContent();
								}
							}
							// Group events are shown as a system row whose msgType is the event
							// type and whose content is the alert; any other push is shown as
							// parsed.
							Message currentMessage = null;
							if (temp.getEventType().equals(
									"group_join")
									|| temp.getEventType().equals(
											"group_exit")
									|| temp.getEventType().equals(
											"group_kick")
									|| temp.getEventType().equals(
											"group_dissolve")
									|| temp.getEventType().equals(
											"group_edit")) {
								currentMessage = new Message();
								currentMessage
										.setMsgType(temp.getEventType());
								currentMessage.setContent(temp.getAlert());
								currentMessage.setAlert(temp.getAlert());
								currentMessage.setGroupId(temp.getGroupId());
								currentMessage.setCreated(temp.getCreated());
							} else {
								currentMessage = temp;
							}
							// The push's mid becomes the message id, and that id is marked read at
							// once because the chat is open.
							currentMessage.setId(message.getMid() + "");
							ChatMessageDao.getIntance(context)
									.updateReadStatusById(currentMessage.getId());
							myAdapter.addBackData(currentMessage);
							myAdapter.notifyDataSetChanged();
							myAdapter.notifyItemInserted(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				myAdapter.notifyDataSetChanged();
				myAdapter.notifyItemInserted(0);
			}
		}
	}

	/**
	 * Read-only look applied from onCreate, where the input fields were never bound, so each view
	 * is fetched by id. The buttons stay visible but cannot be clicked and show disabled icons.
	 */
	private void disableUI() {
		findViewById(R.id.other_select).setVisibility(View.VISIBLE);
		findViewById(R.id.other_select).setClickable(false);
		((ImageButton) findViewById(R.id.other_select))
				.setImageResource(R.drawable.btn_chatshuru_disabled);
		findViewById(R.id.icon_select).setVisibility(View.VISIBLE);
		findViewById(R.id.icon_select).setClickable(false);
		((ImageButton) findViewById(R.id.icon_select))
				.setImageResource(R.drawable.btn_fufei_disabled);
		findViewById(R.id.edittext).setEnabled(false);
		findViewById(R.id.long_press_recorder).setVisibility(View.GONE);
		findViewById(R.id.voice_select).setVisibility(View.VISIBLE);
		findViewById(R.id.voice_select).setClickable(false);
		((ImageButton) findViewById(R.id.voice_select))
				.setImageResource(R.drawable.btn_voice_disabled);
		findViewById(R.id.keyboard_select).setVisibility(View.GONE);
	}

	/**
	 * Applies the same lock while the chat is open, after a dissolve or kick push. It uses the
	 * fields bound in onCreate's enabled branch, and it also closes the panels, the send button
	 * and the keyboard.
	 */
	private void modifyUI() {
		findViewById(R.id.other_select).setVisibility(View.VISIBLE);
		findViewById(R.id.other_select).setClickable(false);
		((ImageButton) findViewById(R.id.other_select))
				.setImageResource(R.drawable.btn_chatshuru_disabled);
		findViewById(R.id.icon_select).setVisibility(View.VISIBLE);
		findViewById(R.id.icon_select).setClickable(false);
		((ImageButton) findViewById(R.id.icon_select))
				.setImageResource(R.drawable.btn_fufei_disabled);
		mContent.setEnabled(false);
		longPressRecorder.setVisibility(View.GONE);
		voiceSelect.setVisibility(View.VISIBLE);
		voiceSelect.setClickable(false);
		voiceSelect.setImageResource(R.drawable.btn_voice_disabled);
		keyboardSelect.setVisibility(View.GONE);
		sendClick.setVisibility(View.GONE);
		if (shoufeiLayout.getVisibility() == View.VISIBLE) {
			shoufeiLayout.setVisibility(View.GONE);
		}
		if (facesLayout.getVisibility() == View.VISIBLE) {
			facesLayout.setVisibility(View.GONE);
		}
		if (viewPager.getVisibility() == View.VISIBLE) {
			viewPager.setVisibility(View.GONE);
		}
		CommonMethod.hideSystemKeyBoard(ChatActivity.this, sendClick);
	}

	@Override
	public void onClick(View v) {
		// other_select returns to text input and toggles the attachment pager, icon_select toggles
		// shoufeiLayout, and voice_select and keyboard_select switch between recording and typing.
		switch (v.getId()) {
		case R.id.other_select:
			changeToInputMode(v);
			viewPagerClick(v);
			break;
		case R.id.icon_select:
			shoufeiClick();
			break;
		case R.id.voice_select:
			chageToRecorderMode(v);
			break;
		case R.id.keyboard_select:
			changeToInputMode(v);
			break;
		case R.id.send_click:
			sendClick();
			break;
		case R.id.btn_face:
			facesClick(v);
			break;
		case R.id.btn_select_file:
			// Results from the pickers come back in onActivityResult under the matching request
			// code.
			Intent selectMyFileIntent = new Intent(this,
					SelectMyFileActivity.class);
			startActivityForResult(selectMyFileIntent, REQUEST_SELECT_FILE);
			break;
		case R.id.btn_select_photo:
			Intent selectPhotoIntent = new Intent(this,
					SelectPhotoActivity.class);
			startActivityForResult(selectPhotoIntent, REQUEST_SELECT_PHOTO);
			break;
		case R.id.btn_take_video:
			takeVideo();
			break;
		case R.id.btn_take_photo:
			takePictures();
			break;
		case R.id.btn_card:
			Intent addGroupIntent = new Intent(ChatActivity.this,
					SelectContactsActivity.class);
			// Single choice in card mode; the chosen contact comes back as mobile, name and type.
			addGroupIntent.putExtra("choice_mode", "single");
			addGroupIntent.putExtra("is_select_card", true);
			startActivityForResult(addGroupIntent, REQUEST_SELECT_CONTACTS);
			break;
		case R.id.btn_meeting:
			// A meeting can only be started when the area flag is 1. In a one-to-one chat the
			// participant is the peer (mGroupId); in a group the list is the USERS column of the
			// group's first row, and it stays the user's own number if there is no row.
			if (Preferences.getAreaFlag(this) == 1) {
				String users = Preferences.getPhone(this);
				if ("single".equals(mGroupType)
						|| "private_chat".equals(mGroupType)) {
					users = mGroupId;
				} else {
					Cursor cursor = ChatGroupDao.getIntance(this)
							.getChatGroupByGroupId(mGroupId);
					if (cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							users = cursor.getString(cursor
									.getColumnIndex("USERS"));
							break;
						}
					}
					cursor.close();
				}
				final Intent selectIntent = new Intent(ChatActivity.this,
						SelectCompanyActivity.class);
				selectIntent.putExtra("users", users);
				selectIntent.putExtra("is_from_chat", true);
				selectIntent.putExtra("choice_mode", "multi");
				startActivity(selectIntent);
			} else {
				ToastUtil.showShortToast(this,"电话会议暂时仅支持江苏移动用户");
			}
			break;
		case R.id.btn_title_left:
			finish();
			break;
		case R.id.btn_title_right:
			Intent intent;
			// In a read-only chat the right button deletes the group and its messages, then closes
			// the screen. runOnUiThread runs the block at once because onClick is already on the
			// UI thread.
			if(isGroupEffect){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ChatGroupDao.getIntance(ChatActivity.this).delChatGroupById(
								mGroupId);
						ChatMessageDao.getIntance(ChatActivity.this)
								.delChatMessageByGroupId(mGroupId);
						ToastUtil.showShortToast(ChatActivity.this, "删除成功");
						finish();
					}
				});
				break;
			}
			if ("single".equals(mGroupType) || "private_chat".equals(mGroupType)) { // 一对一聊天
				intent = new Intent(ChatActivity.this, SingleChatInfo.class);
				Bundle bundle = new Bundle();
				// When the screen was opened by group id alone, the peer's name and number come
				// from groupName and mGroupId.
				if(StringUtils.isEmpty(mToPhoneName) && StringUtils.isEmpty(mToPhone)) {
					bundle.putString("phoneName", groupName);
					bundle.putString("phone", mGroupId);
				}
				else {
					bundle.putString("phoneName", mToPhoneName);
					bundle.putString("phone", mToPhone);
				}
				intent.putExtras(bundle);
			} else {
				intent = new Intent(ChatActivity.this, GroupChatInfo.class); // 多人聊天
				Bundle bundle = new Bundle();
				bundle.putString("phoneName", mToPhoneName);
				bundle.putString("phone", mToPhone);
				bundle.putString("accessKey", accessKey);
				bundle.putString("groupId", mGroupId);
				intent.putExtras(bundle);
			}
			// The info screen's answer comes back under REQUEST_CODE.
			startActivityForResult(intent, REQUEST_CODE);
			break;
		}
	}

	/**
	 * The camera writes to a new timestamped .jpg in CHAT_FILE_PATH. onActivityResult sends it
	 * only if the file exists, so a cancelled capture sends nothing.
	 */
	private void takePictures() {
		try {
			mTakePic = new File(GroupBook.CHAT_FILE_PATH + "/" + "take_"
					+ System.currentTimeMillis() + ".jpg");
			if (mTakePic.exists()) {
				mTakePic.delete();
			}
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakePic));
			startActivityForResult(intent, REQUEST_TAKE_PIC);
		} catch (Exception e) {
			Toast.makeText(ChatActivity.this, "调用系统摄像头失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * EXTRA_VIDEO_QUALITY 1 asks for high quality. The .mp4 is sent with the type video, which
	 * sendFileChat replaces with the file's MIME type.
	 */
	private void takeVideo() {
		try {
			mTakeVideo = new File(GroupBook.CHAT_FILE_PATH + "/" + "video_"
					+ System.currentTimeMillis() + ".mp4");
			if (mTakeVideo.exists()) {
				mTakeVideo.delete();
			}
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakeVideo));
			startActivityForResult(intent, REQUEST_RECORD_VIDEO);
		} catch (Exception e) {
			Toast.makeText(ChatActivity.this, "调用系统摄像头失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Swaps the attachment pager for the face grid and hides the keyboard.
	 */
	private void facesClick(View v) {
		viewPager.setVisibility(View.GONE);
		facesLayout.setVisibility(View.VISIBLE);
		CommonMethod.hideSystemKeyBoard(ChatActivity.this, v);
	}

	/**
	 * Shows the text field and the voice button again and hides the hold-to-record button.
	 */
	private void changeToInputMode(View v) {
		longPressRecorder.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);
		keyboardSelect.setVisibility(View.GONE);
		voiceSelect.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches to recording: shows the hold button, hides the text field, closes every panel and
	 * hides the keyboard.
	 */
	private void chageToRecorderMode(View v) {
		longPressRecorder.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.GONE);
		keyboardSelect.setVisibility(View.VISIBLE);
		voiceSelect.setVisibility(View.GONE);
		CommonMethod.hideSystemKeyBoard(ChatActivity.this, v);
		if (shoufeiLayout.getVisibility() == View.VISIBLE) {
			shoufeiLayout.setVisibility(View.GONE);
		}
		if (viewPager.getVisibility() == View.VISIBLE) {
			viewPager.setVisibility(View.GONE);
		}
		if (facesLayout.getVisibility() == View.VISIBLE) {
			facesLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens shoufeiLayout alone, closing the other panels, or closes it if it is open, so at most
	 * one panel shows at a time.
	 */
	private void shoufeiClick() {
		if (shoufeiLayout.getVisibility() == View.GONE) {
			if (viewPager.getVisibility() == View.VISIBLE) {
				viewPager.setVisibility(View.GONE);
			}
			if (facesLayout.getVisibility() == View.VISIBLE) {
				facesLayout.setVisibility(View.GONE);
			}
			shoufeiLayout.setVisibility(View.VISIBLE);
		} else {
			shoufeiLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same toggle for the attachment pager, which also hides the keyboard when it opens.
	 */
	private void viewPagerClick(View v) {
		if (viewPager.getVisibility() == View.GONE) {
			if (shoufeiLayout.getVisibility() == View.VISIBLE) {
				shoufeiLayout.setVisibility(View.GONE);
			}
			if (facesLayout.getVisibility() == View.VISIBLE) {
				facesLayout.setVisibility(View.GONE);
			}
			viewPager.setVisibility(View.VISIBLE);
			CommonMethod.hideSystemKeyBoard(ChatActivity.this, v);
		} else {
			viewPager.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestcode, int responsecode,
			final Intent intent) {
		switch (requestcode) {
		case REQUEST_SELECT_PHOTO:
			// Each chosen photo is checked by MD5: a known hash reuses the uploaded URL, and any
			// other photo is uploaded. If one photo throws, the error is logged and the remaining
			// photos are still sent.
			if (intent != null && intent.hasExtra("photos")) {
				ArrayList<String> list = intent.getStringArrayListExtra("photos");
				for (int i = 0; i < list.size(); i++) {
					String path = list.get(i);
					String hashcode;
					try {
						hashcode = ChatUtils.getMD5Checksum(path);
						String url = ChatFileDao
								.getIntance(ChatActivity.this)
								.getHttpUrlByHashCode(hashcode);
						if (url != null) {
							String msgType = ChatUtils.getMimeType(new File(path));
							ChatFileDao.getIntance(ChatActivity.this)
									.updatePath(path, hashcode);
							sendChat(msgType, url);
						}
						else {
							sendFileChat(path,"png,jpg,jpeg,bmp,JPG,PNG,JPEG,BMP");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case REQUEST_SELECT_FILE:
			if (intent != null && intent.hasExtra("files")) {
				final ArrayList<String> fileList = intent
						.getStringArrayListExtra("files");
				// Applies the same reuse-or-upload rule to files, using the MIME type as the
				// message type. runOnUiThread runs the loop at once because results arrive on the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < fileList.size(); i++) {
							String path = fileList.get(i);
							try {
								String hashcode = ChatUtils.getMD5Checksum(path);
								String url = ChatFileDao.getIntance(ChatActivity.this).getHttpUrlByHashCode(hashcode);
								String msgType = ChatUtils.getMimeType(new File(path));
								if (url != null) {
									ChatFileDao.getIntance(ChatActivity.this)
										.updatePath(path, hashcode);
									sendChat(msgType, url);
								}
								else {
									sendFileChat(path,msgType);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			break;
		case REQUEST_SELECT_CONTACTS:
			if (responsecode == RESULT_OK) {
				runOnUiThread(new Thread() {
					@Override
					public void run() {
						String mobile = intent.getStringExtra("mobile");
						String name = intent.getStringExtra("name");
						String type = intent.getStringExtra("type");
						String logo = "";
						String ecId = "-1";
						// For contacts that are not local, PersonDao returns ecId at index 0 and
						// logo at index 1, and the logo is lowercased; local contacts get an empty
						// logo and ecId "-1". The card is sent as JSON holding name, mobile, logo
						// and ecId.
						if (!type.equals("local")) {
							String[] arr = PersonDao.getIntance(
									ChatActivity.this).getLogoByTerminalId(
									mobile);
							logo = arr[1].toLowerCase(Locale.CHINA);
							ecId = arr[0];
						}
						try {
							JSONObject object = new JSONObject();
							object.put("name", name);
							object.put("mobile", mobile);
							object.put("logo", logo);
							object.put("ecId", ecId);
							sendChat("vcard", object.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			break;
		case REQUEST_TAKE_PIC:
			if (mTakePic != null && mTakePic.exists()) {
				String msgType = ChatUtils.getMimeType(mTakePic);
				sendFileChat(mTakePic.getAbsolutePath(),msgType);
			}
			break;
		case REQUEST_RECORD_VIDEO:
			if (mTakeVideo != null && mTakeVideo.exists()) {
				sendFileChat(mTakeVideo.getAbsolutePath(), "video");
			}
			break;
		case REQUEST_CODE:
			// GroupChatInfo.RESULTCODE from the info screen closes this chat too and passes RESULT_CODE back to the
			// caller.
			if (responsecode == GroupChatInfo.RESULTCODE) {
				setResult(RESULT_CODE);
				finish();
				break;
			}
			if (responsecode == RESULT_OK) { // 作用是针对于返回键与手机物理返回键在对群信息有增删改的时候，顶部导航栏的刷新也应该跟着发生改变
				String groupName = intent.getStringExtra("groupName");
				boolean isGroupNameChanged = intent.getBooleanExtra("isGroupNameChanged",false);
				boolean isClearData = intent.getBooleanExtra("isClearData",false);
				if (isGroupNameChanged) {
					((TextView)getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(groupName);
				}
				// Clearing resets startData_id to 0 and reloads the first page the same way
				// onCreate does.
				if (isClearData) {
					myAdapter.clearData();
					startData_id = 0;
					Cursor cursor = ChatMessageDao
							.getIntance(ChatActivity.this)
							.getMessageByGroupId(mGroupId, startData_id,
									limit);
					while (cursor.moveToNext()) {
						Message message = new Message();
						startData_id = cursor.getLong(cursor
								.getColumnIndex("_id"));
						message.set_id(startData_id); // 从数据库中的最后一条记录开始显示
						message.setId(cursor.getString(cursor
								.getColumnIndex("ID")));
						message.setEventType(cursor
								.getString(cursor
										.getColumnIndex("EVENT_TYPE")));
						message.setAlert(cursor.getString(cursor
								.getColumnIndex("ALERT")));
						message.setMsgType(cursor.getString(cursor
								.getColumnIndex("MSG_TYPE")));
						message.setContent(cursor
								.getString(cursor
										.getColumnIndex("CONTENT")));
						message.setGmId(cursor.getString(cursor
								.getColumnIndex("GM_ID")));
						message.setTerminalId(cursor
								.getString(cursor
										.getColumnIndex("TERMINAL_ID")));
						message.setGroupId(cursor.getString(cursor
								.getColumnIndex("GROUP_ID")));
						message.setCreated(cursor.getString(cursor
								.getColumnIndex("CREATED")));
						message.setSendStatus(cursor.getInt(cursor
								.getColumnIndex("SEND_STATUS")));
						myAdapter.addForwardData(message);
					}
					if (cursor != null) {
						cursor.close();
					}
					myAdapter.notifyDataSetChanged();
					myAdapter.notifyItemInserted(0);
				}
			}
			break;
		}
	}

	/**
	 * With no scheme or a file scheme, the Uri's path is returned. With a content scheme, the
	 * MediaStore DATA column of the first row is returned if present. Any other scheme, or a query
	 * that finds nothing, gives null, which handleShareData reports with a toast.
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null,
					null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * Applies only while the in-call preference is off; otherwise the mode set in onResume stays.
	 * A reading at the sensor's maximum range means nothing is near, so audio stays normal. Any
	 * closer reading switches to in-call mode for the earpiece.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!Preferences.inCallModeSwitch(this)) {
			float range = event.values[0];
			if (range == mSensor.getMaximumRange()) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Serves the single attachment page from viewPagerViews; the count is 0 until
	 * initViewPagerData has run.
	 */
	class ChatOtherViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return viewPagerViews != null ? viewPagerViews.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(viewPagerViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(viewPagerViews.get(position));
			return viewPagerViews.get(position);
		}
	}

	/**
	 * Deletes one stored message by its local _id on a new thread. The adapter's list is not
	 * changed here.
	 */
	public void delData(final long _id) {
		new Thread() {
			public void run() {
				ChatMessageDao.getIntance(ChatActivity.this).delChatMessageById(
						_id);
			};
		}.start();
	}
	
	public RecyclerView getRecyclerView(){
		return mRecyclerView;
	}

}
