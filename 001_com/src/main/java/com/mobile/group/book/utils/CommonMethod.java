/*
 * Static helpers used across the app: launching call, SMS, mail and share intents, building
 * plain-text business cards from the company database, public numbers or phone contacts, drawing
 * and caching letter avatars, reshaping bitmaps and checking number formats. Every activity launch
 * goes through startActivity, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity. The setAvatarAuto family forwards to AvatarLoader, while the default text avatar and
 * the contact photo are built here.
 */
package com.mobile.group.book.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.search.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 公共方法: 拨号、短信、邮件、分享, 头像, 图片处理, 号码判断
 */
public class CommonMethod {

	/**
	 * 头像加载完成后在主线程回调, 回调方自己显示头像
	 */
	public interface AvatarUpdateHandler {
		void updateAvatarOnUiThread(Bitmap bitmap, ImageView image, boolean isLocalAvatar);
	}

	/** 默认文字头像的背景色 */
	private static final int[] AVATAR_COLORS = { 0xFF5AAFE6, 0xFF6BC46D, 0xFFF0A04B, 0xFFE5736B, 0xFF9C7FD6,
			0xFF4DB6AC };

	/** 默认文字头像的缓存, 键为 名字|边长|大字 */
	private static final LruCache<String, Bitmap> DEFAULT_AVATAR_CACHE = new LruCache<String, Bitmap>(100);

	/************************ 拨号、短信、邮件、分享 ************************/

	public static void call(Context context, String number) {
		// ACTION_CALL dials at once without the dialer screen and needs the CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		startActivity(context, intent);
	}

	public static void sendMsg(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		startActivity(context, intent);
	}

