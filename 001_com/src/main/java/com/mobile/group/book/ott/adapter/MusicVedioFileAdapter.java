/*
 * Feeds a flat list of files of one category, fixed by the type given at construction: 0 shows a
 * music icon, 1 a video icon, and 2 a zip or generic icon chosen by MIME type. Rows use the same
 * child layout as the document list and are recycled through a ViewHolder kept in each view's tag.
 * Checkbox state comes from the owning activity's selection list, so the activity calls refresh()
 * after changing it.
 */
package com.mobile.group.book.ott.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class MusicVedioFileAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private int type;
	private List<ChatFile> mList = new ArrayList<ChatFile>();
	private SelectMyFileActivity mActivity;

	public MusicVedioFileAdapter(SelectMyFileActivity context, int type) {
		super();
		mInflater = LayoutInflater.from(context);
		this.type = type;
		this.mActivity = context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ChatFile getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView name;
		TextView date_size;
		CheckBox checkbox;
		ImageView fileType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ChatFile chatFile = getItem(position);
		// Only a newly inflated view looks up its widgets; a recycled convertView gets them back
		// from the ViewHolder in its tag, so every widget below must be reset on each call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.layout_document_expandablelist_child, parent,
					false);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.date_size = (TextView) convertView
					.findViewById(R.id.date_size);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checked);
			holder.fileType=(ImageView)convertView.findViewById(R.id.image_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(Utils.getFileName(chatFile.getFileName()));
		// The time is multiplied by 1000 as a long before formatting.
		String time = DateTool.convertDitalViewDateToString(chatFile
				.getFileTime() * 1000L);
		long size = chatFile.getFileSize();
		String sizeStr = FileUtils.formatFileSize(size);
		holder.date_size.setText(time + "    " + sizeStr);

		if (mActivity.mSelectPhotoPathList.contains(chatFile.getFileName())) {
			holder.checkbox.setChecked(true);
		} else {
			holder.checkbox.setChecked(false);
		}
		
		// A type other than 0, 1 or 2 sets no icon, so a recycled row keeps the icon it last
		// showed.
		if(type==1){
			holder.fileType.setImageResource(R.drawable.icon_video);
		}else if(type==0){
			holder.fileType.setImageResource(R.drawable.icon_music);
		}else if(type ==2){//other
			// Only the exact MIME type application/zip gets the zip icon; any other value, null
			// included, gets the unknown icon.
			if("application/zip".equals(chatFile.getFileType())){
				holder.fileType.setImageResource(R.drawable.icon_zip);
			}else{
				holder.fileType.setImageResource(R.drawable.icon_unknown);
			}
		}
		return convertView;
	}

	public void refresh(List<ChatFile> list) {
		mList = list;
		this.notifyDataSetChanged();
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}
}
