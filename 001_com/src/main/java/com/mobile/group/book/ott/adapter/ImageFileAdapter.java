/*
 * Adapts a map of directory names to image paths for an ExpandableListView, with the order of the
 * groups fixed when the adapter is built. Each child row shows the file name, its modification
 * date and size, a thumbnail from Universal Image Loader, and a checkbox taken from the activity's
 * shared selection list. A tap edits that list, lets the activity update its button, and redraws
 * every row.
 */
package com.mobile.group.book.ott.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.activity.SelectMyFileActivity;
import com.mobile.group.book.utils.DateTool;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.Options;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of the images on the phone: one group per directory name, its children the image
 * paths. The picture page sets no click listener, so a tap on a child row toggles its path in the
 * activity's mSelectPhotoPathList here (at most 20 files, as on the document page).
 */
public class ImageFileAdapter extends BaseExpandableListAdapter {
	private SelectMyFileActivity mActivity;
	private HashMap<String, ArrayList<String>> mGroupMap;
	/**
	 * A snapshot of the map's keys taken in the constructor. Keys added to the map later are not
	 * shown, and the order follows HashMap iteration, not the names.
	 */
	private List<String> mGroupList = new ArrayList<String>();
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;

	public ImageFileAdapter(SelectMyFileActivity context, HashMap<String, ArrayList<String>> map) {
		super();
		this.mActivity = context;
		this.mGroupMap = map;
		mGroupList.addAll(map.keySet());
		// The image loader is a process-wide singleton, set up here with the default
		// configuration.
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = Options.getListOptions();
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts are read live from the map, so a change to a directory's list shows up on the
		// next redraw.
		return mGroupMap.get(getGroup(groupPosition)).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return mGroupMap.get(getGroup(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves, so child ids repeat across groups.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is never reused.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.expandablelist_item_group, parent, false);
		TextView tv = (TextView) view.findViewById(R.id.title);
		// 目录名 (图片数)
		tv.setText(getGroup(groupPosition) + "(" + getChildrenCount(groupPosition) + ")");
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final String path = getChild(groupPosition, childPosition);
		View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_document_expandablelist_child, parent, false);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView date_size = (TextView) view.findViewById(R.id.date_size);
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.checked);
		ImageView image = (ImageView) view.findViewById(R.id.image_type);

		File file = new File(path);
		name.setText(Utils.getFileName(path));
		date_size.setText(DateTool.convertDitalViewDateToString(file.lastModified()) + "    "
				+ FileUtils.formatFileSize(file.length()));
		// The checkbox depends only on the shared list. That is why notifyDataSetChanged after a
		// tap is enough to re-tick or untick every visible row.
		checkbox.setChecked(mActivity.mSelectPhotoPathList.contains(path));
		// 缩略图
		mImageLoader.displayImage("file://" + path, image, options);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a selected image unselects it; the 20-file cap applies only when adding.
				if (!mActivity.mSelectPhotoPathList.contains(path)) {
					// The check is >= so the list never grows past 20. At 20 entries, tapping an
					// unselected image shows a toast and returns before anything changes.
					if (mActivity.mSelectPhotoPathList.size() >= 20) {
						ToastUtil.showShortToast(mActivity, "最多可以选择20个文件");
						return;
					}
					mActivity.mSelectPhotoPathList.add(path);
				} else {
					mActivity.mSelectPhotoPathList.remove(path);
				}
				// Lets the activity refresh its button for the new selection before the rows are
				// redrawn.
				mActivity.setButtonText();
				notifyDataSetChanged();
			}
		});
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
