/*
 * Shows JPEG and PNG images from external storage in an expandable list, grouped by the name of
 * each image's parent directory. onCreateView inflates the list and starts getImages. A background
 * thread queries the provider and builds its own directory-to-paths map, then posts it to mHandler
 * as a SCAN_OK message. The handler swaps the map into mGruopMap and only then creates the
 * adapter, so the list stays empty until the scan finishes. If the fragment is no longer added
 * when the result arrives, the result is dropped.
 */
package com.mobile.group.book.ott.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.activity.SelectMyFileActivity;
import com.mobile.group.book.ott.adapter.ImageFileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择本地图片Fragment
 */

public class SelectFilePicFragment extends Fragment{

    private ExpandableListView mExpandableListView;

    /**
     * Recreated with the new map on every SCAN_OK, and null until the first scan result arrives.
     */
    private ImageFileAdapter adapter;
   /**
    * Maps a directory name to its image paths. Each scan thread fills its own map, which replaces
    * this one on SCAN_OK; the adapter reads it then.
    */
   private HashMap<String, ArrayList<String>> mGruopMap = new HashMap<String, ArrayList<String>>();

    private static final int SCAN_OK = 1;

    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * fragment. handleMessage runs on that thread, and the scan thread only posts to it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case SCAN_OK:
                    // The scan can finish after the fragment is detached, when getActivity() would
                    // return null, so the result is discarded then.
                    if (!isAdded()) {
                        break;
                    }
                    mGruopMap = (HashMap<String, ArrayList<String>>) msg.obj;
                    adapter = new ImageFileAdapter((SelectMyFileActivity)getActivity(),mGruopMap);
                    mExpandableListView.setAdapter(adapter);

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 视图创建的方法
     * */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_document_expandlistview,container,false);
        mExpandableListView=(ExpandableListView) view.findViewById(R.id.expandablelistview);
        //将分组指示图标移到右侧
        ViewTreeObserver vto = mExpandableListView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 18) {
                    mExpandableListView.setIndicatorBounds(
                            mExpandableListView.getRight() - 120, mExpandableListView.getWidth());
                } else {
                    mExpandableListView.setIndicatorBoundsRelative(
                            mExpandableListView.getRight() - 120, mExpandableListView.getWidth());
                }
            }
        });
        // Empties the field before rescanning. The new list has no adapter until the scan thread's
        // SCAN_OK message arrives.
        mGruopMap.clear();
        getImages();

        return view;
    }
    /**
     * 利用ContentProvider扫描手机中图片此方法在运行在子线程中完成图片扫描
     * */
    private void getImages(){
        // Without mounted external storage, a toast is shown and no scan starts, so the list never
        // receives an adapter.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Toast.makeText(getActivity(), "选择照片异常", Toast.LENGTH_LONG).show();
        } else {
            final ContentResolver resolver=getActivity().getContentResolver();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A local map keeps the thread off mGruopMap, and it is handed over whole in
                    // the message.
                    final HashMap<String, ArrayList<String>> groupMap = new HashMap<String, ArrayList<String>>();
                    Uri mImageUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver mContentResolver=resolver;
                    // Rows come newest modified first, so paths inside each directory group keep
                    // that order. The order of the groups follows the HashMap.
                    Cursor mCursor=mContentResolver.query(mImageUri, null,
                            MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=?",
                            new String[] { "image/jpeg", "image/png" },
                            MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    while (mCursor.moveToNext()){ //一张一张查询
                        //取出一张图片的路径
                        String path=mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        //找到图片上层目录的名字
                        String parentName=new File(path).getParentFile().getName();
                        // Groups are keyed by the bare directory name, so
                        // /sdcard/DCIM/Camera/a.jpg and /sdcard/Backup/Camera/b.png both land in
                        // the group "Camera".
                        if(!groupMap.containsKey(parentName)){ //这个目录在map中不存在，就要添加这个目录到父目录中
                            ArrayList<String > chileList =new ArrayList<>();
                            chileList.add(path);
                            groupMap.put(parentName,chileList);
                        }else {    //上层目录在map中已经存在，直接添加这个就好
                            groupMap.get(parentName).add(path); //根据文件夹中的名称 将文件放入对应的文件夹中
                        }
                    }
                    mCursor.close();
                    // 通知handler 扫描操作已经完成
                    mHandler.obtainMessage(SCAN_OK, groupMap).sendToTarget();

                }
            }).start();
        }
    }


}
