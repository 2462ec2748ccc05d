/*
 * Shows one row per locally stored group, with the size of the avatar images the server reports
 * for it, and downloads those images one group at a time on background threads. The placeholder
 * rows are built from the group table and sent as a logo request. The reply fills in per-group
 * sizes. Tapping the summary bar queues one DownloadThread per row, and tapping a row downloads
 * just that row. The threads report back through myHandler, which advances threadFinishedCount row
 * by row and shrinks the sizes as images land. After a full pass it can sync contacts, then
 * requests the group list and data versions and hands any data packages to DownLoadService.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.adapter.AvatarDownloadAdapter;
import com.mobile.group.book.bean.Avatar;
import com.mobile.group.book.bean.AvatarList;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.database.SelectedNodeDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.utils.DownloadThread;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarDownLoadActivity extends BaseHttpActivity {

	/**
	 * Static, so the rows and the downloading flag outlive this activity instance. onResume
	 * rebuilds dataList only while no download is running, so a pass in progress keeps its rows.
	 */
	public static List<AvatarList> dataList = new ArrayList<AvatarList>();
	public static boolean isDownLoading = false;
	/**
	 * Flat avatar list from the latest logo reply. It is refilled on each reply before being
	 * grouped by ecId into dataList.
	 */
	private List<Avatar> list = new ArrayList<Avatar>();
	private ListView mListView;
	private AvatarDownloadAdapter mAdapter;
	private LinearLayout mTotalLayout;
	public TextView companyName;
	public TextView imageSize;
	public TextView status;
	public ProgressBar progress;
	public TextView titleDesc;
	private TextView mToastTv;
	private GroupDao groupDao;
	private Lock lock = new ReentrantLock();
	/**
	 * One DownloadThread per dataList row at the same index. threadFinishedCount is the index of
	 * the row being downloaded, and every handler case uses it to address both lists.
	 */
	List<DownloadThread> threads = new ArrayList<DownloadThread>();
	private int threadFinishedCount = 0;
	/**
	 * True when a single row was tapped. In that case a finished thread does not advance to the
	 * next row.
	 */
	private boolean isItemClick;
	LocalContactsUtil localContactsUtil = new LocalContactsUtil();
	@SuppressLint("HandlerLeak")
	public	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Queue step: start the thread at threadFinishedCount if its row has bytes to fetch,
			// otherwise skip the row by bumping the index and posting another 1. Example: sizes
			// [0, 350] start thread 1 on the second message. Once the index reaches
			// threads.size(), the pass is over.
			case 1:		
				isDownLoading = true;
				lock.lock();
				if(threads.size()>threadFinishedCount){
					if(dataList.get(threadFinishedCount).getTotalSize()>0){
						// lastPercent accumulates the percent of images already finished in the
						// current row. It is reset so a new row's progress starts from 0.
						DownloadThread.lastPercent = 0;
						threads.get(threadFinishedCount).start();
						dataList.get(threadFinishedCount).setProgress((int)threads.get(threadFinishedCount).getPercent());
					}else{
						threadFinishedCount++;
						Message message = new Message();
						message.what = 1;
						sendMessage(message);
					}
				}else{
					// Whole pass done. Contacts are synced in the background only if the auto-sync
					// preference is on.
					isDownLoading = false;
					if ((Preferences.getIsAutoaSyncUser(AvatarDownLoadActivity.this))) {
						LocalContactsUtil localContactsUtil = new LocalContactsUtil();
						localContactsUtil.asynInBackground(
								SelectedNodeDao.getInstance(AvatarDownLoadActivity.this),
								GroupDao.getIntance(AvatarDownLoadActivity.this),
								ContactsDao.getIntance(AvatarDownLoadActivity.this),
								getContentResolver());
					}
					Toast.makeText(AvatarDownLoadActivity.this, "下载完成", Toast.LENGTH_LONG).show();
					updateTotalView();
					// The group transfer request is skipped while the application reports
					// isbCalling as true.
					if (!((GroupBook)getApplicationContext()).isbCalling()) {
						sendGrouptransfer();
					}
				}
				lock.unlock();
				break;
			// A thread finished its row, so the row is marked done (progress -1, size 0). In a
			// full pass, posting 1 moves to the next row and sets isDownLoading back to true.
			// After a single-row tap, handling stops here apart from the optional contact sync.
			case DownloadThread.THREAD_FINISHED:
				isDownLoading = false;
				lock.lock();
				if(threads.size()>threadFinishedCount){
					dataList.get(threadFinishedCount).setProgress(-1);//改变状态，失败
					dataList.get(threadFinishedCount).setTotalSize(0);
					
					if(!isItemClick){
						threadFinishedCount++;
						Message message = new Message();
						message.what = 1;
						sendMessage(message);
					}else{
						if((Preferences.getIsAutoaSyncUser(AvatarDownLoadActivity.this))){
							LocalContactsUtil localContactsUtil = new LocalContactsUtil();
							localContactsUtil.asynInBackground(
									SelectedNodeDao.getInstance(AvatarDownLoadActivity.this),
									GroupDao.getIntance(AvatarDownLoadActivity.this),
									ContactsDao.getIntance(AvatarDownLoadActivity.this),
									getContentResolver());
						}
					}
					updateTotalView();
					mAdapter.setData(dataList);
				}
				lock.unlock();
				break;
			case DownloadThread.THREAD_PERCENT:		
				if(threads.size()>threadFinishedCount){
					// Row progress is the percent from completed images plus arg1 for the image in
					// flight.
					dataList.get(threadFinishedCount).setProgress(DownloadThread.lastPercent + msg.arg1);
					mAdapter.setData(dataList);
				}
				break;
			case DownloadThread.THREAD_ERROR:
				isDownLoading =  false;
				break;
			case DownloadThread.THREAD_UPDATE: //下载完成一张图片
				// arg1 adds the finished image's percent to lastPercent. arg2 is its index within
				// the current row; that avatar's file size is subtracted from the row total and
				// then zeroed. Example: a row total of 350 with a 100-byte image done becomes 250.
				int pos = msg.arg2;
				DownloadThread.lastPercent += msg.arg1;
				if((dataList.size()>threadFinishedCount)&&(dataList.get(threadFinishedCount).getList().size()>pos)){
					dataList.get(threadFinishedCount).setTotalSize(dataList.get(threadFinishedCount).getTotalSize()-dataList.get(threadFinishedCount).getList().get(pos).getFileSize());
					dataList.get(threadFinishedCount).getList().get(pos).setFileSize(0);
				}
				updateTotalView();
				mAdapter.setData(dataList);								
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_download);
		// Keeps the screen on while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		initView();
		groupDao = GroupDao.getIntance(this);
	}
	@Override
	protected void onResume() {	
		super.onResume();
		MobclickAgent.onResume(this);
		if(!isDownLoading){
			if(!FileUtils.hasPhoto()){//判断本地文件夹下是否有图片，如果没有则版本号重置为0
				ContactsDao.getIntance(this).updatePhotoVersion("0");		
			}	
			// Rows are rebuilt only when no download is running, because the handler cases index
			// into dataList by threadFinishedCount.
			dataList.clear();
			getImageData("加载中...");
			
		}
	}

	

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		initActionBar("下载头像",0);
		this.setBtnLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The left button sends the task to the background instead of finishing, the same
				// as the back key in onKeyDown.
				AvatarDownLoadActivity.this.moveTaskToBack(true); 				
			}
		});
		mTotalLayout = (LinearLayout)findViewById(R.id.item_layout);
		mToastTv = (TextView)findViewById(R.id.toast_textview);
		mTotalLayout.setVisibility(View.GONE);
		mTotalLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A full pass is ignored while downloading. Threads are created for every row,
				// including rows of size 0, which case 1 then skips.
				if(!isDownLoading){
					localContactsUtil.stopAsyncContacts();
                    threadFinishedCount = 0;
                    DownloadThread.lastPercent = 0;
                    isItemClick = false;
                    threads.clear();

                    for (int i = 0; i < dataList.size(); i++) {

                        DownloadThread mDownloadThread = new DownloadThread(dataList.get(i), AvatarDownLoadActivity.this, i, myHandler);
                        threads.add(mDownloadThread);
                    }

                    Message message = new Message();
                    message.what = 1;
                    myHandler.sendMessage(message);
				}
				
			}
		});
		mListView = (ListView)findViewById(R.id.listview);
		mAdapter = new AvatarDownloadAdapter(this);
		mListView.setAdapter(mAdapter);
		companyName = (TextView)findViewById(R.id.company_name);
		imageSize = (TextView)findViewById(R.id.image_size);
		status = (TextView)findViewById(R.id.download_status);
		progress = (ProgressBar)findViewById(R.id.progress);
		titleDesc = (TextView)findViewById(R.id.text_dec);
		titleDesc.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Taps are debounced with isFastDoubleClick. While downloading, only a tap on the
				// row currently in progress cancels. Its thread is shut down, threads are cleared,
				// and the list is reloaded from the database and the server.
				if(!Utils.isFastDoubleClick()){
					if(isDownLoading){
						if(threads.size()>position){
							if(threadFinishedCount == position){
								threads.get(position).shutdown();
	                            threads.clear();
	                            dataList.get(position).setProgress(-1);
	                            mAdapter.setData(dataList);
	                            updateTotalView();
	                            isDownLoading = false;
	                            dataList.clear();
	                            getImageData("正在取消...");
							}
						}
					}else{
						// When idle, a row with pending bytes starts a single-row download.
						// threadFinishedCount points at that row, and isItemClick stops the
						// handler from advancing after it finishes. Every thread is built with
						// position as its index, and case 1 starts only the one at position.
						if (dataList.get(position).getTotalSize() != 0) {			
	                        isItemClick = true;
	                        threadFinishedCount = position;
	                        threads.clear();
	                        DownloadThread.lastPercent = 0;
	                        localContactsUtil.stopAsyncContacts();

	                        for (int i = 0; i < dataList.size(); i++) {
	                            DownloadThread mDownloadThread = new DownloadThread(dataList.get(i), AvatarDownLoadActivity.this, position, myHandler);

	                            threads.add(mDownloadThread);
	                        }
	                        Message message = new Message();
	                        message.what = 1;
	                        myHandler.sendMessage(message);
	                    } 
					}
					
				}
				
            }
        });
	}
	
	/**
	 * Builds one placeholder row per group (one avatar, size 0, progress -1) and a JSON array of
	 * ecId and ecImageVersionId that is sent as the logo request. The reply's sizes replace the
	 * placeholders in handle. Groups absent from the reply keep size 0 and count as up to date.
	 */
	private void getImageData(String msg){
		JSONArray dataArr = new JSONArray();
		Cursor cursor = groupDao.queryGroupAll();
		int i = 0;
		while (cursor.moveToNext()) {
			JSONObject obj = new JSONObject();
			AvatarList aList = new AvatarList();
			Avatar avatar = new Avatar();
			try {
				String ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
				obj.put("ecId", ecId);
				avatar.setEcId(ecId);
				String imageVersion = cursor.getString(cursor.getColumnIndex("EC_IMAGE_VERSION"));
				avatar.setEcImageVersion(Integer.parseInt(imageVersion));
				obj.put("ecImageVersionId",imageVersion);
				String name = cursor.getString(cursor.getColumnIndex("EC_NAME"));
				avatar.setEcName(name);
				avatar.setFileSize(0);
				dataArr.put(i,obj);
				i++;
				List<Avatar> list = new ArrayList<Avatar>();
				list.add(avatar);
				aList.setList(list);
				aList.setEcId(ecId);
				aList.setProgress(-1);
				aList.setTotalSize(0);
				dataList.add(aList);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		// The logo request is sent only when no download is running.
		if(!isDownLoading){
			paramaters = ParamUtils.logoTransfer(Preferences.getUserToken(this), TimeUtils.getTimeStamp(), Preferences.getGroupId(this),dataArr.toString());
			sendRequest(HttpInterface.LOGOTRANSFER, true,msg);
		}
		
	}
	
	@Override
	public void handle(HttpInterface httpInterface, String data) throws org.json.JSONException {
		super.handle(httpInterface, data);
		switch (httpInterface) {
		// If the server's groupId matches the saved one, each returned group is inserted and any
		// local ecId missing from the reply is deleted. Otherwise all contacts data is cleared and
		// the returned groups are inserted. Either way the groupId is saved and data versions are
		// requested next.
		case GROUPTRANSFER: {
			JSONObject groupObject = new JSONObject(data);
			String groupId = groupObject.getString("groupId");
			if (groupId.equals(Preferences.getGroupId(this))) {
				List<String> dataEcIds = GroupDao.getIntance(this).getEcIdList();
				List<String> serverEcIds = new ArrayList<String>();
				JSONArray groupArray = groupObject.getJSONArray("data");
				for (int i = 0; i < groupArray.length(); i++) {
					JSONObject obj = groupArray.optJSONObject(i);
					String ecId = obj.getString("ecId");
					Group g = new Group(groupArray.optJSONObject(i));
					serverEcIds.add(ecId);
					try {	
						GroupDao.getIntance(this).insertGroup(g);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for(String dataId:dataEcIds){
					if(!serverEcIds.contains(dataId)){
						GroupDao.getIntance(this).deleteById(dataId,this);
					}
				}
			} else {
				ContactsDao.getIntance(this).clearAllData();
				JSONArray groupArray = groupObject
						.getJSONArray("data");
				for (int i = 0; i < groupArray.length(); i++) {
					Group g = new Group(groupArray.optJSONObject(i));
					GroupDao.getIntance(this).insertGroup(g);
				}
			}
			Preferences.saveGroupId(this, groupId);
			getContactData();

		}
			break;
		// Each entry becomes a Group queued in DownLoadService.mDataList, which is reset along
		// with its position. Entries are sorted by ecId and then version, and their zip sizes are
		// summed into totalSize before the service starts. An empty reply only shows a toast.
		case DATATRANSFER: {
			JSONObject dataTransfer = new JSONObject(data);
			JSONArray dataTransferArr = dataTransfer.getJSONArray("data");
			DownLoadService.mDataList.clear();
			DownLoadService.position = 0;
			for (int i = 0; i < dataTransferArr.length(); i++) {
				JSONObject obj = dataTransferArr.getJSONObject(i);
				String dataUrl = obj.getString("dataUrl");
				String ecVersionId = obj.getString("ecVersionId");
				String ecId = obj.getString("ecId");
				int zipSize = Integer.parseInt(obj.getString("zipSize"));
				Group g = new Group();
				g.setEcLogo(dataUrl);
				g.setEcId(ecId);
				g.setZipSize(zipSize);
				g.setEcName(groupDao.getEcNameByEcId(ecId));
				g.setEcVersion(Integer.parseInt(ecVersionId));
				DownLoadService.mDataList.add(g);
			}
			Collections.sort(DownLoadService.mDataList, new MyComparator());
			DownLoadService.totalSize = 0;
			for(Group g:DownLoadService.mDataList){
				DownLoadService.totalSize +=g.getZipSize();
			}
			if(dataTransferArr.length()>0){
				GroupBook.isProgress = true;
				Intent intent = new Intent(this,
						DownLoadService.class);
				this.startService(intent);
			}else{
				ToastUtil.showLongToast(this,"更新完成");
				return;
			}
			}
			break;
		// Avatars are grouped by ecId and each group's file sizes are summed, so 100 and 250 give
		// 350. The resulting AvatarList replaces the dataList row with the same ecId, and ecIds
		// with no local row are dropped.
		case LOGOTRANSFER:
			JSONObject object = new JSONObject(data);
			JSONArray array = object.getJSONArray("data");
			list.clear();
			for(int i = 0;i<array.length();i++){
				JSONObject obj = array.getJSONObject(i);
				long zipSize = Integer.parseInt(obj.getString("zipSize"));
				Avatar avatar = new Avatar();
				String ecId = obj.getString("ecId");
				avatar.setEcId(ecId);
				int imageVersion = Integer.parseInt(obj.getString("ecImageVersionId"));
				avatar.setEcImageVersion(imageVersion);
				avatar.setEcLogo(obj.getString("dataImageUrl"));
				avatar.setEcName(groupDao.getEcNameByEcId(ecId));
				avatar.setFileSize(zipSize);
				list.add(avatar);
			}
			Map<String,ArrayList<Avatar>> map  = sort(list);
			for(String ecId:map.keySet()){
				ArrayList<Avatar> tempList = map.get(ecId);
				long zipSize = 0;
				for(Avatar avatar:tempList){
					zipSize +=avatar.getFileSize();
				}
				AvatarList aList = new AvatarList();
				aList.setList(tempList);
				aList.setEcId(ecId);
				aList.setProgress(-1);
				aList.setTotalSize(zipSize);
				for(int i = 0;i<dataList.size();i++){
					if(dataList.get(i).getEcId().equals(ecId)){
						dataList.set(i, aList);					
					}
				}
			}		
			mAdapter.setData(dataList);
			// The summary bar and list appear only when the reply held at least one avatar.
			// Otherwise the empty-state text is shown.
			if(list.size()>0){
				titleDesc.setVisibility(View.VISIBLE);
				mTotalLayout.setVisibility(View.VISIBLE);
				mToastTv.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}else{			
				mToastTv.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			updateTotalView();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Sends each group's ecId and EC_DATA_VERSION as the DATATRANSFER request, the step that
	 * follows a group transfer reply.
	 */
	private void getContactData(){
		JSONArray dataArr = new JSONArray();
		Cursor cursor = GroupDao.getIntance(this).queryGroupAll();
		int i = 0;
		while(cursor.moveToNext()){
			JSONObject obj = new JSONObject();
			try {
				obj.put("ecId", cursor.getString(cursor.getColumnIndex("EC_ID")));
				obj.put("ecVersionId", cursor.getString(cursor.getColumnIndex("EC_DATA_VERSION")));
				dataArr.put(i,obj);
				i++;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();		
			paramaters = ParamUtils.dataTransfer(Preferences.getUserToken(this),
					TimeUtils.getTimeStamp(), Preferences.getGroupId(this), dataArr.toString());
			sendRequest(HttpInterface.DATATRANSFER, false, "加载中...");
		
	}
	/**
	 * 刷新总的下载状态
	 * 
	 */
	private void updateTotalView(){
		// Sums the remaining bytes of all rows and formats them with integer division: 500 shows
		// as 500 B, 1536 as 1 KB, and 3,000,000 as 2 M. status is cleared only when the sum is 0,
		// since any sum of 1024 or more still divides to at least 1.
		long totalSize = 0;
		for(int i = 0;i<dataList.size();i++){
			totalSize += dataList.get(i).getTotalSize();
		}
		if(totalSize<1024){
			if(totalSize==0){
				imageSize.setText("当前已是最新版本");
			}else{
				imageSize.setText("有"+totalSize+"B数据更新");
			}	
		}else if(totalSize<1048576){
			totalSize = totalSize/1024;
			imageSize.setText("有"+totalSize+"KB数据更新");
		}else{
			totalSize = totalSize/(1024*1024);
			imageSize.setText("有"+totalSize+"M数据更新");
		}
		if(totalSize==0){
			status.setText("");
		}else{
			status.setText("更新");
		}
		
	}
	
	/**
	 * Groups avatars by ecId in a TreeMap, so keys iterate in ascending string order and each list
	 * keeps the reply's order.
	 */
	public Map<String,ArrayList<Avatar>> sort(List<Avatar> list){
		TreeMap<String,ArrayList<Avatar>> treeMap = new TreeMap<String,ArrayList<Avatar>>();
		for(int i = 0;i<list.size();i++){
			Avatar avatar = list.get(i);
			if(treeMap.containsKey(avatar.getEcId())){
				ArrayList<Avatar> l = treeMap.get(avatar.getEcId());
				l.add(avatar);
			}else{
				ArrayList<Avatar> l = new ArrayList<Avatar>();
				l.add(avatar);
				treeMap.put(avatar.getEcId(), l);
			}
		}
		return treeMap;	
	}
	
	
	
	/**
	 * Requests the group list, passing TimeUtils.getTimeStamp() for both timestamp arguments.
	 */
	private void sendGrouptransfer(){
        paramaters = ParamUtils.groupTransfer(
                Preferences.getUserToken(this),
                TimeUtils.getTimeStamp(),
                TimeUtils.getTimeStamp());
        sendRequest(HttpInterface.GROUPTRANSFER, false,"");
	}
	
	class MyComparator implements Comparator<Group> { 
		@Override 
		public int compare(Group g1, Group g2) {	 
			// Orders by ecId first, then by ascending ecVersion, so a group's packages sit
			// together in version order in DownLoadService.mDataList.
			return (g1.getEcId().compareTo(g2.getEcId()) != 0) ? g1.getEcId().compareTo(g2.getEcId()):g1.getEcVersion()-g2.getEcVersion(); 
		} 
		@Override
		public boolean equals(Object o) {			
			return false;
		} 
	}
	/**
	 * The back key moves the task to the background rather than finishing, keeping this instance
	 * and its download queue alive. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.moveTaskToBack(true); 
			return true;	
		}
		return super.onKeyDown(keyCode, event);
	}
}
