/*
 * Loads contact avatar bitmaps on one worker thread and returns them through a Handler to a
 * caller-supplied Callback. Each bitmap is cached by mobile number behind a soft reference.
 * processImage reads the photo blob for a given contact id from the contacts provider.
 * processDialerImage either looks up the contact id from the number (type 1) or reads a stored
 * enterprise logo file (any other type). Contact photos get rounded corners, and a null bitmap is
 * sent when no photo is found or the query throws.
 */
package com.mobile.group.book.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.search.utils.StringUtils;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步线程下载头像信息
 * 
 */
public class AsyncImageDownQuery {

	private static AsyncImageDownQuery instance = null;

	public static final String TAG = "AsyncImageDownQuery";

	/**
	 * Soft references let the collector reclaim bitmaps under memory pressure. An entry can
	 * therefore stay in the map with a cleared referent, which is why every lookup also checks
	 * get() for null.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache;

	/**
	 * 线程池
	 */
	private ExecutorService mExecutorService;

	private AsyncImageDownQuery() {
		imageCache = Collections
				.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		// With a single thread, loads run one at a time in the order they were submitted.
		mExecutorService = Executors.newFixedThreadPool(1);
	}

	public static AsyncImageDownQuery getInstance() {

		if (instance == null) {
			instance = new AsyncImageDownQuery();
		}

		return instance;

	}

