/*
 * Shows call-log entries as swipeable rows, each a SlideView wrapping date, time, type and
 * duration columns plus a delete area. The adapter listens to every row's slide events and keeps
 * at most one row open. A tap on a row's delete area removes that entry from the system call log
 * and from the list, then refreshes the list.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.bean.DialogDetailBean;
import com.mobile.group.book.widget.SlideView;

import java.util.List;

public class DialogDetailAdapter extends BaseAdapter implements SlideView.OnSlideListener{

	private Context context = null;
	private List<DialogDetailBean> dataList;
	private int textViewWidth = 0;
	/**
	 * The row most recently slid open; onSlide shrinks it when a different row reports a slide.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	
	/**
	 * Set to true once the last entry has been deleted; nothing in this adapter resets it.
	 */
	public boolean isClear = false;
	
	public DialogDetailAdapter(Context context,int screenWidth){
		this.context = context;
		// Each of the four columns gets a quarter of the width passed in, so a 1080 px width gives
		// 270 px columns.
		this.textViewWidth = screenWidth / 4;
	}
	
	public void setDataList(List<DialogDetailBean> dataList){
		this.dataList = dataList;
	}
	
	@Override
	public int getCount() {
		// getCount and getItem tolerate a list that was never set and report no rows.
		return (dataList != null)?dataList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return (dataList != null)?dataList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return (dataList != null)?Long.valueOf(dataList.get(position).getId()):0;
	}

	@SuppressLint({ "ResourceAsColor", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SlideView mSlideView = (SlideView) convertView;
		ViewHolder mViewHolder;
		if(mSlideView == null){
			View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_item, null);
			mSlideView = new SlideView(context);
			mSlideView.setContentView(contentView);
			
			mViewHolder = new ViewHolder();
			mViewHolder.date = (TextView) mSlideView.findViewById(R.id.date);
			mViewHolder.time = (TextView) mSlideView.findViewById(R.id.time);
			mViewHolder.type = (TextView) mSlideView.findViewById(R.id.type);
			mViewHolder.duration = (TextView) mSlideView.findViewById(R.id.duration);
			
			mViewHolder.date.setWidth(this.textViewWidth);
			mViewHolder.time.setWidth(this.textViewWidth);
			mViewHolder.type.setWidth(this.textViewWidth);
			mViewHolder.duration.setWidth(this.textViewWidth);
			
			mViewHolder.deleteHolder = (ViewGroup) mSlideView.findViewById(R.id.holder);
			mSlideView.setOnSlideListener(this);
			mSlideView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) mSlideView.getTag();
		}
		
		final DialogDetailBean data = (DialogDetailBean) getItem(position);
		// The bean keeps a reference to the view it is bound to. The row is shrunk so that a
		// recycled view that was slid open appears closed.
		data.slideView = mSlideView;
		data.slideView.shrink();
		
		// Rows whose type equals this label draw all four columns in black; all others use grey
		// rgb(103, 103, 103).
		if(data.getType().equals("未接来电")){
			mViewHolder.date.setTextColor(Color.BLACK);
			mViewHolder.time.setTextColor(Color.BLACK);
			mViewHolder.type.setTextColor(Color.BLACK);
			mViewHolder.duration.setTextColor(Color.BLACK);
		}else{
			mViewHolder.date.setTextColor(Color.rgb(103, 103, 103));
			mViewHolder.time.setTextColor(Color.rgb(103, 103, 103));
			mViewHolder.type.setTextColor(Color.rgb(103, 103, 103));
			mViewHolder.duration.setTextColor(Color.rgb(103, 103, 103));
		}
		
		mViewHolder.id = data.getId();
		mViewHolder.date.setText(data.getDate());
		mViewHolder.time.setText(data.getTime());
		mViewHolder.type.setText(data.getType());
		mViewHolder.duration.setText(data.getDuration());
		
		mViewHolder.deleteHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting through the content resolver needs the call-log write permission.
				// position is the one captured at bind time, and notifyDataSetChanged rebinds the
				// rows so the listeners pick up the shifted positions.
				context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?",
						new String[] { String.valueOf(dataList.get(position).getId()) });
				dataList.remove(position);
				if(dataList.size() == 0){
					isClear = true;
				}
				notifyDataSetChanged();
			}
		});
		return mSlideView;
	}
	
	@Override
	public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }
        // Only an opening slide is remembered; a closing status leaves the earlier reference in
        // place.
        if (status == SlideView.SLIDE_STATUS_ON) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
	}
	
	public class ViewHolder {
		public TextView date,time,type,duration;
		public ViewGroup deleteHolder;
		public String id;
	}

}
