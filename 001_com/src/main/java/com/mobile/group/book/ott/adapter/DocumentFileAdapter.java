/*
 * Feeds an expandable list of files grouped under headings: each top-level ChatFile is a group,
 * and its getChild() list supplies the rows beneath it. The owning SelectMyFileActivity holds the
 * selected names, and each child row reads them to set its checkbox, so the activity calls
 * refresh() to rebind after changing its selection. refresh(list) swaps in a new group list. Row
 * icons are picked from the extension that the child's MIME type maps to.
 */
package com.mobile.group.book.ott.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.activity.SelectMyFileActivity;
import com.mobile.group.book.ott.types.ChatFile;
import com.mobile.group.book.utils.DateTool;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DocumentFileAdapter extends BaseExpandableListAdapter {
	/**
	 * Starts empty, so no groups show until refresh(list) runs; refresh keeps the caller's list
	 * object itself, so the caller's later edits show after the next notify.
	 */
	private List<ChatFile> mChatFileList = new ArrayList<ChatFile>();
	private SelectMyFileActivity mActivity;

	public DocumentFileAdapter(SelectMyFileActivity context) {
		super();
		this.mActivity = context;
	}

	@Override
	public int getGroupCount() {
		return mChatFileList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ChatFile cf = getGroup(groupPosition);
		return cf.getChild().size();
	}

	@Override
	public ChatFile getGroup(int groupPosition) {
		return mChatFileList.get(groupPosition);
	}

	@Override
	public ChatFile getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getChild().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are unique only within a group, since the first child of every group gets 0;
		// hasStableIds reports false, so the list does not rely on them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored, so each group row is
		// built from scratch.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.expandablelist_item_group, parent, false);
		TextView tv = (TextView) view.findViewById(R.id.title);
		tv.setText(getGroup(groupPosition).getFileName().toString());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		ChatFile chatFile = getChild(groupPosition, childPosition);
		View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_document_expandablelist_child, parent, false);
		TextView name =(TextView) view.findViewById(R.id.name);
		TextView date_size = (TextView) view.findViewById(R.id.date_size);
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.checked);
		ImageView fileType=(ImageView)view.findViewById(R.id.image_type);
		
		name.setText(Utils.getFileName(chatFile.getFileName()));
		// The stored time is multiplied by 1000 before formatting; the long literal makes the
		// product a long, so a large time cannot overflow int.
		String time = DateTool.convertDitalViewDateToString(chatFile.getFileTime() * 1000L);
		long size = chatFile.getFileSize();
		String sizeStr = FileUtils.formatFileSize(size);
		date_size.setText(time + "    " + sizeStr);

		// The full getFileName value, not the shortened text shown above, is looked up in the
		// activity's selection list.
		if (mActivity.mSelectPhotoPathList.contains(chatFile.getFileName())) {
			checkbox.setChecked(true);
		} else {
			checkbox.setChecked(false);
		}
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String extension = map.getExtensionFromMimeType(chatFile.getFileType());
		// unknown MIME types have no extension and keep the layout's default icon
		if (extension == null) {
		}else if( "xls,xlsx,xltx,xlt,xlsb,xlsm".contains(extension)){
			// Each branch is a substring test on a comma-separated string, so "xlsx" is found in
			// the first list and the first matching branch wins; an extension found in none of
			// them keeps the layout's default icon.
			fileType.setImageResource(R.drawable.icon_excel);
		}else if("doc,docx,dotx,dot,docm,dotm".contains(extension)){
			fileType.setImageResource(R.drawable.icon_doc);
		}else if("ppt,pptx,pot,potx,ppsx,pps,pptm,potm,ppsm".contains(extension)){
			fileType.setImageResource(R.drawable.icon_ppt);
		}else if("pdf".contains(extension)){
			fileType.setImageResource(R.drawable.icon_pdf);
		}else if("txt".contains(extension)){
			fileType.setImageResource(R.drawable.icon_txt);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void refresh(List<ChatFile> list) {
		mChatFileList = list;
		this.notifyDataSetChanged();
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}
}
