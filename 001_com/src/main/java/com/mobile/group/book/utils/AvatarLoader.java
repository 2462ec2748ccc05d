/*
 * Loads contact avatars into image views off the main thread and keeps decoded bitmaps in a memory
 * cache. Each request becomes an AvatarHolder. Its name and company data are looked up in the
 * local databases, then it is checked against the cache. On a miss a task is queued, and a message
 * to a background looper thread hands one queued task to a 20-thread pool, or one download task to
 * a single-thread pool. Tasks post results to a UI handler, which caches them and either calls the
 * caller's update callback or crops, rounds and sets the bitmap itself.
 */
package com.mobile.group.book.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.search.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AvatarLoader {


	
	/**
	 * 双端队列管理图片任务队列
	 */
	private LinkedList<Runnable> mTasks;
	/**
	 * Bound to the looper of the background thread started in init; it stays null until that
	 * thread has run, which is why addTask and addDownTask poll for it.
	 */
	private Handler mTaskExecuteHandler;	
	/**
	 * Runs avatar lookup tasks; its size comes from the thread count given to whichever
	 * getInstance call creates the loader.
	 */
	private ExecutorService mThreadPool;
	/**
	 * 下载队列
	 */
	private LinkedList<Runnable> mDonwAvatarTasks;
	/**
	 * Single-thread pool, so downloads run one at a time and the shared httpClient field is only
	 * used by one download at a time.
	 */
	private ExecutorService mDownAvatarThreadPool;
	
	
	/**
	 * 图片的内存缓存
	 */
	private LruCache<String, Bitmap> mLruCache;

	/**
	 * Pool size used by the no-argument getInstance.
	 */
	private static final int mThreadCount = 20;
	/**
	 * Decides which end of both queues getTask and getDownTask take from; LIFO serves the newest
	 * request first.
	 */
	private Type mType = Type.LIFO;

	
	/**
	 * 渲染结果的主线程handler
	 */
	private Handler mUiHandler;
	
	/**
	 * Created once, by whichever getInstance overload runs first.
	 */
	private static AvatarLoader mInstance;
	
	
	/**
	 * 队列的调度方式
	 */
	public enum Type {
		FIFO, LIFO
	}

	public static AvatarLoader getInstance(){
		if(mInstance ==null){
			synchronized(AvatarLoader.class){
				if(mInstance ==null){
					mInstance = new AvatarLoader(mThreadCount, Type.LIFO);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * The arguments only take effect if no instance exists yet; later calls return the existing
	 * loader unchanged.
	 */
	public static AvatarLoader getInstance(int threadCount,Type type){
		if(mInstance ==null){
			synchronized(AvatarLoader.class){
				if(mInstance ==null){
					mInstance = new AvatarLoader(threadCount,type);
				}
			}
		}
		return mInstance;
	}
	
	
	private AvatarLoader( int threadCount, Type type ){
		init(threadCount, type);
		
	}
	
	private void init(int threadCount, Type type){
		
		// loop thread
		new Thread(){
			
			// Gives this thread its own looper, so the handler below dispatches messages here
			// instead of on the caller's thread.
			public void run() {
				Looper.prepare();
				mTaskExecuteHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						
						// 0x110 comes from addTask and 0x1010 from addDownTask; each message takes
						// exactly one queued runnable, so queue entries and messages stay paired.
						if(msg.what == 0x110){
							mThreadPool.execute(getTask());// from threadPool take out a thread to execute
						}else{
							mDownAvatarThreadPool.execute(getDownTask());
						}
						
					}
				};

				// Blocks here dispatching messages for as long as the looper runs.
				Looper.loop();
			};
			
		}.start();
		
	
		// The cache budget is one eighth of the heap limit in bytes, e.g. a 256 MB limit gives
		// 33,554,432 bytes.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();// max memory size
		int cacheSize = maxMemory / 8;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap value) {// Size of each picture

				// Counts bytes to match the byte budget: a 100x100 ARGB_8888 bitmap has 400 row
				// bytes and so costs 40,000.
				return value.getRowBytes() * value.getHeight();
			}
		};

		// init thread pool
		mThreadPool = Executors.newFixedThreadPool(threadCount);
		mDownAvatarThreadPool = Executors.newFixedThreadPool(1);
		mTasks = new LinkedList<Runnable>();
		mDonwAvatarTasks = new LinkedList<Runnable>();
		mType = type == null ? Type.LIFO : type;
		
		
		// Created on the thread that first calls getInstance, so that thread must have a looper,
		// and every view update below runs on it.
		mUiHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				// Messages carry the request's AvatarHolder; what is 0 for cached, file or
				// downloaded avatars and 1 for generated default ones.
				AvatarHolder holder = (AvatarHolder) msg.obj;
				if(holder.bitmap ==null){
					return ;
				}
				// Default avatars (what == 1) are not cached
				if (msg.what != 0x001) {
					addBitmapToLruCache(holder.personOrContactId, holder.bitmap);
				}
				// When loadAvatar was given a callback, the caller renders the bitmap itself and
				// this handler does no cropping or rounding.
				if(holder.handler !=null && holder.handler.length>0){
					holder.handler[0].updateAvatarOnUiThread(holder.bitmap,holder.targetImage,holder.isLocalAvatar);
				}else{
					// Skip when the name view no longer shows this person
					try{ 
						// A name made only of digits is not checked, and a NullPointerException
						// from the check is swallowed, so the image is still set.
						if(!CommonMethod.isAllNumbers(holder.personname)
								&&  holder.uiNameHolder!=null && !holder.uiNameHolder.getText().toString().contains(holder.personname)
								&& !holder.isTextSizePlus ){
							return ;
						}}catch(NullPointerException e ){
						}
					
					// The corner radius is 5 dp for non-local avatars without isTextSizePlus and 3
					// dp otherwise, converted to pixels for this context.
					int pixels = CommonMethod.dp2px(holder.ctx , (!holder.isLocalAvatar && !holder.isTextSizePlus)?5:3);
					Bitmap b = holder.bitmap;
					// Square views get a square crop first, so the rounded corners fall on the
					// edges the view shows.
					if(CommonMethod.isSquareImageView(holder.targetImage) ){
						b = CommonMethod.cropToSquare(b);
					}
					Bitmap bitmap = CommonMethod.toRoundCorner(b, pixels);
					holder. targetImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.targetImage.setImageBitmap(bitmap);
					holder.targetImage.setPadding(0, 0, 0, 0);
					holder.targetImage.setBackgroundColor(Color.TRANSPARENT);
				}
				
			}
		};
		
	}
	
	
	/**
	 * Leaves isTextSizePlus false and lets the caller pass false for isNeedGetFromCache, which
	 * ignores a cached bitmap in processAvator and rebuilds the avatar.
	 */
	public void loadAvatarCache(Context ctx,final ImageView targetImage,final TextView uiNameHolder,String personname,final String personOrContactId ,boolean downAvatarAuto,boolean isNeedGetFromCache){
		
		final AvatarHolder holder = new AvatarHolder();
		holder.ctx = ctx; 
		holder.targetImage = targetImage;
		holder.uiNameHolder = uiNameHolder;
		holder.personname = personname;
		holder.personOrContactId = personOrContactId;
		holder.downAvatarAuto = downAvatarAuto;
		holder.isNeedGetFromCache = isNeedGetFromCache;
		processAvator(ctx, holder);
	
	}
	
	/**
	 * Loads an avatar and hands it to the update callback
	 */
	public void loadAvatar(Context ctx,final ImageView targetImage,final TextView uiNameHolder,String personname,final String personOrContactId ,boolean downAvatarAuto,CommonMethod.AvatarUpdateHandler... handler){
		
		final AvatarHolder holder = new AvatarHolder();
		holder.ctx = ctx; 
		holder.targetImage = targetImage;
		holder.uiNameHolder = uiNameHolder;
		holder.personname = personname;
		holder.personOrContactId = personOrContactId;
		holder.downAvatarAuto = downAvatarAuto;
		holder.handler = handler;
		processAvator(ctx, holder);
	}
	

	/**
	 * Loads an avatar and sets it on the target image
	 */
	public void loadAvatar(Context ctx,final ImageView targetImage,final TextView uiNameHolder,String personname,final String personOrContactId ,boolean downAvatarAuto , boolean isTextSizePlus){
		
		final AvatarHolder holder = new AvatarHolder();
		holder.ctx = ctx; 
		holder.targetImage = targetImage;
		holder.uiNameHolder = uiNameHolder;
		holder.personname = personname;
		holder.personOrContactId = personOrContactId;
		holder.downAvatarAuto = downAvatarAuto;
		holder.isTextSizePlus = isTextSizePlus;
		

		processAvator(ctx, holder);
	}
	
	/**
	 * Per-request state carried from the caller through the worker tasks to the UI handler; bitmap
	 * and isLocalAvatar change as the request moves along.
	 */
	public static class AvatarHolder{
		
		public Context ctx;
		public ImageView targetImage;
		public TextView uiNameHolder;
		public String personname;
		public String personOrContactId;
		public boolean downAvatarAuto;
		/**
		 * Company id and logo pair found during the name lookup, reused by the worker to skip a
		 * second database query.
		 */
		public String[] datas = null;
		public boolean isLocalAvatar = false;
		public boolean isTextSizePlus = false;
		public boolean isNeedGetFromCache = true;
		public Bitmap bitmap;
		public CommonMethod.AvatarUpdateHandler[] handler;
	}
	
	/**
	 * Runs on the caller's thread: the database lookups for a missing name happen here,
	 * synchronously, before any task is queued.
	 */
	public void processAvator(Context ctx,final AvatarHolder holder){
		if(StringUtils.isEmpty(holder.personname) ){
			// An empty name is looked up by phone among chat members first, then by terminal id
			// among persons.
			Cursor avatorCursor = ChatMemberDao.getIntance(ctx).getAvatorInfoByPhone(holder.personOrContactId);
			if( avatorCursor.getCount() > 0 && avatorCursor.moveToFirst() ){
				holder. personname = avatorCursor.getString(avatorCursor.getColumnIndex("NAME")) ;
				
				String[] avator = {avatorCursor.getString( avatorCursor.getColumnIndex("EC_ID")) ,avatorCursor.getString( avatorCursor.getColumnIndex("LOGO")) }	;
				holder.datas = avator;
			}else{
				Cursor cursor = PersonDao.getIntance(ctx).getPersonInfoByTerminalId(holder.personOrContactId);
				if(cursor.moveToFirst()){
					// Replaces the request key with the person's id, so the cache and the later
					// company lookup both use that id.
					holder. personOrContactId = cursor.getString(cursor.getColumnIndex("id") );
					holder. personname = cursor.getString(cursor.getColumnIndex("name") );
					String[] avator = {cursor.getString(cursor.getColumnIndex("ecId")) ,cursor.getString(cursor.getColumnIndex("logo")) }	;
					holder.datas = avator;
				}
				cursor.close();
			} 
			avatorCursor.close();
			// Text already shown in the name view wins over the database name, unless
			// isTextSizePlus is set.
			if(holder.uiNameHolder !=null && !holder.uiNameHolder.getText().toString().equals(holder.personname) && !holder.isTextSizePlus){
				holder.personname = holder.uiNameHolder.getText().toString();
			}
		}
		
		 // The key is personOrContactId after any replacement above; a null key is always a miss.
		 Bitmap  bm = getBitmapFromLruCache(holder.personOrContactId);
		 
		if (bm !=null && holder.isNeedGetFromCache) {
				holder.bitmap = bm;
				// what 0 makes the UI handler store the bitmap again under the same key, which
				// only refreshes the entry.
				mUiHandler.obtainMessage(0, holder).sendToTarget();
		}else{
			// A default avatar is posted first, so the view shows something while the real one is
			// looked for.
			addTask(new Runnable() {

				@Override
				public void run() {
					Bitmap avatar=null;
					
					Context ctx = holder.ctx;
					if(holder.isTextSizePlus){
						avatar = CommonMethod.getAndCacheDefaultAvatar(ctx, holder.personname, holder.targetImage,holder.isTextSizePlus);
					}else{
						avatar = CommonMethod.getAndCacheDefaultAvatar(ctx, holder.personname, holder.targetImage);
					}
					if(avatar  !=  null){  
						holder.bitmap =  avatar ;
						mUiHandler.obtainMessage(1, holder).sendToTarget();
					}
						
					if(!StringUtils.isEmpty( holder.personOrContactId)){
						// Ids longer than eight characters are treated as person ids with company
						// data; shorter ones, e.g. a 5-character id, go to the local contact
						// branch.
						if( holder.personOrContactId.length() > 8){
							String[] datas=null;
							if(holder.datas==null){
								datas = PersonDao.getIntance(ctx).queryEcIdAndEcLogoById(holder.personOrContactId);
							}else{
								datas = holder.datas;
							}
						    if(datas.length >= 2){
						    	// Both company id and logo are needed; an empty or "0" value ends
						    	// the task with the default avatar left showing.
						    	if(StringUtils.isEmpty(datas[0]) || StringUtils.isEmpty(datas[1]) || datas[0].equals("0") || datas[1].equals("0")){
						    		return;
						    	}
						    	final String[] ss = datas;
						    	// Looks for an already saved file for this id and logo pair before
						    	// any download.
						    	String filePath = FileUtils.getAvatarFilePath(datas[0], datas[1]);
					    		avatar =  FileUtils.getAvatarFile(filePath );
					    		if (avatar == null  ) {
					    			// Without downAvatarAuto a missing file stays missing and the
					    			// default avatar remains.
					    			if(holder.downAvatarAuto){
					    				addDownTask(new Runnable() {
											public void run() {
												// Checked when the download task runs, so a name
												// view that by then shows another person is not
												// given this avatar.
												if(holder.uiNameHolder==null || holder.uiNameHolder.getText().toString().contains(holder.personname) ){//make sure that the update person is the selected 
													String url = ss[1];
													// The URL is lower-cased only for the saved file
													// name; the request keeps its case.
													url = url.toLowerCase(Locale.CHINESE);
													// The file is saved in a folder named after the
													// company id, ss[0].
													Bitmap avatar = downAvatar(ss[1], GroupBook.PHOTOPATH+"/"+ss[0]+"/"+ Utils.getFileName(url),ss[0],ss[1]);
													if(avatar!=null ){
														holder.bitmap = avatar;
														mUiHandler.obtainMessage(0, holder).sendToTarget();
													}
												}
												
											}
										});
					    			}
									
									}
								// Also reached after a download has been queued; avatar is then
								// still null and nothing is posted here.
								if(avatar != null){
									holder.bitmap = avatar;
									mUiHandler.obtainMessage(0, holder).sendToTarget();
								}	
						    }
						}else{
							// Short ids use the device contact avatar; isLocalAvatar then selects
							// the smaller corner radius in the UI handler.
							avatar = CommonMethod.getLocalContactAvatar(ctx, holder.personOrContactId);
							if(avatar != null){
								holder.bitmap = avatar;
								holder.isLocalAvatar = true;
								holder.bitmap = avatar;
								mUiHandler.obtainMessage(0, holder).sendToTarget();
							}
						}
					}
				}
				
				
			});
		}
		
	
		
	}
	
	/**
	 * add a task
	 */
	private synchronized void addTask(Runnable runnable) {

		mTasks.add(runnable);
		// The handle is not  initialization,
		// And sometimes the latter handle get added to the task, 
		// Handle's new lock should be at the start handle lock course, 
		// But this can not guarantee that. 
		while (mTaskExecuteHandler == null) {	
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Sent once per queued task, so each call hands exactly one task to the pool.
		mTaskExecuteHandler.sendEmptyMessage(0x110);
	}

	/**
	 * remove a task according to the type of queue
	 */
	private synchronized Runnable getTask() {
		// FIFO takes the oldest request and LIFO the newest; with A then B still queued, LIFO runs
		// B first.
		return mType == Type.FIFO ? mTasks.removeFirst() : mType == Type.LIFO ? mTasks.removeLast() : null;
	}

	private synchronized void addDownTask(Runnable runnable) {
	  mDonwAvatarTasks.addLast(runnable);
	// The handle is not  initialization, 
	// And sometimes the latter handle get added to the task,
	// Handle's new lock should be at the start handle lock course, 
	// But this can not guarantee that. 
	while (mTaskExecuteHandler == null) {	
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	// Delayed by 500 ms, so the task is taken later; under LIFO the newest download queued by then
	// runs first.
	mTaskExecuteHandler.sendEmptyMessageDelayed(0x1010, 500);
	}

	private synchronized Runnable getDownTask() {
		Runnable runnable=null;
		try{
		// An empty download queue yields null instead of an exception.
		runnable =mType == Type.FIFO ? mDonwAvatarTasks.removeFirst() : mType == Type.LIFO ? mDonwAvatarTasks.removeLast() : null;
		}catch(NoSuchElementException e ){
		}
		return runnable;
	}
	/**
	 *  get bitmap from LruCache by key
	 */
	private Bitmap getBitmapFromLruCache(String key){
		
		return key == null ? null :mLruCache.get(key) ; 
	}
	/**
	 * Increase the bitmap to the cache
	 */
	private void addBitmapToLruCache(String key,Bitmap bitmap){
		
		// Null bitmaps are never stored.
		if(bitmap != null){
			mLruCache.put(key, bitmap);
		}
	}
	/**
	 * Reassigned for each download and shut down after it; only the single download thread calls
	 * downAvatar.
	 */
	HttpClient httpClient = null;
	/**
	 * Returns the avatar for ec_id and logo, fetching url into savePath only when no file exists
	 * at the avatar path; any exception yields null.
	 */
	private Bitmap downAvatar(String url,String savePath,String ec_id,String logo){
		Bitmap bitmap=null;
	try {
			 String filePath = FileUtils.getAvatarFilePath(ec_id, logo);
			 File localFile  = new File(filePath);	
	       if(!localFile.exists()){
			httpClient = new DefaultHttpClient();
			try {
			HttpGet httpGet = new HttpGet(url);
		    httpGet.setHeader("Connection", "Keep-Alive");
			HttpResponse response = httpClient.execute(httpGet);
			InputStream inputStream = response.getEntity().getContent();  
			try {
			// Creates the parent folder of savePath, e.g. PHOTOPATH/ecId, before writing.
			String fileTempPath = savePath.substring(0, savePath.lastIndexOf("/"));
			File fileTempPathFile = new File(fileTempPath);
			if(!fileTempPathFile.exists()){
				fileTempPathFile.mkdirs();
			}
			File savefile = new File(savePath);
			// Removes any earlier file at savePath, so the append-mode stream below starts from an
			// empty file.
			if (savefile.exists()) {
				savefile.delete();
			}
			savefile.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(savePath, true);
			boolean copied = false;
			try {
			byte[] buffer = new byte[4096];
			int readNum = 0;
			while ((readNum = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, readNum);
			}
			outputStream.flush();
			copied = true;
			} finally {
				outputStream.close();
				// A partly written file is deleted so a later load does not read it back.
				if (!copied) {
					savefile.delete();
				}
			}
			} finally {
				inputStream.close();
			}
			} finally {
				// Releases the client's connections whether or not the copy succeeded.
				httpClient.getConnectionManager().shutdown();
			}
			// Reads back through the avatar path for ec_id and logo, not through savePath.
			bitmap = FileUtils.getAvatarFile(FileUtils.getAvatarFilePath(ec_id, logo));
	      }else{
	        bitmap = FileUtils.getAvatarFile( FileUtils.getAvatarFilePath(ec_id, logo) );
	      }
		} catch (Exception e) {
		}
		return bitmap;
	}
}
