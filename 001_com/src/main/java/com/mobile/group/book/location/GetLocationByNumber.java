/*
 * Looks up a phone number's region through NativeFunction, which reads a segment data file copied
 * once from the raw resource into the app's files directory. Results are cached per number in a
 * static map, and that includes the empty result of a failed lookup. The map's lock also covers
 * the copy, so concurrent first callers do not copy the file at the same time.
 */
package com.mobile.group.book.location;

import android.content.Context;

import com.mobile.group.book.R;
import com.mobile.group.book.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 号码归属地查询
 * 号段数据文件随应用放在 raw 里, 首次查询时复制到应用目录, 再把路径交给 NativeFunction
 */
public class GetLocationByNumber {

	private static final String TAG = "GetLocationByNumber";

	/**
	 * 号段数据文件名(raw 资源名与复制后的文件名相同)
	 */
	private static final String DATA_FILE = "phone_number_segment";

	/**
	 * 复制后的号段数据文件路径, 每个进程复制一次
	 */
	private static String dataPath;

	/**
	 * 查询过的号码与归属地; 列表的每次 getView 都会查询, 所以缓存起来
	 */
	private static final Map<String, String> locations = new HashMap<String, String>();

	/**
	 * @功能描述 查询号码的归属地
	 * @param number 号码
	 * @param context
	 * @return 归属地, 查不到时为 "" (不为 null)
	 */
	public static String getLocation(String number, Context context) {
		synchronized (locations) {
			String location = locations.get(number);
			if (location != null) {
				return location;
			}
			// The empty result of a failure is cached as well, so the same number is not retried
			// while the process lives.
			location = "";
			try {
				byte[] bytes = NativeFunction.getLocationFromJni(number, getDataPath(context));
				if (bytes != null) {
					location = new String(bytes, "UTF-8");
				}
			} catch (IOException e) {
				Log.e(TAG, "号段数据文件复制失败: " + e.getMessage());
			} catch (LinkageError e) {
				// 本地库没有加载成功(UnsatisfiedLinkError 或类初始化失败), 列表照常显示, 只是没有归属地
				Log.e(TAG, "号段库不可用: " + e);
			}
			locations.put(number, location);
			return location;
		}
	}

	/**
	 * @功能描述 把 raw 中的号段数据文件复制到应用目录, 返回其路径
	 */
	private static String getDataPath(Context context) throws IOException {
		if (dataPath == null) {
			File file = new File(context.getFilesDir(), DATA_FILE);
			InputStream is = context.getResources().openRawResource(R.raw.phone_number_segment);
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
			} finally {
				os.close();
				is.close();
			}
			// dataPath is set only after a complete copy, so a failed copy is tried again on the
			// next lookup; each new process rewrites the file.
			dataPath = file.getAbsolutePath();
		}
		return dataPath;
	}
}
