/*
 * Lists every video file in external storage, newest modified first, and lets a tap toggle its
 * path in the selection list shared by all file tabs in the host SelectMyFileActivity. onCreate
 * queries the provider and fills mList before the list view exists. onListItemClick then indexes
 * mList by the tapped position.
 */
package com.mobile.group.book.ott.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.mobile.group.book.ott.activity.SelectMyFileActivity;
import com.mobile.group.book.ott.adapter.MusicVedioFileAdapter;
import com.mobile.group.book.ott.types.ChatFile;
import com.mobile.group.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectFileVedioFragment extends ListFragment {

    private List<ChatFile> mList;
    /**
     * Created in onCreate with 1 as its second argument, where the audio list passes 0 and the
     * other-files list passes 2.
     */
    MusicVedioFileAdapter adapter;
    private SelectMyFileActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (SelectMyFileActivity) activity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists only after the fragment's view is created, so the background is set
        // here rather than in onCreate.
        getListView().setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new ArrayList<ChatFile>();
        adapter = new MusicVedioFileAdapter((SelectMyFileActivity) getActivity(),1);
        setListAdapter(adapter);
        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
        };
        String selection = null;
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";
        String [] selectionArgs = null;
        // With no selection, every video row is returned. Each file name is the full DATA path
        // that serves as the selection key.
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        while (cursor.moveToNext()) {
            ChatFile chatFile = new ChatFile();
            chatFile.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
            chatFile.setFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
            chatFile.setFileTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));
            chatFile.setFileType(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)));
            mList.add(chatFile);
        }
        cursor.close();
        adapter.refresh(mList);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapped positions index mList directly, so it must keep the order passed to the adapter.
        // A new path is refused with a toast once 20 are selected across all tabs. Otherwise the
        // path is toggled, the host's button text is updated and the adapter is redrawn.
        String path = mList.get(position).getFileName();
        if(!mActivity.mSelectPhotoPathList.contains(path)){
            String tempPath = mList.get(position).getFileName();
            if(mActivity.mSelectPhotoPathList.size() >= 20 && !mActivity.mSelectPhotoPathList.contains(tempPath)){
                ToastUtil.showShortToast(mActivity,"最多可以选择20个文件");
                return;
            }
            mActivity.mSelectPhotoPathList.add(tempPath);
        } else {
            String tempPath = mList.get(position).getFileName();
            mActivity.mSelectPhotoPathList.remove(tempPath);
        }
        mActivity.setButtonText();
        adapter.refresh();
    }
}
