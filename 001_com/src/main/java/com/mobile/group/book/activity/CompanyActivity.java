/*
 * Lets the user browse a unit hierarchy one level at a time. Each level is a CompanyListFragment
 * built from ecId and parentId and stacked on the fragment back stack. A row of breadcrumb
 * TextViews in mNavigationLayout names the levels opened below the root title. Tapping a
 * breadcrumb, tapping the root title or pressing Back pops as many fragments as it removes
 * breadcrumbs, so the code assumes one stacked fragment per breadcrumb plus the root. parentId
 * follows the level now shown, and a contact change reported by a child screen is passed back to
 * the caller on exit.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.adapter.PersonAdapter;
import com.mobile.group.book.fragment.CompanyListFragment;
import com.umeng.analytics.MobclickAgent;

public class CompanyActivity extends BaseHttpActivity {

	public TextView mFirstTitle;
	public LinearLayout mNavigationLayout;
	private HorizontalScrollView mHorizontalScrollView;
	private Handler handler = new Handler();
	/**
	 * Request code a child screen must be started with for its returned data to set
	 * localPersonIsChanged.
	 */
	public static final int REQUESTCODE = 0x0304;
	public FragmentManager mFragmentManager;

	private String ecId;
	private String parentId;

	/**
	 * Once set, every exit path returns RESULT_OK with an empty Intent instead of no data, so a
	 * caller that tests data for null can tell a contact changed.
	 */
	private boolean localPersonIsChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_company);

		findViewById(R.id.select_panel).setVisibility(View.GONE);
		// The starting Intent must carry extras; otherwise getExtras() returns null and these
		// lines throw.
		ecId = this.getIntent().getExtras().getString("id");
		parentId = this.getIntent().getExtras().getString("parentId");

		initActionBar("单位", 0, 0, R.drawable.btn_search_white_selector);
		super.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (localPersonIsChanged) {
					Intent changeIntent = new Intent();
					setResult(RESULT_OK, changeIntent);
				} else {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		super.setBtnRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CompanyActivity.this,
						SearchActivity.class));
			}
		});

		mNavigationLayout = (LinearLayout) findViewById(R.id.container);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizotal_scrollview);
		mFirstTitle = (TextView) findViewById(R.id.first_title);

		mFirstTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int childcount = mNavigationLayout.getChildCount();
				// With breadcrumbs open, tapping the root title goes back to the root level:
				// popping childcount entries leaves only the root fragment, e.g. two breadcrumbs
				// pop two of three entries. With none open, it acts like Back.
				if (childcount > 0) {
					// 获得parentId;
					parentId = v.getTag().toString();
					// 1.移除fragment展示的数据
					for (int i = 0; i < childcount; i++) {
						mFragmentManager.popBackStack();
					}
					// 2.移除navigation 里面的textview
					mNavigationLayout.removeAllViews();
				} else {
					if (localPersonIsChanged) {
						Intent changeIntent = new Intent();
						setResult(RESULT_OK, changeIntent);
					} else {
						setResult(RESULT_OK);
					}
					finish();
				}
			}
		});

		mFirstTitle.setText(this.getIntent().getExtras().getString("display"));
		// The root title's tag keeps the starting parentId so it can be restored once the last
		// breadcrumb is gone.
		mFirstTitle.setTag(parentId);
		initFragment(ecId, parentId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化fragment
	 */
	public void initFragment(String ecId, String parentId) {
		// Each level is added on top of the current one and put on the back stack, so every later
		// pop removes exactly one level. The root level added in onCreate is stacked too, which is
		// why the Back key finishes the activity itself rather than popping it.
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		CompanyListFragment companyListFragment = new CompanyListFragment();
		Bundle args = new Bundle();
		args.putString("ecId", ecId);
		args.putString("parentId", parentId);
		companyListFragment.setArguments(args);
		transaction.add(R.id.fragment_content, companyListFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE && data != null) {
			localPersonIsChanged = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("InflateParams")
	public void addNavigation(final PersonAdapter.ViewHolder holder) {
		String title = holder.name.getText().toString();
		LayoutInflater mInflater = LayoutInflater.from(this);
		TextView textView = (TextView) mInflater.inflate(
				R.layout.textview_navigation, null);
		textView.setText(title);
		textView.setTag(holder.id);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获得parentId
				parentId = v.getTag().toString();
				if (!isLastIndexInLayout(v)) {
					// 1.移除textView后面的textView
					// 2.fragment_content内容更改
					removeAfterViews(v);
				}
			}
		});
		mNavigationLayout.addView(textView);
		// Posted so the scroll runs after the new view is laid out; done at once, the scroll range
		// would not yet include it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * True only when v is the rightmost breadcrumb: with three children, v at index 2 gives true,
	 * at index 0 false, and a view not in the layout false.
	 */
	private boolean isLastIndexInLayout(View v) {
		boolean isLastIndex = false;
		int count = mNavigationLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			if (v == mNavigationLayout.getChildAt(i) && i == count - 1) {
				isLastIndex = true;
				break;
			}
		}
		return isLastIndex;
	}

	public void removeAfterViews(View v) {
		int count = mNavigationLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			if (v == mNavigationLayout.getChildAt(i)) {
				// For count 4 and a tap at index 1, views 2 and 3 are removed and two fragments
				// popped, leaving the tapped level on top.
				mNavigationLayout.removeViews(i + 1, (count - i - 1));
				for (int j = 0; j < count - i - 1; j++) {
					mFragmentManager.popBackStack();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mNavigationLayout.getChildCount() > 0) {
			mNavigationLayout
					.removeViewAt(mNavigationLayout.getChildCount() - 1);

			// The new rightmost breadcrumb's tag, or the root title's tag when none remain,
			// becomes the current parent.
			parentId = mNavigationLayout.getChildCount() > 0 ? mNavigationLayout
					.getChildAt(mNavigationLayout.getChildCount() - 1).getTag()
					.toString() : mFirstTitle.getTag().toString();
			mFragmentManager.popBackStack();
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (localPersonIsChanged) {
				Intent changeIntent = new Intent();
				setResult(RESULT_OK, changeIntent);
			} else {
				setResult(RESULT_OK);
			}
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
