/*
 * Shows system chat entries in a RecyclerView, each row with a date label, title, optional logo,
 * description and a button that opens SystemChatDetailActivity for the entry's id. The constructor
 * prepares the shared ImageLoader and display options once, and onBindViewHolder fills each
 * recycled SystemViewHolder from dataList by position. parseDate turns the entry's timestamp into
 * a relative Chinese label and appends a weekday from parseWeek when the full timestamp parses.
 */
package com.mobile.group.book.ott.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.bean.SystemChatInfo;
import com.mobile.group.book.ott.activity.SystemChatDetailActivity;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SystemChatAdapter extends RecyclerView.Adapter<SystemChatAdapter.SystemViewHolder>{
	private List<SystemChatInfo> dataList;

	private Context context;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	/**
	 * Initializes the process-wide ImageLoader with a default configuration for this context each
	 * time an adapter is built.
	 */
	public SystemChatAdapter(Context context,List<SystemChatInfo> dataList){
	    this.context = context;
      this.dataList = dataList;
      ImageLoader.getInstance();
      mImageLoader = ImageLoader.getInstance();
      mImageLoader.init(ImageLoaderConfiguration
		  	.createDefault(context));
      options = Options.getChatOptions();
	}

	/**
	 * Only swaps the reference; the caller must then notify the adapter for the list to redraw.
	 */
	public void setDataList(List<SystemChatInfo> dataList){
		this.dataList = dataList;
	}
	
	@Override
	public int getItemCount(){
		// A null list counts as empty.
		return dataList != null ? dataList.size() : 0;
	}
	
	@Override
	public SystemViewHolder onCreateViewHolder(ViewGroup viewGroup,int viewType){
		View view = LayoutInflater.from(context).inflate(R.layout.system_chat_activity_item,viewGroup,false);
		SystemViewHolder mSystemViewHolder = new SystemViewHolder(view);
		return mSystemViewHolder;
	}
	
	@Override
	public void onBindViewHolder(SystemViewHolder systemViewHolder,int position){
      SystemChatInfo mSystemChatInfo = dataList.get(position);
      systemViewHolder.dateTxt.setText(parseDate(mSystemChatInfo.getTime()));
      systemViewHolder.titleTxt.setText(mSystemChatInfo.getTitle());
      // An empty logo or the literal text "null" hides the image; otherwise visibility is reset
      // because a recycled holder may still be hidden from an earlier row.
      if (mSystemChatInfo.getLogo().equals("null") || StringUtils.isEmpty(mSystemChatInfo.getLogo())) {
        systemViewHolder.logo.setVisibility(View.GONE);
      } else {
        systemViewHolder.logo.setVisibility(View.VISIBLE);
        mImageLoader.displayImage(mSystemChatInfo.getLogo(), systemViewHolder.logo, options);
      }
      
      systemViewHolder.desc_txt.setText(mSystemChatInfo.getDesc());
      // The id rides on the button's tag and is read back in onClick, so a recycled holder opens
      // the entry it was last bound to.
      systemViewHolder.jumpoToDetail.setTag(mSystemChatInfo.getId());
      systemViewHolder.jumpoToDetail.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String id = view.getTag().toString();
			Intent intent = new Intent(context, SystemChatDetailActivity.class);
			intent.putExtra("id", id);
			context.startActivity(intent);
		}
	});
	}

	/**
	 * Expects a timestamp starting with yyyy-MM-dd; empty input gives an empty label. Otherwise
	 * the label is today, yesterday, month and day within the current year, or full year, month
	 * and day.
	 */
	private String parseDate(String date) {
		String dateResult = "";
		if (StringUtils.isEmpty(date)) {
			return "";
		}

		String currentDate = CommonMethod.getCurrentDate();
		String yesterday = CommonMethod.getYesterdayDate();
		// A match needs CommonMethod to return dates in the same ten-character yyyy-MM-dd form.
		if(date.substring(0, 10).equals(currentDate)) {
			dateResult = "今天";
		}else if (date.substring(0, 10).equals(yesterday)) {
			dateResult = "昨天";
		} else if (currentDate != null && currentDate.startsWith(date.substring(0, 4))) {
			// same year: show month and day only
			String temp = date.substring(5, 10);
			String[] monthAndDay = temp.split("-");
			if (monthAndDay != null && monthAndDay.length == 2) {
				// parseInt drops leading zeros, so a month-day part of 03-08 becomes 3月8日.
				int month = Integer.parseInt(monthAndDay[0]);
				int day = Integer.parseInt(monthAndDay[1]);
				dateResult = month + "月" + day + "日";
			}
		} else {
			String[] yearMonthAndDay = date.split(" ")[0].split("-");
			String year = yearMonthAndDay[0];
			int month = Integer.parseInt(yearMonthAndDay[1]);
			int day = Integer.parseInt(yearMonthAndDay[2]);
			dateResult = year + "年" + month + "月" + day + "日";
		}

		// Parsing needs the full yyyy-MM-dd HH:mm:ss form; if it fails the weekday is left off but
		// the date label is still returned.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateTemp;
		try {
			dateTemp = sdf.parse(date);
			Calendar calendarTemp=Calendar.getInstance();
			calendarTemp.setTime(dateTemp);
			int week = calendarTemp.get(Calendar.DAY_OF_WEEK); 
			dateResult += "  星期" + parseWeek(week);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateResult;
	}

	/**
	 * Maps Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to its Chinese weekday
	 * character; other values give an empty string.
	 */
	private String parseWeek(int week) {
		String weekStr = "";
		switch (week) {
		case 1:
			weekStr = "日";
			break;
		case 2:
		    weekStr = "一";
			break;
		case 3:
			weekStr = "二";
			break;
		case 4:
			weekStr = "三";
			break;
		case 5:
			weekStr = "四";
			break;
		case 6:
			weekStr = "五";
			break;
		case 7:
			weekStr = "六";
			break;
		}
		return weekStr;
	}

    class SystemViewHolder extends RecyclerView.ViewHolder{
       public TextView dateTxt;
       public TextView titleTxt;
       public ImageView logo;
       public TextView desc_txt;
       public Button jumpoToDetail;
       public SystemViewHolder(View container){
         super(container);
         dateTxt = (TextView)container.findViewById(R.id.date_txt);
         titleTxt = (TextView)container.findViewById(R.id.title_txt);
         logo = (ImageView)container.findViewById(R.id.logo);
         desc_txt = (TextView)container.findViewById(R.id.desc_txt);
         jumpoToDetail = (Button)container.findViewById(R.id.jump_to_detail);
     }	
	}
}