	public static void sendEmail(Context context, String address) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		startActivity(context, intent);
	}

	/**
	 * 分享文字
	 * 
	 * @param type 1 名片, 2 应用或链接
	 */
	public static void shareToOther(Context context, String text, int type) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Any type other than 1 gets the general share titles.
		intent.putExtra(Intent.EXTRA_SUBJECT, type == 1 ? "名片" : "分享");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(context, Intent.createChooser(intent, type == 1 ? "分享名片" : "分享"));
	}

	/**
	 * 分享企业通讯录人员的名片
	 */
	public static void companyDataShareToOther(Context context, String personId) {
		PersonDao dao = PersonDao.getIntance(context);
		String dep = dao.getDeptNameComplete(personId);
		String company = "";
		String depart = "";
		if (!StringUtils.isEmpty(dep)) {
			// The department path is slash-joined: the first part is taken as company, the last as
			// department, e.g. "A/B/C" gives "A" and "C"; a path with no slash gives the same text
			// for both.
			String[] tempDep = dep.split("/");
			company = tempDep[0];
			depart = tempDep[tempDep.length - 1];
		}
		StringBuilder text = new StringBuilder();
		Cursor cursor = dao.QueryPersonInfoById(personId);
		// When no person row is found, an empty card is still shared.
		if (cursor.moveToFirst()) {
			appendLine(text, "名字", cursor.getString(cursor.getColumnIndex("name")));
			appendLine(text, "单位", company);
			appendLine(text, "部门", depart);
			appendLine(text, "职位", cursor.getString(cursor.getColumnIndex("title")));
			appendLine(text, "手机", cursor.getString(cursor.getColumnIndex("mobile")));
			appendLine(text, "短号", cursor.getString(cursor.getColumnIndex("short")));
			appendLine(text, "固定电话", cursor.getString(cursor.getColumnIndex("office")));
			appendLine(text, "联系方式1", cursor.getString(cursor.getColumnIndex("phone1")));
			appendLine(text, "联系方式2", cursor.getString(cursor.getColumnIndex("phone2")));
			appendLine(text, "联系方式3", cursor.getString(cursor.getColumnIndex("phone3")));
			appendLine(text, "邮箱", cursor.getString(cursor.getColumnIndex("mail")));
		}
		cursor.close();
		shareToOther(context, text.toString(), 1);
	}

	/**
	 * 分享手机联系人的名片
	 */
	public static void localDataShareToOther(Context context, ContentResolver resolver, String contactId) {
		StringBuilder text = new StringBuilder();
		// For organization rows DATA1 is the company and DATA4 the title; for name, phone and
		// email rows DATA1 holds the value read here.
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.MIMETYPE,
				ContactsContract.Data.DATA1, ContactsContract.Data.DATA4 }, ContactsContract.Data.CONTACT_ID + " = ?",
				new String[] { contactId }, null);
		if (cursor != null) {
			String name = null;
			String company = null;
			String duty = null;
			List<String> phones = new ArrayList<String>();
			List<String> mails = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String mimeType = cursor.getString(0);
				String data = cursor.getString(1);
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// Later rows replace earlier ones for name and company, while phones and mails
					// accumulate.
					name = data;
				} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					phones.add(data);
				} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
					mails.add(data);
				} else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
					company = data;
					duty = cursor.getString(2);
				}
			}
			cursor.close();
			appendLine(text, "名字", name);
			appendLine(text, "单位", company);
			appendLine(text, "职位", duty);
			for (String phone : phones) {
				appendLine(text, "手机", phone);
			}
			for (String mail : mails) {
				appendLine(text, "邮箱", mail);
			}
		}
		// A null cursor still leads to sharing an empty card.
		shareToOther(context, text.toString(), 1);
	}

	/**
	 * 分享公共号码 (公共号码的常用联系人以号码为id, 所以按号码查)
	 */
	public static void publicDataShareToOther(Context context, String number) {
		StringBuilder text = new StringBuilder();
		Cursor cursor = PublicContactsDao.getIntance(context).queryPublicDetailByNumber(number);
		if (cursor.moveToFirst()) {
			appendLine(text, "名字", cursor.getString(cursor.getColumnIndex("NAME")));
			appendLine(text, "手机", cursor.getString(cursor.getColumnIndex("NUMBER")));
		}
		cursor.close();
		shareToOther(context, text.toString(), 1);
	}

	/**
	 * 名片的一行 "标题:内容", 内容为空时不加; 行与行之间换行
	 */
	private static void appendLine(StringBuilder text, String title, String value) {
		if (!StringUtils.isEmpty(value)) {
			// The separator goes before every line but the first, so two values give "title1:v1",
			// a line separator and "title2:v2", with nothing trailing.
			text.append(text.length() > 0 ? System.getProperty("line.separator") : "").append(title).append(":")
					.append(value);
		}
	}

	private static void startActivity(Context context, Intent intent) {
		// Starting an activity from a non-Activity context, such as the application context,
		// requires NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network and a mobile connection both give false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 非 WiFi 网络时提示会消耗流量, 确定后再打开 intent
	 */
	public static void showWiFiTipDialog(final Context context, final Intent intent) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage("当前不是WiFi网络，网络通话将消耗手机流量，是否继续？")
				.setPositiveButton("继续", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The intent starts only when the positive button is pressed; cancel just
						// closes the dialog.
						startActivity(context, intent);
					}
				}).setNegativeButton("取消", null).show();
	}

	public static void hideSystemKeyBoard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/************************ 号码与字符串 ************************/

	/**
	 * 11 位手机号
	 */
	public static boolean isMobile(String number) {
		// E.g. "13800138000" passes; a +86 prefix or separators make it fail, which formatMoblie
		// removes.
		return number != null && number.matches("^1\\d{10}$");
	}

	/**
	 * 固定电话: 7-8 位号码, 可带 3-4 位区号 (区号后可有 "-")
	 */
	public static boolean isTelephone(String number) {
		// E.g. "010-12345678" and "12345678" pass, and so does "01012345678", read as area code
		// 010 plus 8 digits.
		return number != null && number.matches("^(0\\d{2,3}-?)?\\d{7,8}$");
	}

	/**
	 * 非空且全为数字
	 */
	public static boolean isAllNumbers(String str) {
		return str != null && str.matches("^\\d+$");
	}

	/**
	 * 去掉号码中的空格、"-" 和国家码 +86
	 */
	public static String formatMoblie(String number) {
		// E.g. "+86 138-0013-8000" gives "13800138000"; only a leading +86 is removed.
		String num = number.replaceAll("[\\s-]", "");
		if (num.startsWith("+86")) {
			num = num.substring(3);
		}
		return num;
	}

	/**
	 * 逗号分隔的号码排序后再用逗号连接, 同一组成员总得到同一个串
	 */
	public static String sortString(String str) {
		// Blank items are dropped and the rest trimmed, then sorted as strings (so "10" sorts
		// before "9"), e.g. " 3,1, ,2" gives "1,2,3"; an empty input gives "".
		List<String> items = new ArrayList<String>();
		for (String item : str.split(",")) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		String[] array = items.toArray(new String[items.size()]);
		Arrays.sort(array);
		StringBuilder builder = new StringBuilder();
		for (String item : array) {
			builder.append(builder.length() > 0 ? "," : "").append(item);
		}
		return builder.toString();
	}

	/**
	 * @return 今天 yyyy-MM-dd
	 */
	public static String getCurrentDate() {
		return DateTool.getTimeForYYYYMMDD();
	}

	/**
	 * @return 昨天 yyyy-MM-dd
	 */
	public static String getYesterdayDate() {
		try {
			// Returns "" if the date helper throws.
			return DateTool.convertAddDay(getCurrentDate(), -1);
		} catch (Exception e) {
			return "";
		}
	}

	/************************ 头像 ************************/

	/**
	 * 加载头像 (缓存 → 本地文件 → 下载 → 手机联系人头像, 其间先显示文字头像); 有 handler 时交给 handler 显示
	 */
	public static void setAvatarAuto(Context context, ImageView imageView, TextView nameView, String name,
			String personOrContactId, boolean downAvatarAuto, AvatarUpdateHandler... handler) {
		AvatarLoader.getInstance().loadAvatar(context, imageView, nameView, name, personOrContactId, downAvatarAuto,
				handler);
	}

	/**
	 * 同上, isTextSizePlus 时文字头像用大字 (群头像的小格)
	 */
	public static void setAvatarAuto(Context context, ImageView imageView, TextView nameView, String name,
			String personOrContactId, boolean downAvatarAuto, boolean isTextSizePlus) {
		AvatarLoader.getInstance().loadAvatar(context, imageView, nameView, name, personOrContactId, downAvatarAuto,
				isTextSizePlus);
	}

	/**
	 * 同 setAvatarAuto, useCache 为 false 时不用内存缓存而重新加载
	 */
	public static void loadAvatarCache(Context context, ImageView imageView, TextView nameView, String name,
			String personId, boolean downAvatarAuto, boolean useCache) {
		AvatarLoader.getInstance().loadAvatarCache(context, imageView, nameView, name, personId, downAvatarAuto,
				useCache);
	}

	/**
	 * 按手机号加载头像: 名字与头像由号码在聊天成员和企业通讯录里查出, 查不到时用 nameView 显示的名字
	 */
	public static void getAvatorByPhone(Context context, String phone, String name, ImageView imageView,
			TextView nameView) {
		AvatarLoader.getInstance().loadAvatar(context, imageView, nameView, null, phone, true);
	}

	/**
	 * 默认头像: 彩色底上画名字 (中文名取后两个字, 号码取后四位), 按名字缓存; 名字为空返回 null
	 */
	public static Bitmap getAndCacheDefaultAvatar(Context context, String name, ImageView imageView) {
		return getAndCacheDefaultAvatar(context, name, imageView, false);
	}

	public static Bitmap getAndCacheDefaultAvatar(Context context, String name, ImageView imageView,
			boolean isTextSizePlus) {
		// Blank names get no default avatar, so callers must handle null.
		if (StringUtils.isBlank(name)) {
			return null;
		}
		name = name.trim();
		// Uses the view's larger side, falling back to 50dp when it has not been laid out yet.
		int size = imageView == null ? 0 : Math.max(imageView.getWidth(), imageView.getHeight());
		if (size <= 0) {
			size = dp2px(context, 50);
		}
		String key = name + "|" + size + "|" + isTextSizePlus;
		Bitmap bitmap = DEFAULT_AVATAR_CACHE.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		String text;
		// Digit names show their last four digits, e.g. "13800138000" gives "8000"; pure-ASCII
		// names show their first letter upper-cased, e.g. "tom" gives "T"; other names show their
		// last two characters.
		if (isAllNumbers(name)) {
			text = name.length() > 4 ? name.substring(name.length() - 4) : name;
		} else if (name.matches("^[\\x00-\\x7F]+$")) {
			text = name.substring(0, 1).toUpperCase();
		} else {
			text = name.length() > 2 ? name.substring(name.length() - 2) : name;
		}
		bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Masking off the sign bit keeps the index in range for any hash.
		canvas.drawColor(AVATAR_COLORS[(name.hashCode() & 0x7FFFFFFF) % AVATAR_COLORS.length]);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// Text is 30% of the side, or 40% with isTextSizePlus; texts longer than two characters
		// shrink by 2/length, e.g. four digits at 150px get 45 * 2 / 4 = 22.5px.
		float textSize = size * (isTextSizePlus ? 0.4f : 0.3f);
		if (text.length() > 2) {
			textSize = textSize * 2 / text.length();
		}
		paint.setTextSize(textSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so subtracting (ascent + descent) / 2 centers the glyphs vertically
		// on the middle.
		canvas.drawText(text, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
		// The same Bitmap object is returned to every later caller with this key.
		DEFAULT_AVATAR_CACHE.put(key, bitmap);
		return bitmap;
	}

	/**
	 * @return 手机联系人的头像, 没有为 null
	 */
	public static Bitmap getLocalContactAvatar(Context context, String contactId) {
		try {
			// A contactId that is not a number, or any failure reading the photo, gives null
			// instead of an exception.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
			if (in == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/************************ 图片 ************************/

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn as a mask, then SRC_IN keeps the source only where the
		// mask is opaque, leaving the corners transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 从中间裁成正方形
	 */
	public static Bitmap cropToSquare(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		// A square bitmap is returned as is; otherwise the longer side is trimmed equally, e.g.
		// 200x300 gives 200x200 from y = 50.
		if (width == height) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
	}

	/**
	 * 控件是否是正方形 (按布局宽高, 未给定时按实际宽高)
	 */
	public static boolean isSquareImageView(ImageView imageView) {
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		// Positive layout sizes win; MATCH_PARENT and WRAP_CONTENT are negative and fall through
		// to the measured size, and an unmeasured view (width 0) counts as not square.
		if (lp != null && lp.width > 0 && lp.height > 0) {
			return lp.width == lp.height;
		}
		return imageView.getWidth() > 0 && imageView.getWidth() == imageView.getHeight();
	}

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to nearest, e.g. 50dp at density 1.5 gives 75.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dp(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/************************ 数据 ************************/

	/**
	 * @return [企业名, 部门名], 查不到的部分不在列表里
	 */
	public static List<String> getFullDeptNameById(Context context, String personId) {
		List<String> list = new ArrayList<String>();
		String names = PersonDao.getIntance(context).getEcNameAndDeptName(personId);
		if (!StringUtils.isEmpty(names)) {
			// Split on "/", so a name that itself contains "/" adds extra entries.
			list.addAll(Arrays.asList(names.split("/")));
		}
		return list;
	}

	/**
	 * 手机通讯录里本应用的分组 id, 没有则新建
	 */
	public static String getGroupId(ContentResolver resolver) {
		LocalContactsUtil localContactsUtil = new LocalContactsUtil();
		// The group is looked up by Constants.GROUP_NAME first and inserted only when missing, so
		// repeated calls reuse one group.
		String groupId = localContactsUtil.getGroupIdByName(resolver, Constants.GROUP_NAME);
		if (StringUtils.isEmpty(groupId)) {
			groupId = localContactsUtil.getGroupIdByInsert(resolver, Constants.GROUP_NAME);
		}
		return groupId;
	}
}
