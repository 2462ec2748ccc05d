/*
 * Shows news items with a title, a description and a remote logo loaded through Universal Image
 * Loader. Each row starts with a default logo drawable that the remote image replaces once loaded.
 * Titles are grey when Preferences.hasReadNewsById is true for the item, otherwise black.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.bean.NewsEntity;
import com.mobile.group.book.utils.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
	private Context context;
	private List<NewsEntity> list;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public NewsAdapter(Context context, List<NewsEntity> list) {
		this.context = context;
		this.list = list;
		options = Options.getListOptions();
		// Initializes the shared ImageLoader singleton with a default configuration each time an
		// adapter is constructed.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	public void setData(List<NewsEntity> list) {
		this.list = list;
		// Unlike a plain setter, this refreshes the list at once.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public NewsEntity getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row and holder are created on every call; convertView is not reused.
		View rowView = null;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.layout_news_item, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.title);
			viewHolder.desc = (TextView) rowView
					.findViewById(R.id.desc);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.image);
			rowView.setTag(viewHolder);
		}
		final NewsEntity entity = getItem(position);
		ViewHolder viewHolder = (ViewHolder) rowView.getTag();
		viewHolder.title.setText(entity.getNewTitle());
		viewHolder.desc.setText(entity.getNewDesc());
		// The default drawable is set first, so it shows until the download finishes or whenever
		// no logo is loaded.
		viewHolder.image.setImageResource(R.drawable.bg_logo);
		String logo = entity.getNewLogo();
		// Logos that are null, empty, the text null, or end in null are skipped and keep the
		// default image.
		if (logo != null && logo.length() > 0 && !logo.equals("null")) {
			if (!logo.endsWith("null")) {
				imageLoader.displayImage(logo, viewHolder.image, options);
			}
		}

		// already read news are shown in grey
		if (Preferences.hasReadNewsById(context, entity.getNewId())) {
			viewHolder.title.setTextColor(Color.GRAY);
		} else {
			viewHolder.title.setTextColor(Color.BLACK);
		}
		return rowView;
	}

	public static class ViewHolder {
		public TextView title;
		public TextView desc;
		public String id;
		public ImageView image;
	}
}
