package com.mobile.group.book;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.Log;

import java.io.File;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 展示名片的服务
 */
public class ShowCardService extends IntentService implements View.OnTouchListener {

	/**
	 * Obtained in initCardView; mView may later be replaced by the public-number layout in
	 * setContent, so every later add, update and remove works on whichever view was assigned last.
	 */
	private WindowManager mWindowManager;
	private View mView;
	/**
	 * Created in onCreate, so its posted runnables run on the main thread while onHandleIntent
	 * blocks the service's worker thread.
	 */
	private Handler mHandler;

	/**
	 * Shared by initCardView (position, size), setContent (resized for public numbers) and onTouch
	 * (moved while dragging).
	 */
	private WindowManager.LayoutParams wmParams;
	// 悬浮窗口开始拖动的x和y坐标
	private int dragStartX, dragStartY;
	// 手指开始拖动的x和y坐标
	private float touchStartX, touchStartY;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP, so ACTION_MOVE repositions the window only
	 * during a drag that started on the card.
	 */
	private boolean isMoving;

	public ShowCardService() {
		// The name given to the worker thread that runs onHandleIntent.
		super("ShowCardService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String number = intent.getStringExtra("number");
		final boolean isIncoming = intent.getBooleanExtra("incoming", false);

		// Inflates the card and fills wmParams before the content runnable reads them, so it must
		// stay ahead of the first post.
		initCardView();

		try {
			Thread.sleep(500);// 适当的延迟
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 在主线程中显示通知窗
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (setContent(number, isIncoming)) {
					mWindowManager.addView(mView, wmParams);
				} else {
					PhoneStateReceiver.isCardShowing = false;
				}
			}
		});

