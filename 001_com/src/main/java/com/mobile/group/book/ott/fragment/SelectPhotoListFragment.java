/*
 * One class serves two levels. With mAlbum null it lists directory names with their counts; with
 * mAlbum set it lists that directory's images with checkboxes. Each instance scans MediaStore on
 * its own worker thread into mGroupMap. A Handler on the main thread then rebuilds mAlbumList and
 * shows the list. A tap either pushes a new instance for the chosen album or edits the activity's
 * shared selection list, capped at MAX_COUNT.
 */
package com.mobile.group.book.ott.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.activity.SelectPhotoActivity;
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
import java.util.LinkedHashMap;

/**
 * 选择照片: without the "album" argument it lists the photo directories (newest first); a tap on
 * one opens a second instance with that album on the back stack, titled with the album name
 * (SelectPhotoActivity.onBackPressed sets the title back). A tap on a photo toggles its path in the
 * activity's mSelectPhotoPathList.
 */
public class SelectPhotoListFragment extends ListFragment {

	/**
	 * The only message the handler reacts to: the scan has finished.
	 */
	private static final int SCAN_OK = 1;
	private static final int MAX_COUNT = 20;

	private SelectPhotoActivity mActivity;
	private String mAlbum;
	/** 目录名 -> 图片路径, in the order of the scan */
	private LinkedHashMap<String, ArrayList<String>> mGroupMap = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * The album names shown at the top level. It stays empty inside an album, where the rows come
	 * from getPhotos instead.
	 */
	private ArrayList<String> mAlbumList = new ArrayList<String>();
	private PhotoAdapter mAdapter;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;

	/**
	 * Created while the fragment is constructed on the main thread, so handleMessage runs there
	 * and may touch the adapter and the list view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// isAdded skips the update when the fragment was detached before the scan finished and
			// there is no list view left to show.
			if (msg.what == SCAN_OK && isAdded()) {
				mAlbumList.clear();
				// Inside an album the album list stays empty, and getCount counts the photos
				// instead.
				if (mAlbum == null) {
					mAlbumList.addAll(mGroupMap.keySet());
				}
				mAdapter.notifyDataSetChanged();
				setListShown(true);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (SelectPhotoActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mAlbum = getArguments().getString("album");
		}
		mImageLoader = ImageLoader.getInstance();
		// The same singleton image loader used by the other image lists.
		mImageLoader.init(ImageLoaderConfiguration.createDefault(mActivity));
		options = Options.getListOptions();
		mAdapter = new PhotoAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setBackgroundColor(Color.WHITE);
		setListAdapter(mAdapter);
		if (mAlbum != null) {
			mActivity.initActionBar(mAlbum, 8);
		}
		// The progress view stays up until the handler receives SCAN_OK.
		setListShown(false);
		getImages();
	}

	/**
	 * Scans the jpeg/png images of the phone off the UI thread, grouped by the name of their
	 * directory, as the picture page of the file picker does.
	 */
	private void getImages() {
		// Cleared here on the UI thread. The worker then fills the map, and the handler reads it
		// only after SCAN_OK, which is sent once the loop has ended.
		mGroupMap.clear();
		final ContentResolver resolver = mActivity.getContentResolver();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				Cursor cursor = resolver.query(imageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED + " desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						// The group key is only the parent directory's name, so two directories
						// with the same name in different places share one album.
						String parentName = new File(path).getParentFile().getName();
						// An album instance keeps only its own directory, so its map holds at most
						// one key.
						if (mAlbum != null && !mAlbum.equals(parentName)) {
							continue;
						}
						if (!mGroupMap.containsKey(parentName)) {
							mGroupMap.put(parentName, new ArrayList<String>());
						}
						mGroupMap.get(parentName).add(path);
					}
					cursor.close();
				}
				// Also sent when the query returns null, so the progress view is then replaced by
				// an empty list.
				mHandler.sendEmptyMessage(SCAN_OK);
			}
		}).start();
	}

	private ArrayList<String> getPhotos() {
		ArrayList<String> photos = mGroupMap.get(mAlbum);
		// Returns an empty list when the album has no images yet or the scan has not finished, so
		// counts and lookups never hit null.
		return photos == null ? new ArrayList<String>() : photos;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mAlbum == null) {
			// 进入相册
			SelectPhotoListFragment f = new SelectPhotoListFragment();
			Bundle args = new Bundle();
			args.putString("album", mAlbumList.get(position));
			f.setArguments(args);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The album instance replaces the directory list and goes on the back stack, so Back
			// pops back to the directories.
			ft.replace(R.id.fragment_content, f);
			ft.addToBackStack(null);
			ft.commit();
			return;
		}
		// Positions match getPhotos because the adapter shows that same list in the same order.
		String path = getPhotos().get(position);
		if (!mActivity.mSelectPhotoPathList.contains(path)) {
			// With 20 paths already selected, selecting a 21st image shows a toast and changes
			// nothing, while deselecting still works.
			if (mActivity.mSelectPhotoPathList.size() >= MAX_COUNT) {
				ToastUtil.showShortToast(mActivity, "最多可以选择20个文件");
				return;
			}
			mActivity.mSelectPhotoPathList.add(path);
		} else {
			mActivity.mSelectPhotoPathList.remove(path);
		}
		mActivity.setButtonText();
		mAdapter.notifyDataSetChanged();
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter's contents depend on mAlbum: directory names at the top level, image
			// paths inside an album.
			return mAlbum == null ? mAlbumList.size() : getPhotos().size();
		}

		@Override
		public String getItem(int position) {
			return mAlbum == null ? mAlbumList.get(position) : getPhotos().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			if (mAlbum == null) {
				View view = inflater.inflate(R.layout.expandablelist_item_group, parent, false);
				String album = getItem(position);
				((TextView) view.findViewById(R.id.title)).setText(album + "(" + mGroupMap.get(album).size() + ")");
				return view;
			}
			String path = getItem(position);
			File file = new File(path);
			View view = inflater.inflate(R.layout.layout_document_expandablelist_child, parent, false);
			((TextView) view.findViewById(R.id.name)).setText(Utils.getFileName(path));
			((TextView) view.findViewById(R.id.date_size)).setText(
					DateTool.convertDitalViewDateToString(file.lastModified()) + "    "
							+ FileUtils.formatFileSize(file.length()));
			((CheckBox) view.findViewById(R.id.checked)).setChecked(mActivity.mSelectPhotoPathList.contains(path));
			mImageLoader.displayImage("file://" + path, (ImageView) view.findViewById(R.id.image_type), options);
			return view;
		}
	}
}
