/*
 * Shows a live camera preview and passes one preview frame at a time to a ZXing reader until a
 * code is decoded. The surface callbacks and onResume/onPause decide when openCamera and
 * closeCamera run, and hasSurface records whether the preview surface exists. A decoded group code
 * becomes a join request through the base class's sendRequest. Its reply passes through onResponse
 * and then handle, which stores the group and opens the chat. Any other code is drawn as a PNG
 * thumbnail and passed to ScanResultActivity.
 */
package com.mobile.group.book.ott.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫一扫: 用相机取景, 逐帧识别二维码/条码, 识别出来后把码的图像 ("bitmap", PNG 字节) 和内容 ("result")
 * 交给 ScanResultActivity 显示. 群二维码 (GroupTwoDActivity.CODE_PREFIX 开头) 则用其中的 access key
 * 加入该群并打开群聊.
 */
public class ScanOneScanActivity extends BaseHttpActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "ScanOneScanActivity";

	private SurfaceView mPreviewView;
	/**
	 * True from surfaceCreated until surfaceDestroyed. The camera can only be given a display once
	 * the surface exists, so onResume opens the camera directly only when this is set.
	 */
	private boolean hasSurface = false;
	private Camera mCamera;
	/**
	 * One reader is reused for every frame and reset after each attempt, so state from a failed
	 * frame does not carry into the next one.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_one_scan_activity);
		initActionBar("扫一扫", 0);
		setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = mPreviewView.getHolder();
		// When the activity comes back from a pause with the surface still alive, surfaceCreated
		// does not fire again, so the camera has to be opened here.
		if (hasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// If the surface was never created, the callback is dropped so that the next onResume does
		// not add it a second time. With a live surface the callback stays registered so it still
		// receives surfaceDestroyed.
		if (!hasSurface) {
			mPreviewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		// Both onResume and surfaceCreated can reach this method, so an already open camera is
		// left alone.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			if (mCamera == null) {
				return;
			}
			// 竖屏取景
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// The one-shot callback delivers a single frame. onPreviewFrame asks for another frame
			// only after a failed decode, so frames are handled one at a time instead of piling
			// up.
			mCamera.setOneShotPreviewCallback(this);
		} catch (IOException e) {
			Log.e(TAG, "相机预览失败: " + e);
			// Releasing a half-set-up camera returns mCamera to null, so a later onResume or
			// surfaceCreated can try again from the start.
			closeCamera();
		} catch (RuntimeException e) {
			// 相机被占用或没有相机
			Log.e(TAG, "打开相机失败: " + e);
			closeCamera();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The pending one-shot callback is cleared before stopping, so no frame reaches this
			// activity after the camera is released.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 相机的一帧 (默认 NV21 格式, 前 width*height 字节是亮度): 识别出码就转到结果页, 否则等下一帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The luminance source covers the whole preview frame, with left and top at 0 and the full
		// width and height, and it is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result = null;
		try {
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// 这一帧里没有可识别的码
		} finally {
			mReader.reset();
		}
		if (result == null) {
			// No code in this frame: ask for exactly one more frame.
			camera.setOneShotPreviewCallback(this);
			return;
		}
		// For a group code, only the text after CODE_PREFIX is sent as the access key. No new
		// one-shot callback is requested, so scanning stops while the join request runs.
		if (result.getText().startsWith(GroupTwoDActivity.CODE_PREFIX)) {
			paramaters = ParamUtils.groupJoin(Preferences.getPhone(this), Preferences.getUserToken(this),
					result.getText().substring(GroupTwoDActivity.CODE_PREFIX.length()));
			sendRequest(HttpInterface.GROUP_JOIN, true, "正在加入群组...");
			return;
		}
		// 结果页显示的码图像: 这一帧亮度的缩略图
		int width = source.getThumbnailWidth();
		int height = source.getThumbnailHeight();
		// The thumbnail is a scaled-down grey ARGB image of the frame's luminance. The stride
		// equals the width because the pixel array is tightly packed.
		Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), 0, width, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect. The bytes travel to the result page
		// as the "bitmap" extra.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		Intent intent = new Intent(this, ScanResultActivity.class);
		intent.putExtra("bitmap", out.toByteArray());
		intent.putExtra("result", result.getText());
		startActivity(intent);
		finish();
	}

	/**
	 * 加群失败时显示服务器的说明 (ret_msg) 并关闭; 2000 (重新登录) 和成功交给父类
	 */
	@Override
	public void onResponse(HttpInterface httpInterface, String result, Context context) {
		// Only GROUP_JOIN replies that have a body are checked here. Every other reply goes
		// straight to the parent.
		if (httpInterface == HttpInterface.GROUP_JOIN && result != null) {
			try {
				JSONObject object = new JSONObject(result);
				// A ret of 0 falls through to super, and so does 2000. Any other ret closes the
				// progress dialog, shows ret_msg and finishes. A body that is not valid JSON is
				// only logged and then passed on to super.
				if (object.getInt("ret") != 0 && object.getInt("ret") != 2000) {
					mDialogFragment.dismissAllowingStateLoss();
					ToastUtil.showShortToast(this, object.getString("ret_msg"));
					finish();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onResponse(httpInterface, result, context);
	}

	/**
	 * 加群成功: 像收到入群邀请时那样存群, 像建群时那样存本地还没有的成员, 然后打开群聊
	 */
	@Override
	public void handle(HttpInterface httpInterface, String json) throws JSONException {
		super.handle(httpInterface, json);
		// Replies for any other interface end here, after the parent has handled them.
		if (httpInterface != HttpInterface.GROUP_JOIN) {
			return;
		}
		ChatGroup chatGroup = ParseUtils.parseChatGroup(json);
		ChatGroupDao groupDao = ChatGroupDao.getIntance(this);
		// The group is inserted or updated by its id, so joining a group that is already stored
		// overwrites its details. In both cases the group is then marked effective.
		if (groupDao.hasExistGroupByGroupId(chatGroup.getId())) {
			groupDao.updateGroupInfo(chatGroup);
		} else {
			groupDao.createChatGroup(chatGroup);
		}
		groupDao.updateGroupEffectToTrue(chatGroup.getId());
		List<Member> memberList = new ArrayList<Member>();
		// Members are built only from users found in the local person table. A terminal id for
		// which ChatMemberDao.isPersonExists is true is skipped, so it is not inserted a second
		// time.
		Cursor cursor = PersonDao.getIntance(this).getPersonInfoByTerminalIds(chatGroup.getUsers());
		while (cursor.moveToNext()) {
			Member member = new Member();
			member.setEcId(cursor.getString(cursor.getColumnIndex("EC_ID")));
			member.setLogo(cursor.getString(cursor.getColumnIndex("LOGO")));
			member.setEcName(cursor.getString(cursor.getColumnIndex("NAME")));
			member.setTerminalId(cursor.getString(cursor.getColumnIndex("TERMINAL_ID")));
			if (!ChatMemberDao.getIntance(this).isPersonExists(member.getTerminalId())) {
				memberList.add(member);
			}
		}
		cursor.close();
		ChatMemberDao.getIntance(this).insertMembersWithBatch(memberList, chatGroup.getId());

		// ChatActivity receives the group's id, name, type and access key as extras.
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("groupId", chatGroup.getId());
		intent.putExtra("groupName", chatGroup.getName());
		intent.putExtra("groupType", chatGroup.getGroupType());
		intent.putExtra("accessKey", chatGroup.getAccessKey());
		startActivity(intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Without a surface the camera has nowhere to draw, so it is released. The next
		// surfaceCreated reopens it.
		hasSurface = false;
		closeCamera();
	}
}