	/**
	 * 通过获取手机头像数据来查询，没有就用默认的头像图片
	 * */
	public void processImage(final Context context, final String mobile,
			final String contactId, final ImageView imageView,
			final Callback callback) {

		// A Handler created with no arguments binds to the calling thread's Looper. The process
		// methods must therefore be called from a thread that has one, and setImage runs on that
		// thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				callback.setImage(imageView, (Bitmap) msg.obj);
			}
		};
		// An empty mobile skips the cache, and its result is never stored (see the isEmpty check
		// in the loader).
		if (!StringUtils.isEmpty(mobile) && imageCache.containsKey(mobile)) {
			// A cleared soft reference causes a reload, and the reload overwrites the stale entry.
			if (imageCache.get(mobile).get() == null) {
				loaderImageThread(context, mobile, contactId, handler);
			} else {
				final Message message = handler.obtainMessage();
				message.obj = imageCache.get(mobile).get();
				handler.sendMessage(message);
			}
		} else {
			loaderImageThread(context, mobile, contactId, handler);
		}

	}

	private void loaderImageThread(final Context context, final String mobile,
			final String contactId, final Handler handler) {
		final Runnable r = new Runnable() {
			public void run() {
				Cursor photoCursor = null;
				try {
					// 查询照片
					final String photoMimetype = "vnd.android.cursor.item/photo";
					// For photo rows the contacts provider keeps the image bytes in the data15
					// column.
					final String photoData = "data15";
					photoCursor = context.getContentResolver().query(
							ContactsContract.Data.CONTENT_URI,
							null,
							"mimetype = ? and contact_id = ?",
							new String[] { photoMimetype,
									String.valueOf(contactId) },
							null);
					if (photoCursor != null && photoCursor.getCount() > 0) {
						// Only the first matching photo row is used.
						if (photoCursor.moveToNext()) {
							byte[] photoByte = photoCursor
									.getBlob(photoCursor
											.getColumnIndex(photoData));
							if (photoByte != null && photoByte.length > 0) {
								Bitmap bitmap = BitmapFactory
										.decodeByteArray(photoByte, 0,
												photoByte.length);
								// Corner radius is 5dp converted to pixels for this device.
								int pixels = CommonMethod.dp2px(context, 5);
								bitmap = CommonMethod.toRoundCorner(bitmap,
										pixels);
								if (!StringUtils.isEmpty(mobile)) {
									final SoftReference<Bitmap> value = new SoftReference<Bitmap>(
											bitmap);
									imageCache.put(mobile, value);
								}
								final Message message = handler.obtainMessage();
								message.obj = bitmap;
								handler.sendMessage(message);
							} else {
								// An empty blob is reported as a null bitmap, the same as having
								// no photo.
								final Message message = handler.obtainMessage();
								message.obj = null;
								handler.sendMessage(message);
							}
						}
					} else {
						final Message message = handler.obtainMessage();
						message.obj = null;
						handler.sendMessage(message);
					}
				} catch (final Exception e) {
					// Any failure, including decoding or cursor errors, still delivers a null
					// bitmap so the callback can fall back to a default image.
					Log.i(TAG, "------出现错误啦-------" + e.getMessage());
					final Message message = handler.obtainMessage();
					message.obj = null;
					handler.sendMessage(message);
				} finally {
					if (photoCursor != null) {
						// Closed in finally so the cursor is released on both the success and the
						// exception paths.
						photoCursor.close();
					}
				}
			}
		};
		mExecutorService.execute(r);

	}

	/**
	 * 移除特定的缓存图片
	 */
	public void removePic(final String contactId) {
		// Cache keys are the mobile strings passed to the load methods, so the argument must be in
		// that form to match an entry.
		imageCache.remove(contactId);
	}

	/**
	 * 通过获取手机头像数据来查询，没有就用默认的头像图片
	 * @param type
	 *            1 个人&工作 0 企业
	 * */
	public void processDialerImage(final int type, final Context context,
			final String mobile, final ImageView imageView,
			final Callback callback) {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				callback.setImage(imageView, (Bitmap) msg.obj);
			}
		};
		// Unlike processImage there is no empty check here, so any mobile string, even an empty
		// one, is looked up and cached.
		if (imageCache.containsKey(mobile)) {
			if (imageCache.get(mobile).get() == null) {
				loaderDialerImageThread(type, context, mobile, handler);
			} else {
				final Message message = handler.obtainMessage();
				message.obj = imageCache.get(mobile).get();
				handler.sendMessage(message);
			}
		} else {
			loaderDialerImageThread(type, context, mobile, handler);
		}

	}

	/**
	 * 通过获取手机头像数据来查询，没有就用默认的头像图片
	 * @param type
	 *            1 个人&工作 0 企业
	 * */
	public void processDialerImage(final int type, final Context context,
			final String mobile, final ImageView imageView,
			final TextView nameText, final String name, final Callback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				// This overload forwards the name and TextView so the callback can show the name
				// alongside or instead of the image.
				callback.setImage(imageView, (Bitmap) msg.obj, nameText, name);
			}
		};

		if (imageCache.containsKey(mobile)) {

			if (imageCache.get(mobile).get() == null) {
				loaderDialerImageThread(type, context, mobile, handler);
			} else {
				final Message message = handler.obtainMessage();
				message.obj = imageCache.get(mobile).get();
				handler.sendMessage(message);
			}
		} else {
			loaderDialerImageThread(type, context, mobile, handler);
		}
	}

	private void loaderDialerImageThread(final int type, final Context context,
			final String mobile, final Handler handler) {

		final Runnable r = new Runnable() {
			public void run() {
				Cursor photoCursor = null;
				// Type 1 resolves the contact from the phone number. Every other type takes the
				// enterprise logo branch.
				if (type == 1) {// 联系人逻辑
					try {
						// 查询照片
						final String photoMimetype = "vnd.android.cursor.item/photo";
						final String photoData = "data15";
						final String contactId = ContactsDao
								.getContactIDFromNumber(mobile, context) + "";
						// The contact id is placed directly into the selection text instead of
						// being passed as a selection argument.
						photoCursor = context.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								null,
								"mimetype = '" + photoMimetype + "'"
										+ " and contact_id = " + contactId,
								null, null);
						if (photoCursor != null && photoCursor.getCount() > 0) {
							if (photoCursor.moveToNext()) {
								final byte[] photoByte = photoCursor
										.getBlob(photoCursor
												.getColumnIndex(photoData));
								if (photoByte != null && photoByte.length > 0) {
									Bitmap bitmap = BitmapFactory
											.decodeByteArray(photoByte, 0,
													photoByte.length);
									int pixels = CommonMethod.dp2px(context, 5);
									bitmap = CommonMethod.toRoundCorner(bitmap,
											pixels);
									final SoftReference<Bitmap> value = new SoftReference<Bitmap>(
											bitmap);
									// Stored under the mobile even when it is empty, unlike in
									// loaderImageThread.
									imageCache.put(mobile, value);
									final Message message = handler
											.obtainMessage();
									message.obj = bitmap;
									handler.sendMessage(message);
								} else {
									final Message message = handler
											.obtainMessage();
									message.obj = null;
									handler.sendMessage(message);
								}
							}
						} else {
							final Message message = handler.obtainMessage();
							message.obj = null;
							handler.sendMessage(message);
						}
					} catch (final Exception e) {
						Log.i(TAG, "------出现错误啦-------" + e.getMessage());
						final Message message = handler.obtainMessage();
						message.obj = null;
						handler.sendMessage(message);
					} finally {
						if (photoCursor != null) {
							photoCursor.close();
						}
					}
				} else { // 企业联系人逻辑
					// The first two returned values locate the avatar file. This branch has no try
					// block, so if the lookup throws, the runnable ends and no message reaches the
					// callback.
					final String datas[] = PersonDao.getIntance(context)
							.queryEcIdAndEcLogo(mobile, context);
					final Bitmap b = FileUtils.getAvatarFile(FileUtils
							.getAvatarFilePath(datas[0], datas[1]));
					// Enterprise logos are cached as read, without rounded corners.
					if (b != null) {
						final SoftReference<Bitmap> value = new SoftReference<Bitmap>(
								b);
						imageCache.put(mobile, value);
						final Message message = handler.obtainMessage();
						message.obj = b;
						handler.sendMessage(message);
					} else {
						final Message message = handler.obtainMessage();
						message.obj = null;
						handler.sendMessage(message);
					}
				}
			}
		};
		mExecutorService.execute(r);

	}

	/**
	 * Implementations must provide both overloads. processImage and the shorter processDialerImage
	 * call the two-argument form, and the longer processDialerImage calls the four-argument form.
	 * A null bitmap means no photo was found.
	 */
	public interface Callback {
		public void setImage(ImageView imageView, Bitmap bitmap);

		public void setImage(ImageView imageView, Bitmap bitmap,
				TextView nameText, String name);
	}

}
