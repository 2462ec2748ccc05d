/*
 * Lists document files from the device's external Files collection, grouped as Word, Excel, PPT,
 * PDF and TXT, in an expandable list where tapping a file toggles it in a selection shared with
 * the other file tabs. onCreateView first clears mDataList and rebuilds the groups with
 * initExtension. It then runs LoadDocData once per group, turning each group's extensions into a
 * MIME-type filter, and drops groups that found nothing before handing the rest to the adapter.
 * The child-click listener reads the host activity set in onAttach, so onAttach must run before
 * any click.
 */
package com.mobile.group.book.ott.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.ExpandableListView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.activity.SelectMyFileActivity;
import com.mobile.group.book.ott.adapter.DocumentFileAdapter;
import com.mobile.group.book.ott.types.ChatFile;
import com.mobile.group.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectFileDocFragment extends Fragment {

    /**
     * Holds one group per document kind, and LoadDocData fills each group's children. Group and
     * child positions in the click callback index this list directly, so its order must match what
     * the adapter was given.
     */
    private List<ChatFile> mDataList = new ArrayList<ChatFile>();
    /**
     * Set in onAttach; the cast requires the host to be a SelectMyFileActivity, whose
     * mSelectPhotoPathList all the file tabs share.
     */
    private SelectMyFileActivity mActivity;
    ExpandableListView mExpandableListView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity=(SelectMyFileActivity)activity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Appends the five groups without clearing first, so every caller must empty mDataList
     * beforehand.
     */
    private void initExtension(){
        ChatFile cf = new ChatFile();
        cf.setFileName("Word");
        List<String> extensions = new ArrayList<>();
        extensions.add("doc");
        extensions.add("docx");
        extensions.add("dotx");
        extensions.add("dot");
        extensions.add("docm");
        extensions.add("dotm");
        cf.setExtensions(extensions);
        mDataList.add(cf);

        cf = new ChatFile();
        cf.setFileName("Excel");
        extensions = new ArrayList<>();
        extensions.add("xls");
        extensions.add("xlsx");
        extensions.add("xltx");
        extensions.add("xlt");
        extensions.add("csv");
        extensions.add("xlsb");
        extensions.add("xlsm");
        cf.setExtensions(extensions);
        mDataList.add(cf);

        cf = new ChatFile();
        cf.setFileName("PPT");
        extensions = new ArrayList<>();
        extensions.add("ppt");
        extensions.add("pptx");
        extensions.add("pot");
        extensions.add("potx");
        extensions.add("ppsx");
        extensions.add("pps");
        extensions.add("pptm");
        extensions.add("potm");
        extensions.add("ppsm");
        cf.setExtensions(extensions);
        mDataList.add(cf);

        cf = new ChatFile();
        cf.setFileName("PDF");
        extensions = new ArrayList<>();
        extensions.add("pdf");
        cf.setExtensions(extensions);
        mDataList.add(cf);

        cf = new ChatFile();
        cf.setFileName("TXT");
        extensions = new ArrayList<>();
        extensions.add("txt");
        cf.setExtensions(extensions);
        mDataList.add(cf);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_document_expandlistview,container,false);
        mExpandableListView=(ExpandableListView) view.findViewById(R.id.expandablelistview);
        //将分组指示图标移到右侧
        ViewTreeObserver vto = mExpandableListView.getViewTreeObserver();
        // The listener is never removed, so it runs on each global layout pass and places the
        // group indicator from 120 px left of the list's right edge out to its width. API 18 and
        // later use the start/end variant.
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
        // mDataList outlives the view and initExtension only appends, so without this a second
        // onCreateView would show every group twice.
        mDataList.clear();
        final DocumentFileAdapter adapter = new DocumentFileAdapter((SelectMyFileActivity) getActivity());
        mExpandableListView.setAdapter(adapter);
        initExtension();
        List<ChatFile> list = new ArrayList<>();
        // Empty groups are first collected and then removed in a separate loop, because removing
        // by index inside this loop would shift the next group into the current slot and skip it.
        for(int i = 0; i < mDataList.size(); i ++ ){
            LoadDocData(mDataList.get(i));
            if(mDataList.get(i).getChild().size() == 0){
                list.add(mDataList.get(i));
            }
        }
        for(int i = 0; i < list.size(); i ++){
            mDataList.remove(list.get(i));
        }
        adapter.refresh(mDataList);
        mExpandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child's file name is its full DATA path, used as the key in the shared
                // selection list. A new path is refused with a toast once 20 paths are selected
                // across all tabs, and false is returned. Otherwise the path is toggled, the
                // host's button text is updated, the adapter is redrawn and the click is reported
                // as handled.
                String path = mDataList.get(groupPosition).getChild().get(childPosition).getFileName();
                if(!mActivity.mSelectPhotoPathList.contains(path)){
                    if(mActivity.mSelectPhotoPathList.size() >= 20 && !mActivity.mSelectPhotoPathList.contains(path)){
                        ToastUtil.showShortToast(mActivity,"最多可以选择20个文件");
                        return false;
                    }
                   mActivity.mSelectPhotoPathList.add(path);
                } else {
                    mActivity.mSelectPhotoPathList.remove(path);
                }
                mActivity.setButtonText();
                adapter.refresh();
                return true;
            }
        });
        return view;
    }

    @SuppressLint("NewApi")
    private void  LoadDocData(ChatFile cf) {
        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
        };

        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc ";
        String selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE + " =?";
        StringBuffer selectionStr = new StringBuffer();
        ArrayList<String> args = new ArrayList<>();
        for(String extension : cf.getExtensions()){
            MimeTypeMap singleton = MimeTypeMap.getSingleton();
            // An extension MimeTypeMap does not know adds neither a clause nor an argument, so
            // placeholders and arguments stay paired one to one.
            if(singleton.hasExtension(extension)){
                String mimType = singleton.getMimeTypeFromExtension(extension);
                args.add(mimType);
                selectionStr.append(selectionMimeType);
                selectionStr.append(" or ");
            }
        }
        // Trims the trailing joiner. With two known extensions the text ends in "=? or ", and
        // deleting from length-4 to length-1 removes " or", leaving one trailing space. With no
        // known extension the selection stays empty and selectionArgs has zero entries.
        if(selectionStr.length() > 4) {
            selectionStr = selectionStr.delete(selectionStr.length() - 4, selectionStr.length() - 1);
        }
        String[] selectionArgs = new String[args.size()];
        for(int i = 0; i < args.size(); i ++){
            selectionArgs[i] = args.get(i);
        }
        Cursor cursor = cr.query(uri, projection, selectionStr.toString(), selectionArgs, sortOrder);
        List<ChatFile> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            ChatFile chatFile = new ChatFile();
            chatFile.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
            chatFile.setFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
            chatFile.setFileTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));
            chatFile.setFileType(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)));
            list.add(chatFile);
        }
        cf.setChild(list);
        cursor.close();
    }
}
