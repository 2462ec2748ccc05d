/*
 * Lists external files whose MIME type matches none of the known document, image, video and audio
 * extensions, newest modified first. A tap toggles the file's path in the selection list shared by
 * all file tabs in the host SelectMyFileActivity. onCreate creates mList and the adapter, and
 * LoadDocData fills mList with an AND-joined "not equal" filter over the MIME types MimeTypeMap
 * knows. Only after that is the list handed to the adapter. onListItemClick indexes mList by the
 * tapped position, and the 20-file cap counts picks made in the other tabs too.
 */
package com.mobile.group.book.ott.fragment;

import android.annotation.SuppressLint;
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
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.mobile.group.book.ott.activity.SelectMyFileActivity;
import com.mobile.group.book.ott.adapter.MusicVedioFileAdapter;
import com.mobile.group.book.ott.types.ChatFile;
import com.mobile.group.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectFileOtherFragment extends ListFragment {


    private List<ChatFile> mList;
    private MusicVedioFileAdapter adapter;
    private SelectMyFileActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (SelectMyFileActivity) activity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setBackgroundColor(Color.WHITE);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mList must exist before LoadDocData appends to it. The adapter receives the list only
        // after loading finishes, and all of this runs on the calling thread.
        mList = new ArrayList<ChatFile>();
        adapter = new MusicVedioFileAdapter((SelectMyFileActivity) getActivity(),2);
        setListAdapter(adapter);
        LoadDocData();
        adapter.refresh(mList);
    }

    @SuppressLint("NewApi")
    private void LoadDocData() {
        // The document kinds shown in the document tab plus common image, video and audio
        // extensions. A file whose MIME type matches any of these is left out of this list.
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("doc");
        extensions.add("docx");
        extensions.add("dotx");
        extensions.add("dot");
        extensions.add("docm");
        extensions.add("dotm");
        extensions.add("xls");
        extensions.add("xlsx");
        extensions.add("xltx");
        extensions.add("xlt");
        extensions.add("csv");
        extensions.add("xlsb");
        extensions.add("xlsm");
        extensions.add("ppt");
        extensions.add("pptx");
        extensions.add("pot");
        extensions.add("potx");
        extensions.add("ppsx");
        extensions.add("pps");
        extensions.add("pptm");
        extensions.add("potm");
        extensions.add("ppsm");
        extensions.add("pdf");
        extensions.add("txt");

        extensions.add("png");
        extensions.add("bmp");
        extensions.add("jpeg");
        extensions.add("jpg");

        extensions.add("gif");
        extensions.add("mp4");

        extensions.add("avi");
        extensions.add("rm");

        extensions.add("mp3");
        extensions.add("amr");

        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
        };

        //排除以上已知类型的文件
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc ";
        // Clauses are joined with "and", so a row is kept only if its type differs from every
        // known type. For example, if pdf and txt were the only known extensions, the filter would
        // read MIME_TYPE !=? and MIME_TYPE !=? with their two MIME types as arguments.
        String selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE + " !=?";
        StringBuffer selectionStr = new StringBuffer();
        ArrayList<String> args = new ArrayList<>();
        for(String extension : extensions){
            MimeTypeMap singleton = MimeTypeMap.getSingleton();
            // An extension MimeTypeMap does not know adds no clause, so its files are not
            // excluded.
            if(singleton.hasExtension(extension)){
                String mimType = singleton.getMimeTypeFromExtension(extension);
                args.add(mimType);
                selectionStr.append(selectionMimeType);
                selectionStr.append(" and ");
            }
        }
        // The joiner " and " has five characters. Deleting from length-4 to length-1 removes "and"
        // and leaves two trailing spaces, so no operator dangles at the end.
        if(selectionStr.length() > 4) {
            selectionStr = selectionStr.delete(selectionStr.length() - 4, selectionStr.length() - 1);
        }
        String[] selectionArgs = new String[args.size()];
        for(int i = 0; i < args.size(); i ++){
            selectionArgs[i] = args.get(i);
        }
        Cursor cursor = cr.query(uri, projection, selectionStr.toString(), selectionArgs, sortOrder);
        // Rows arrive newest modified first. Each file name is the full DATA path that serves as
        // the selection key.
        while (cursor.moveToNext()) {
            ChatFile chatFile = new ChatFile();
            chatFile.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
            chatFile.setFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
            chatFile.setFileTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));
            chatFile.setFileType(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)));
            mList.add(chatFile);
        }
        cursor.close();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Toggles the path in the host's shared list. A new path is refused with a toast once 20
        // are selected across all tabs, and then the button text and adapter stay unchanged.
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
