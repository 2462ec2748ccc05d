/*
 * Keeps the steps pages in line with the daily-steps table and the live step counter. loadData
 * reads the last year of rows and picks out today's row. It fills the today page through showToday
 * and the summary through StepsDownModel, then restarts the history list, which addHistoryPage
 * extends one page at a time. Between reloads, the static stepUpdateHandler, set in onCreate and
 * cleared in onDestroy, folds each step message into the held today model. The send-message
 * preference is turned on in a visible onResume and off in onPause, and the scroll position
 * decides which page is reported to the host activity through transfermsg.
 */
package com.mobile.group.book.hikinghelper;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.hikinghelper.adapter.VerticalViewPageAdapter;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.hikinghelper.database.DailyStepsModel;
import com.mobile.group.book.hikinghelper.database.StepsDownModel;
import com.mobile.group.book.hikinghelper.service.PedometerSensorEventListener;
import com.mobile.group.book.hikinghelper.widget.I_HikingHelperCallListener;
import com.mobile.group.book.utils.DateTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 计步页面：两页上下排列。第一页是今天的步数、目标、距离、热量和每小时的快走/慢走步数；
 * 第二页是一年的汇总和按页读出的历史记录。滑到第二页时隐藏Activity的标题栏。
 * PedometerSensorEventListener 通过 stepUpdateHandler 把新的步数实时送到这里。
 */
public class StepsFragment extends Fragment implements I_HikingHelperCallListener {

	/** Null while no steps page exists; the listener catches the NullPointerException. */
	public static Handler stepUpdateHandler;

	/** Rows per page of DailyStepsDao.queryDailyStepsDateByPage. */
	private static final int PAGE_COUNT = 10;

	private ScrollView mScrollView;
	/**
	 * Page views in list order, today first; the top of index 1 is the threshold the scroll
	 * listener compares against.
	 */
	private List<View> mPages = new ArrayList<View>();
	/**
	 * Page last reported to the activity, 0 or 1; the scroll listener calls back only when the
	 * computed page differs from this.
	 */
	private int mPage = 0;

	private TextView mDate;
	private TextView mTodaySteps;
	private TextView mGoal;
	private ProgressBar mGoalProgress;
	private TextView mGoalPercent;
	private TextView mFast;
	private TextView mSlow;
	private TextView mKilometre;
	private ProgressBar mKmProgress;
	private TextView mHeat;
	private ProgressBar mHeatProgress;
	private LinearLayout mHourBars;

	private TextView mSummaryFast;
	private TextView mSummarySlow;
	private TextView mSummaryKilometre;
	private TextView mSummaryHeat;
	private TextView mSummaryExercise;
	private TextView mSummaryTime;
	private LinearLayout mHistoryList;
	private TextView mHistoryMore;
	/**
	 * 1-based page number handed to queryDailyStepsDateByPage; loadData resets it to 1 and the
	 * more button increases it.
	 */
	private int mHistoryPage = 1;