		// 监听是否挂断电话，最多等待30秒
		long time = System.currentTimeMillis();
		// Polls the hang-up flag once per second and gives up after about 30 seconds; the elapsed
		// check follows the sleep, so the wait can run one second over.
		while (!PhoneStateReceiver.isHandOff) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (System.currentTimeMillis() - time > 30 * 1000) {
				break;
			}
		}

		// 在主线程中取消掉通知窗
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The view has no parent when setContent returned false or the hide or close
				// button already removed it, so this check prevents removing a view twice.
				if (mView.getParent() != null) {// 如果View已经被添加过了，先删掉
					mWindowManager.removeView(mView);

					PhoneStateReceiver.isCardShowing = false;
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	private void initCardView() {
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);// 取得系统窗体服务类
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 系统Service中获取布局解析器

		wmParams = new WindowManager.LayoutParams();// 窗体的布局样式

		// Style 0 maps to layout_namecard2 and style 1 to layout_namecard1, so the style number
		// and the layout suffix do not match.
		int style = Preferences.getNameCardStyle(this);// 获取名片样式
		switch (style) {
		case 0:
			mView = inflater.inflate(R.layout.layout_namecard2, null);// 获取布局文件的视图
			break;
		case 1:
			mView = inflater.inflate(R.layout.layout_namecard1, null);// 获取布局文件的视图
			break;
		case 2:
			mView = inflater.inflate(R.layout.layout_namecard3, null);// 获取布局文件的视图
			break;
		case 3:
			mView = inflater.inflate(R.layout.layout_namecard4, null);// 获取布局文件的视图
			break;
		default:
			break;
		}
		mView.setOnTouchListener(this);

		wmParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;// 调整悬浮窗口至顶部居中
		wmParams.type = 2010;// 以系统窗口类型来显示
		wmParams.format = PixelFormat.RGBA_8888;// 设置图片格式，效果为背景透明
		// 设置浮动窗口不会遮挡其他窗口响应触摸事件
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		// 设置悬浮窗口位置
		wmParams.x = Preferences.getPosX(getApplicationContext());// 取得保存的坐标位置
		// These are the coordinates stored by onTouch on ACTION_UP, so the card reopens where it
		// was last dropped.
		wmParams.y = Preferences.getPosY(getApplicationContext());
		Log.d("CALL", "Load: (" + wmParams.x + "," + wmParams.y + ")");

		// 设置悬浮窗口长宽数据
		wmParams.height = this.getResources().getDimensionPixelSize(R.dimen.namecard_common_height);
		wmParams.width = this.getResources().getDimensionPixelSize(R.dimen.namecard_common_width);

		mView.findViewById(R.id.hideIcon).setVisibility(View.VISIBLE);
		// Removes the card and clears the showing flag; the removal at the end of onHandleIntent
		// then finds no parent and does nothing.
		mView.findViewById(R.id.hideIcon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PhoneStateReceiver.isCardShowing = false;
						mWindowManager.removeView(mView);
					}
				});
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 移动窗口
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The window offset is the offset at touch-down plus the finger's raw movement: with
		// dragStartX 0 and the finger moving from rawX 500 to 620, x becomes 120. Returning false
		// lets click listeners still fire.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = event.getRawX();
			touchStartY = event.getRawY();
			dragStartX = wmParams.x;
			dragStartY = wmParams.y;
			isMoving = true;
			break;
		case MotionEvent.ACTION_UP:
			isMoving = false;
			// The final clamped position is saved so the next initCardView loads it.
			dragStartX = wmParams.x;
			dragStartY = wmParams.y;
			Preferences.saveWindowPos(getApplicationContext(), dragStartX, dragStartY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (isMoving) {
				wmParams.x = (int) (dragStartX + event.getRawX() - touchStartX);
				wmParams.y = (int) (dragStartY + event.getRawY() - touchStartY);

				// x is measured from the horizontal centre because of CENTER_HORIZONTAL gravity,
				// so only half the free width is allowed on each side; y is measured from the top
				// edge.
				int maxX = (Preferences.getScreenWidth(this) - mView.getWidth()) / 2;
				int maxY = Preferences.getScreenHeight(this) - mView.getHeight();

				// x is kept within -maxX to maxX and y within 0 to maxY. For a 1080-pixel screen
				// and a 600-pixel view, maxX is 240.
				if (wmParams.x < -maxX) {
					wmParams.x = -maxX;
				}
				if (wmParams.y < 0) {
					wmParams.y = 0;
				}
				if (wmParams.x > maxX) {
					wmParams.x = maxX;
				}
				if (wmParams.y > maxY) {
					wmParams.y = maxY;
				}

				// Dragging can happen before the view is attached or after it was removed, and
				// updating a detached view would throw.
				if (mView.getParent() != null) {// 检查一下View是否已经被添加
					mWindowManager.updateViewLayout(mView, wmParams);
				}
			}
			break;
		}
		return false; // 此处必须返回false，否则OnClickListener获取不到监听
	}

	/**
	 * @param number
	 *            用来查询的条件
	 * @param incoming
	 *            是否是呼入的电话
	 * @return 是否找到了要显示的名片信息
	 */
	private boolean setContent(String number, boolean incoming) {
		// Lookups run in order: public numbers first, then mobile (11 or more characters), short
		// (under 7) and finally landline, each later step running only while isShowed is still
		// false.
		if (!Preferences.hasTokenValid(this)) {
			Log.i("CALL", "Not valid user, quit.");
			return false;
		}

		String name = "";
		String title = "";
		String id = "";
		String ecId = "";
		List<String> deptList = null;
		boolean isShowed = false;

		// Loads the SQLCipher native libraries before any DAO opens its encrypted database.
		SQLiteDatabase.loadLibs(this);
		try {
			Cursor cursor = null;

			// 查询匹配公共号码
			cursor = PublicContactsDao.getIntance(this).queryPublicDetailByNumber(number);
			// A public-number match swaps in a different layout and size; the new view needs its
			// own touch listener, and id holds the number so the final check passes.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex("NAME"));
				id = cursor.getString(cursor.getColumnIndex("NUMBER"));
				// 加载布局文件的视图
				LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = factory.inflate(R.layout.layout_namecard_public, null);
				mView.setOnTouchListener(this);

				wmParams.height = this.getResources().getDimensionPixelSize(R.dimen.public_namecard_common_height);
				wmParams.width = this.getResources().getDimensionPixelSize(R.dimen.public_namecard_common_width);

				TextView publicName = (TextView) mView.findViewById(R.id.name);
				TextView publicNumber = (TextView) mView.findViewById(R.id.number);
				ImageView close = (ImageView) mView.findViewById(R.id.close);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhoneStateReceiver.isCardShowing = false;
						mWindowManager.removeView(mView);
					}
				});

				publicName.setText(name);
				publicNumber.setText(id);

				isShowed = true;
				if (cursor != null) {
					cursor.close();
				}
			} else {
				if (cursor != null) {
					cursor.close();
				}

				// Taken from the card inflated by initCardView, which the non-public branch keeps.
				ImageView imageView = (ImageView) mView.findViewById(R.id.imagePotrait);
				// A number starting with "+" is cut to its last 11 characters, e.g.
				// "+8613912345678" becomes "13912345678"; a leading "1" then selects the mobile
				// match, anything else the phone match.
				if (!isShowed && number.length() >= 11) {

					if (number.startsWith("+")) {// 去掉国家代码
						number = number.substring(number.length() - 11);
					}

					// 查询手机号电话
					if (number.startsWith("1")) {
						cursor = ContactsDao.getIntance(this).matchMobileNumCardInfo(Preferences.getPhone(this), number);
					} else {
						cursor = ContactsDao.getIntance(this).matchPhoneNumCardInfo(Preferences.getPhone(this), number);
					}
					if (cursor.moveToFirst()) {
						isShowed = true;
						name = cursor.getString(cursor.getColumnIndex("NAME"));
						title = cursor.getString(cursor.getColumnIndex("DUTY"));
						id = cursor.getString(cursor.getColumnIndex("ID"));
						ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
						cursor.getString(cursor.getColumnIndex("LOGO"));
					}
					if (cursor != null) {
						cursor.close();
					}

					// Department names are looked up only when the match produced a contact id.
					if (!StringUtils.isEmpty(id)) {
						deptList = CommonMethod.getFullDeptNameById(this, id);
					}
				}

				// Numbers of 7 to 10 characters skip both the mobile and short-number lookups and
				// go straight to the landline query.
				if (!isShowed && number.length() < 7) {
					// 查询短号电话
					cursor = ContactsDao.getIntance(this).matchShortNoCardInfo(number, Preferences.getPhone(this));
					if (cursor.moveToFirst()) {
						isShowed = true;
						name = cursor.getString(cursor.getColumnIndex("NAME"));
						title = cursor.getString(cursor.getColumnIndex("DUTY"));
						id = cursor.getString(cursor.getColumnIndex("ID"));
						ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
						cursor.getString(cursor.getColumnIndex("LOGO"));
					}
					if (cursor != null) {
						cursor.close();
					}

					if (!StringUtils.isEmpty(id)) {
						deptList = CommonMethod.getFullDeptNameById(this, id);
					}

					// 号码为5开头的，号码又为5个字符
					if (number.startsWith("5") && number.length() == 5) {
						isShowed = true;
					}
				}

				// Also reached by 11-character numbers the mobile lookup missed, using the number
				// already trimmed of its country code.
				if (!isShowed) {
					// 查询固定电话
					cursor = ContactsDao.getIntance(this).matchPhoneNumCardInfo(Preferences.getPhone(this), number);
					if (cursor.moveToFirst()) {
						isShowed = true;
						name = cursor.getString(cursor.getColumnIndex("NAME"));
						title = cursor.getString(cursor.getColumnIndex("DUTY"));
						id = cursor.getString(cursor.getColumnIndex("ID"));
						ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
						cursor.getString(cursor.getColumnIndex("LOGO"));
					}
					if (cursor != null) {
						cursor.close();
					}

					if (!StringUtils.isEmpty(id)) {
						deptList = CommonMethod.getFullDeptNameById(this, id);
					}
				}

				if (id != null && id.length() > 0) {
					CommonMethod.setAvatarAuto(getApplicationContext(), imageView, null, name, id, true);
				}

				ImageView logo = (ImageView) mView.findViewById(R.id.logo);
				if (!StringUtils.isEmpty(ecId)) {
					// The logo file is the enterprise id followed by "1" in the photo folder, e.g.
					// ecId "42" gives PHOTOPATH/421; a missing file falls back to bg_logo.
					String logoPath = GroupBook.PHOTOPATH + "/" + ecId + "1";
					if (new File(logoPath).exists()) {
						logo.setImageBitmap(BitmapFactory.decodeFile(logoPath));
					} else {
						logo.setImageResource(R.drawable.bg_logo);
					}
				} else {
					logo.setImageResource(R.drawable.bg_logo);
				}

				TextView textName = (TextView) mView.findViewById(R.id.textName);
				textName.setText(name);

				TextView textTitle = (TextView) mView.findViewById(R.id.textTitle);
				textTitle.setText(title);

				TextView textDep = (TextView) mView.findViewById(R.id.textDepartment);
				TextView textEcNme = (TextView) mView.findViewById(R.id.textEcName);
				// The first entry fills the enterprise-name field and the second the department
				// field; shorter lists leave those fields unchanged.
				if (deptList != null && deptList.size() > 0) {
					textEcNme.setText(deptList.get(0));
				}
				if (deptList != null && deptList.size() > 1) {
					textDep.setText(deptList.get(1));
				}

				ImageView imgCallStatus = (ImageView) mView.findViewById(R.id.imgCallStatus);
				imgCallStatus.setImageResource(incoming ? R.drawable.ic_incoming_call : R.drawable.ic_outgoing_call);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both parts are required: a five-digit "5" number with no contact match has isShowed true
		// but an empty id, so no card is shown.
		return isShowed && !StringUtils.isEmpty(id);
	}

}
