/*
 * Downloads an image from the logo URL on a new thread, and the call returns at once. The bytes
 * are saved under GroupBook.PHOTOPATH/ecId, named from the lower-cased URL's file name. The file
 * is then decoded, given 3 dp rounded corners and posted to the ImageView on the UI thread; any
 * failure is only logged.
 */
package com.mobile.group.book.ott.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class AvatorDownLoadThread {
	/**
	 * 在后台线程下载头像，保存后以圆角图片显示
	 */
	public void downloadLogoFile(final String logo ,final String ecId , final String phone,final ImageView avatarImageView,final Context context) {

		new Thread(){
			@Override
			public void run(){
					try{
						String savePath = GroupBook.PHOTOPATH + "/"+ecId+"/"  + Utils.getFileName(logo.toLowerCase(Locale.CHINA));
						
						Log.i("test", "地址是：" + savePath);

						URL sourceUrl = new URL(logo);
						URLConnection conn = sourceUrl.openConnection();
						// Five minutes: 1000 * 60 * 5 = 300000 ms, applying to connecting only.
						conn.setConnectTimeout(1000 * 60 * 5);
						conn.setRequestProperty("Connection", "Keep-Alive");
						
						InputStream inputStream = conn.getInputStream();		
						
						try {
						/** 创建文件夹来存放图片 */
						String fileTempPath = GroupBook.PHOTOPATH + "/"+ecId;
						File fileTempPathFile = new File(fileTempPath);
						if(!fileTempPathFile.exists()) {
							fileTempPathFile.mkdirs();
						}
						
						File savefile = new File(savePath);
						// Deleting first matters because the stream below opens in append mode;
						// without it, new bytes would follow the old file's.
						if (savefile.exists()) {
							savefile.delete();
						}
						savefile.createNewFile();
						
						FileOutputStream outputStream = new FileOutputStream(savePath, true);		
						
						try {
						int readNum;
						byte buffer[] = new byte[1024 * 4];
						while ((readNum = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, readNum);
						}
						outputStream.flush();
						} finally {
							outputStream.close();
						}
						} finally {
							inputStream.close();
						}
						
						/** 转换成圆角图片 */
						Bitmap b = FileUtils.getAvatarFile(savePath);
						// If decoding yields no bitmap, the view keeps whatever it showed before.
						if(b != null) {
							final int mLogoCornerPixels = CommonMethod.dp2px(context, 3);
							b = CommonMethod.toRoundCorner(b, mLogoCornerPixels);
							final Bitmap roundBitmap = b;
							// 视图只能在UI线程更新
							avatarImageView.post(new Runnable() {
								@Override
								public void run() {
									avatarImageView.setImageBitmap(roundBitmap);
								}
							});
						}
					} catch (Exception e) {
						// Network, file and decode errors all end here, and the view is left
						// unchanged.
						Log.e("MainTabActivity", e.toString());
					}
				}

			}.start();
	}
}
