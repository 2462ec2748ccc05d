/*
 * Shows one contact's card, taken from the hosting activity's data at the "position" argument, and
 * lets the user replace its photo. onAttach stores the activity, and onCreateView then fills the
 * fields, binds the views and builds a picture-source popup. Tapping the avatar or the change
 * button opens the popup. A gallery pick or camera shot is sent to the system crop screen, and the
 * cropped bitmap is shown with rounded corners, then uploaded as Base64 PNG. When the server
 * replies, the returned logo path is written back to the activity and to PersonDao.
 */
package com.mobile.group.book.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.activity.MoreCarteActivityTemp;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreCarteFragment extends BaseHttpFragment implements View.OnClickListener {

    /**
     * These request codes let onActivityResult tell the results apart: gallery and camera results
     * both go on to cropping, and only the crop result goes on to upload.
     */
    private static final int PIC_CUT_REQUESTCODE = 1921;
    private static final int TAKE_PICTURE_REQUESTCODE = 1922;
    private static final int CHOOSE_FROM_PHONE_REQUESTCODE = 1923;

    private MoreCarteActivityTemp mActivity;

    private String id;

    private String shortNum;
    private String dep = "";

    private String logo;

    private String ec_id;
    private String companyName;

    private String name, mobile;

    /**
     * Index read from the arguments, used both to fetch this card's Bundle from the activity and
     * to write the new logo path back to it.
     */
    private int position;
    /**
     * Created in onCreateView and used by onClick, so clicks rely on onCreateView having run
     * first.
     */
    private PopupWindow imagePopupWindow = null;

    public MoreCarteFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to MoreCarteActivityTemp; initData and handle call its
        // getData and resetLogoData.
        mActivity = (MoreCarteActivityTemp) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.more_carte_fragment, null);
        // initData must run before initPageData, which reads the fields it fills.
        initData();
        initPageData();
        initImagePopupWindow();
        return mRootView;
    }

    private void initImagePopupWindow() {
        View view = mActivity.getLayoutInflater().inflate(R.layout.group_chat_info_image_popup_window, null);
        // Dismisses the popup when the raw screen point of a touch falls outside realContent's
        // visible rectangle; returning false lets the touch still reach the buttons inside.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                View realContent = v.findViewById(R.id.realContent); // popwindow
                // 提示框
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                Rect rect = new Rect();
                realContent.getGlobalVisibleRect(rect);
                if (!rect.contains(x, y)) {
                    imagePopupWindow.dismiss();
                }
                return false;
            }
        });
        // The popup is focusable, and the background drawable together with setOutsideTouchable
        // lets outside touches close it.
        imagePopupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        imagePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        imagePopupWindow.setOutsideTouchable(true);
        view.findViewById(R.id.choose_from_phone).setOnClickListener(this);
        view.findViewById(R.id.take_picture).setOnClickListener(this);
        // The show-avatar entry is hidden, so the popup offers only gallery and camera; its click
        // falls to the default branch in onClick.
        view.findViewById(R.id.show_avator_divider).setVisibility(View.GONE);
        view.findViewById(R.id.show_avator).setVisibility(View.GONE);
        view.findViewById(R.id.show_avator).setOnClickListener(this);
    }

    private void initPageData() {
        // The cached avatar is loaded only when both ec_id and logo are non-empty; logo itself is
        // not passed, only name and id, otherwise the layout's default image stays.
        if (!StringUtils.isEmpty(ec_id) && !StringUtils.isEmpty(logo)) {
            ImageView imageView = (ImageView) mRootView.findViewById(R.id.avatar);
            CommonMethod.loadAvatarCache(mActivity, imageView, null, name, id, true, false);
        }
        mRootView.findViewById(R.id.change_avator).setOnClickListener(this);
        mRootView.findViewById(R.id.avatar).setOnClickListener(this);

        if (!StringUtils.isEmpty(name)) {
            ((TextView) mRootView.findViewById(R.id.name)).setText(name);
        }
        // With mobile "13800000000" and shortNum "6601" the text is "13800000000  /  6601"; with
        // only one of them set, just that value; with both empty the view keeps its layout text.
        if (!StringUtils.isEmpty(mobile) || !StringUtils.isEmpty(shortNum)) {
            ((TextView) mRootView.findViewById(R.id.mobile)).setText((StringUtils.isEmpty(mobile) ? "" : mobile)
                    + (!StringUtils.isEmpty(mobile) && !StringUtils.isEmpty(shortNum) ? "  /  " : "")
                    + (StringUtils.isEmpty(shortNum) ? "" : shortNum));
        }

        if (!StringUtils.isEmpty(dep)) {
            ((TextView) mRootView.findViewById(R.id.dep)).setVisibility(View.VISIBLE);
            ((TextView) mRootView.findViewById(R.id.dep)).setText(dep);
        } else {
            ((TextView) mRootView.findViewById(R.id.dep)).setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(companyName)) {
            ((TextView) mRootView.findViewById(R.id.companyName)).setVisibility(View.VISIBLE);
            ((TextView) mRootView.findViewById(R.id.companyName)).setText(companyName);
        } else {
            ((TextView) mRootView.findViewById(R.id.companyName)).setVisibility(View.GONE);
        }

    }

    /*
     * 从本地相册选择图片
     */
    private void chooseFromPhone() {
        try {
            // onActivityResult reads only getData() from this result and hands that URI to picCut.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra("return-data", true);
            startActivityForResult(intent, CHOOSE_FROM_PHONE_REQUESTCODE);
        } catch (Exception e) {
            ToastUtil.showShortToast(mActivity, "从本地相册选择图片出现错误");
        }

    }

    /**
     * 拍照
     */
    private void takePictures() {

        try {
            // The camera writes to a fixed file in external storage. The old copy is deleted first
            // so that onActivityResult's exists() check shows whether this capture produced a
            // file, for example after a cancel.
            File f = new File(Environment.getExternalStorageDirectory(),
                    "xiaoma.jpg");
            if (f.exists()) {
                f.delete();
            }
            Intent cameraintent = new Intent();
            cameraintent.setAction("android.media.action.IMAGE_CAPTURE");
            cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            startActivityForResult(cameraintent, TAKE_PICTURE_REQUESTCODE);
        } catch (Exception e) {
            ToastUtil.showShortToast(mActivity, "调用系统摄像头失败");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_from_phone:
                imagePopupWindow.dismiss();
                chooseFromPhone();
                break;
            case R.id.take_picture:
                imagePopupWindow.dismiss();
                takePictures();
                break;
            case R.id.avatar:
            case R.id.change_avator:
                // Both the avatar image and the change button open the same centred popup.
                imagePopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                break;
            default:
                break;
        }
    }

    private void initData() {
        // getInt gives 0 when "position" is absent; getArguments() and the Bundle returned by
        // getData are both dereferenced without a null check.
        position = this.getArguments().getInt("position");
        Bundle data = mActivity.getData(position);
        id = data.getString("id");
        name = data.getString("name");
        mobile = data.getString("mobile");
        shortNum = data.getString("shortNum");
        dep = data.getString("dep");
        logo = data.getString("logo");
        ec_id = data.getString("ec_id");
        companyName = data.getString("companyName");
    }

    private void picCut(Uri uri) {

        // Asks for a 3:4 crop scaled to 120x160, returned as a bitmap in the "data" extra, which
        // uploadFile reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 160);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PIC_CUT_REQUESTCODE);
    }

    /**
     * A null Intent, for example from a cancelled crop, does nothing. Otherwise the bitmap is read
     * from the result URI if present, and if that fails or is absent, from the "data" extra.
     */
    private void uploadFile(Intent data) {
        if (data != null) {
            Uri mImageCaptureUri = data.getData();
            Bitmap bitmap = null;
            if (mImageCaptureUri != null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), mImageCaptureUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bitmap == null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    bitmap = (Bitmap) extras.getParcelable("data");
                }
            }

            // 得到bitmap后的操作
            if (bitmap != null) {
                // The preview is cropped to a square only when the avatar view is square, then
                // given 5dp rounded corners before it replaces the image.
                ImageView iv = (ImageView) mRootView.findViewById(R.id.avatar);
                // 获取圆角的半径
                int corner = CommonMethod.dp2px(mActivity, 5);
                // 头像控件为正方形时，先将图片裁剪为正方形
                if (CommonMethod.isSquareImageView(iv)) {
                    bitmap = CommonMethod.cropToSquare(bitmap);
                }
                bitmap = CommonMethod.toRoundCorner(bitmap, corner);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setPadding(0, 0, 0, 0);
                iv.setBackgroundColor(Color.TRANSPARENT);
                iv.setImageBitmap(bitmap);
            }
            // Returns when neither source gave a bitmap; the bitmap uploaded is the processed one
            // shown in the view.
            if (bitmap == null) {
                return;
            }
            // 图片压缩！！！！
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value 100. Base64.DEFAULT
            // inserts line breaks into the string.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] photodata = baos.toByteArray();
            String photoString = Base64.encodeToString(photodata, Base64.DEFAULT);
            // paramaters must be set before sendRequest, which sends it for UPDATEUSERLOGO; the
            // response arrives in handle.
            this.paramaters = ParamUtils.updateUserLogo(Preferences.getUserToken(mActivity), id, ec_id, photoString,
                    "png", TimeUtils.getTimeStamp());
            sendRequest(HttpInterface.UPDATEUSERLOGO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked: a cancel is noticed only by null data, a missing camera file,
        // or an empty crop result.
        switch (requestCode) {
            case CHOOSE_FROM_PHONE_REQUESTCODE:
                if (data != null) {
                    picCut(data.getData());
                }
                break;
            case TAKE_PICTURE_REQUESTCODE:
                // Rebuilds the same path takePictures used, by string concatenation.
                File f = new File(Environment.getExternalStorageDirectory()
                        + "/xiaoma.jpg");
                if (f.exists()) {
                    picCut(Uri.fromFile(f));
                }
                break;
            case PIC_CUT_REQUESTCODE:
                uploadFile(data);
                break;
        }
    }

    @Override
    public void handle(HttpInterface httpInterface, String result) throws JSONException {
        super.handle(httpInterface, result);
        // The success toast is shown before the reply is parsed, and a reply without "logoPath"
        // throws JSONException out of this method.
        if (httpInterface == HttpInterface.UPDATEUSERLOGO) {
            ToastUtil.showShortToast(mActivity, "照片修改成功!");
            JSONObject json = new JSONObject(result);
            logo = json.getString("logoPath");
            // The activity's stored data gets the new logo for this position, and the local record
            // for id gets it in the database.
            mActivity.resetLogoData(position, logo);
            PersonDao.getIntance(mActivity).updateLogo(logo, id);
        }
    }

}