	/** Today's row, null until the service has written it. */
	private DailyStepsModel mToday;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is built on the thread running onCreate, so step messages are handled on the
		// UI thread and may touch the views directly.
		stepUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == PedometerSensorEventListener.STEP_MSG_WHAT) {
					// arg1 new steps, arg2 the column 1-48 they were added to
					if (mToday == null || mToday.getDate() != today()) {
						// With no row for today yet, or a held row from an earlier date after
						// midnight, the table is read again instead of adding steps to a stale
						// model.
						loadData();
					} else {
						// The held row is replaced by a model made from it and the message's two
						// arguments, then redrawn without a table read per step.
						mToday = new DailyStepsModel(getActivity(), mToday, msg.arg1, msg.arg2);
						showToday();
					}
				} else if (msg.what == PedometerSensorEventListener.STEP_NOTIFIY_DATA) {
					// a new day's row
					loadData();
				}
				// STEP_INIT_DATA_FINISH_WHAT comes with every sample while the rows are still
				// being written: nothing to show yet.
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_hikiinghelper_steps, container, false);
		mScrollView = (ScrollView) rootView.findViewById(R.id.steps_scroll);
		LinearLayout pagesLayout = (LinearLayout) rootView.findViewById(R.id.steps_pages);

		View todayPage = inflater.inflate(R.layout.hikiinghelper_steps_today, pagesLayout, false);
		View historyPage = inflater.inflate(R.layout.hikiinghelper_steps_history, pagesLayout, false);
		// Cleared first because onCreateView runs again when the view is recreated, while this
		// list, a field, outlives the old view.
		mPages.clear();
		mPages.add(todayPage);
		mPages.add(historyPage);
		// Per the PagerAdapter contract, instantiateItem adds each page to pagesLayout, so the
		// today page ends up stacked above the history page inside the scroll view.
		VerticalViewPageAdapter adapter = new VerticalViewPageAdapter(mPages);
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.instantiateItem(pagesLayout, i);
		}

		mDate = (TextView) todayPage.findViewById(R.id.steps_date);
		mTodaySteps = (TextView) todayPage.findViewById(R.id.steps_today);
		mGoal = (TextView) todayPage.findViewById(R.id.steps_goal);
		mGoalProgress = (ProgressBar) todayPage.findViewById(R.id.steps_goal_progress);
		mGoalPercent = (TextView) todayPage.findViewById(R.id.steps_goal_percent);
		mFast = (TextView) todayPage.findViewById(R.id.steps_fast);
		mSlow = (TextView) todayPage.findViewById(R.id.steps_slow);
		mKilometre = (TextView) todayPage.findViewById(R.id.steps_kilometre);
		mKmProgress = (ProgressBar) todayPage.findViewById(R.id.steps_km_progress);
		mHeat = (TextView) todayPage.findViewById(R.id.steps_heat);
		mHeatProgress = (ProgressBar) todayPage.findViewById(R.id.steps_heat_progress);
		mHourBars = (LinearLayout) todayPage.findViewById(R.id.steps_hour_bars);

		mSummaryFast = (TextView) historyPage.findViewById(R.id.steps_summary_fast);
		mSummarySlow = (TextView) historyPage.findViewById(R.id.steps_summary_slow);
		mSummaryKilometre = (TextView) historyPage.findViewById(R.id.steps_summary_kilometre);
		mSummaryHeat = (TextView) historyPage.findViewById(R.id.steps_summary_heat);
		mSummaryExercise = (TextView) historyPage.findViewById(R.id.steps_summary_exercise);
		mSummaryTime = (TextView) historyPage.findViewById(R.id.steps_summary_time);
		mHistoryList = (LinearLayout) historyPage.findViewById(R.id.steps_history_list);
		mHistoryMore = (TextView) historyPage.findViewById(R.id.steps_history_more);
		mHistoryMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap appends the next page below the rows already shown; addHistoryPage
				// hides the button once a short page arrives.
				mHistoryPage++;
				addHistoryPage();
			}
		});

		// Page 0 shows the activity's title bar; once more than half of it is scrolled away page 1
		// is shown and the title bar hidden.
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Example: if page 1 starts at top 1200 px, a scrollY of 600 or more gives page 1,
				// and 599 gives page 0.
				int page = mScrollView.getScrollY() * 2 >= mPages.get(1).getTop() ? 1 : 0;
				// getActivity() is null once the fragment is detached; the cast requires the host
				// activity to implement I_HikingHelperCallListener.
				if (page != mPage && getActivity() != null) {
					mPage = page;
					((I_HikingHelperCallListener) getActivity()).transfermsg(page, goal());
				}
			}
		});

		return rootView;
	}

	/**
	 * Live steps only while this page is on screen; the title buttons switch it too. Steps
	 * counted while it was not are read from the table.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment still receives onResume; only a visible one turns the send-message
		// preference on and reloads.
		if (!isHidden()) {
			Preferences.saveSendMessageStatus(getActivity(), true);
			loadData();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Becoming visible reloads, so steps counted while the page was hidden come from the
		// table.
		if (!hidden) {
			loadData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Turned off on every pause, whether the page was hidden or not, pairing with the visible
		// case in onResume.
		Preferences.saveSendMessageStatus(getActivity(), false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static field stops it from keeping this destroyed fragment and its views
		// reachable.
		stepUpdateHandler = null;
	}

	/**
	 * 101 (HikingHelperFragmentActivity's request code): the goal, height or weight were changed in
	 * HikingSettingActivity, which has already written today's goal to the table, so everything is
	 * read again.
	 */
	@Override
	public void transfermsg(int what, int goal) {
		if (what == 101) {
			loadData();
		}
	}

	private static int today() {
		// Today as the integer of its YYYYMMDD string, the same form that
		// DailyStepsModel.getDate() is compared in.
		return Integer.parseInt(DateTool.convertYYYYMMDD(System.currentTimeMillis()));
	}

	private int goal() {
		// Before today's row exists, the goal comes from the saved aim-steps preference, so the
		// activity still receives a value.
		return mToday != null ? mToday.getGoal() : Preferences.getAimSteps(getActivity());
	}

	/**
	 * Reads the last 365 days: the newest row is today's when it exists, all of them make the
	 * summary. Then the first page of the history.
	 */
	private void loadData() {
		// Only index 0 is compared with today, relying on the newest-first order; an empty list
		// leaves mToday null and the today page zeroed.
		ArrayList<DailyStepsModel> year = DailyStepsDao.getIntance(getActivity())
				.queryDailyStepsYearDataByDate(getActivity(), DateTool.getTimeForYYYYMMDD());
		// Reset before the check, so a row from an earlier date is not carried past midnight.
		mToday = null;
		if (year.size() > 0 && year.get(0).getDate() == today()) {
			mToday = year.get(0);
		}
		showToday();

		// The summary is built from the same list, so it covers today's row when that row exists.
		StepsDownModel down = new StepsDownModel(year);
		mSummaryFast.setText(String.valueOf(down.getFast()));
		mSummarySlow.setText(String.valueOf(down.getSlow()));
		mSummaryKilometre.setText(String.format("%.1f", down.getKilometre()));
		mSummaryHeat.setText(String.format("%.1f", down.getHeat()));
		mSummaryExercise.setText(String.valueOf(down.getExercise()));
		mSummaryTime.setText(down.getExerciseTime());

		// Removing the rows and restarting at page 1 keeps a reload from appending duplicates
		// after the pages already shown.
		mHistoryList.removeAllViews();
		mHistoryPage = 1;
		addHistoryPage();
	}

	private void showToday() {
		// The date label comes from the clock, so it is set even when no row exists yet.
		mDate.setText(DateTool.getMMDDStrToDate(today()));
		if (mToday == null) {
			mTodaySteps.setText("0");
			mGoal.setText(String.valueOf(Preferences.getAimSteps(getActivity())));
			setProgress(mGoalProgress, 0);
			mGoalPercent.setText("0%");
			mFast.setText("0");
			mSlow.setText("0");
			mKilometre.setText("0.0");
			setProgress(mKmProgress, 0);
			mHeat.setText("0.0");
			setProgress(mHeatProgress, 0);
			// Two zero arrays still draw 24 columns, each of height 0, since max stays 1 in
			// showHourBars.
			showHourBars(new int[24], new int[24]);
			return;
		}
		// Today's count is fast plus slow steps; the history rows use the same sum.
		mTodaySteps.setText(String.valueOf(mToday.getTolal_f() + mToday.getTolal_s()));
		mGoal.setText(String.valueOf(mToday.getGoal()));
		setProgress(mGoalProgress, mToday.getGoal_progress());
		mGoalPercent.setText(mToday.getGoal_progress() + "%");
		mFast.setText(String.valueOf(mToday.getTolal_f()));
		mSlow.setText(String.valueOf(mToday.getTolal_s()));
		mKilometre.setText(String.format("%.1f", mToday.getKilometre()));
		setProgress(mKmProgress, mToday.getKm_progress());
		mHeat.setText(String.format("%.1f", mToday.getHeat()));
		setProgress(mHeatProgress, mToday.getHeat_progress());
		// The 24 hourly getters are unrolled into arrays where index i holds H(i+1), fast first,
		// then slow.
		showHourBars(new int[] { mToday.getH1_f(), mToday.getH2_f(), mToday.getH3_f(), mToday.getH4_f(),
				mToday.getH5_f(), mToday.getH6_f(), mToday.getH7_f(), mToday.getH8_f(), mToday.getH9_f(),
				mToday.getH10_f(), mToday.getH11_f(), mToday.getH12_f(), mToday.getH13_f(), mToday.getH14_f(),
				mToday.getH15_f(), mToday.getH16_f(), mToday.getH17_f(), mToday.getH18_f(), mToday.getH19_f(),
				mToday.getH20_f(), mToday.getH21_f(), mToday.getH22_f(), mToday.getH23_f(), mToday.getH24_f() },
				new int[] { mToday.getH1_s(), mToday.getH2_s(), mToday.getH3_s(), mToday.getH4_s(),
				mToday.getH5_s(), mToday.getH6_s(), mToday.getH7_s(), mToday.getH8_s(), mToday.getH9_s(),
				mToday.getH10_s(), mToday.getH11_s(), mToday.getH12_s(), mToday.getH13_s(), mToday.getH14_s(),
				mToday.getH15_s(), mToday.getH16_s(), mToday.getH17_s(), mToday.getH18_s(), mToday.getH19_s(),
				mToday.getH20_s(), mToday.getH21_s(), mToday.getH22_s(), mToday.getH23_s(), mToday.getH24_s() });
	}

	/** The model's progress has no upper cap; the bar stops at 100. */
	private void setProgress(ProgressBar bar, int progress) {
		// Example: a goal progress of 135 draws a full bar, while the percent label still shows
		// 135%.
		bar.setProgress(progress > 100 ? 100 : progress);
	}

	/**
	 * One column per hour, the fast steps under the slow ones, scaled to the busiest hour.
	 */
	private void showHourBars(int[] fast, int[] slow) {
		mHourBars.removeAllViews();
		// max starts at 1, so a day with no steps never divides by zero and every bar gets height
		// 0.
		int max = 1;
		for (int i = 0; i < 24; i++) {
			if (fast[i] + slow[i] > max) {
				max = fast[i] + slow[i];
			}
		}
		// Bar heights scale against the height in the layout params, so the layout must give
		// steps_hour_bars a fixed height rather than MATCH_PARENT or WRAP_CONTENT, whose values
		// are negative.
		int height = mHourBars.getLayoutParams().height;
		for (int i = 0; i < 24; i++) {
			LinearLayout column = new LinearLayout(getActivity());
			column.setOrientation(LinearLayout.VERTICAL);
			column.setGravity(Gravity.BOTTOM);
			View slowBar = new View(getActivity());
			slowBar.setBackgroundResource(R.color.hiking_slow_bar);
			// Example: with height 200 and max 500, an hour with 150 slow and 100 fast steps gets
			// a 60 px slow bar over a 40 px fast bar; integer division rounds down.
			column.addView(slowBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, slow[i] * height / max));
			View fastBar = new View(getActivity());
			fastBar.setBackgroundResource(R.color.hiking_fast_bar);
			column.addView(fastBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fast[i] * height / max));
			// Zero width with weight 1 gives all 24 columns an equal share of the row's width; the
			// 1 px side margins leave gaps between them.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			params.setMargins(1, 0, 1, 0);
			mHourBars.addView(column, params);
		}
	}

	/**
	 * Appends the next ten days (today and the days with steps, newest first); "more" goes away
	 * with the last page.
	 */
	private void addHistoryPage() {
		// Closed by this method after the loop; each page number asks the dao for the next
		// PAGE_COUNT rows.
		Cursor cursor = DailyStepsDao.getIntance(getActivity()).queryDailyStepsDateByPage(getActivity(), mHistoryPage);
		int count = 0;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		while (cursor.moveToNext()) {
			// Each cursor row becomes a DailyStepsModel, so history rows read the same getters as
			// today's page.
			DailyStepsModel day = new DailyStepsModel(getActivity(), cursor);
			View row = inflater.inflate(R.layout.item_hikiinghelper_steps_history, mHistoryList, false);
			((TextView) row.findViewById(R.id.steps_history_date)).setText(DateTool.getMMDDStrToDateTwo(day.getDate()));
			((TextView) row.findViewById(R.id.steps_history_steps)).setText(String.valueOf(day.getTolal_f() + day.getTolal_s()));
			((TextView) row.findViewById(R.id.steps_history_goal)).setText(String.valueOf(day.getGoal()));
			mHistoryList.addView(row);
			count++;
		}
		cursor.close();
		// A page with fewer than PAGE_COUNT rows is taken as the last. When the total is an exact
		// multiple of 10, the button stays after the final full page, and one more tap returns
		// zero rows and hides it.
		mHistoryMore.setVisibility(count < PAGE_COUNT ? View.GONE : View.VISIBLE);
	}
}
