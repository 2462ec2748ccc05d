/*
 * Base activity that replaces the support action bar's content with an inflated custom view. The
 * view is either a title bar with left, right-icon and right-text buttons, or a search bar. Each
 * init call inflates a fresh view and stores its child views in fields, and the getters and
 * listener setters then use those fields. An init method must therefore run before them.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;

/**
 * <p>带标题栏的Activity基类. 标题栏是ActionBar的自定义View, id与BaseTitleFragment的标题栏相同:
 * tv_title 标题, btn_title_left 返回, btn_title_right 右侧图标按钮, btn_title_right_text 右侧文字按钮.
 * 每次init*ActionBar都换一个新的View, 之后要重新设置按钮的监听.
 */
public class BaseActionBarActivity extends AppCompatActivity {

	protected TextView ibLeft;
	protected ImageButton ibRight;
	protected TextView tvRight;
	private EditText mSearchEdit;
	private ImageView mSearchIcon;
	private Button mConfirmButton;

	public void initActionBar(String strTitle, int visibleLeft) {
		// 右侧按钮隐藏, 不设图标
		initActionBar(strTitle, visibleLeft, View.GONE, 0);
	}

	@SuppressLint("InflateParams")
	public void initActionBar(String strTitle, int visibleLeft,
			int visibleRight, int rightResourceId) {
		// Inflated with no parent because setCustomView attaches it with its own layout params.
		View titleView = getLayoutInflater().inflate(R.layout.action_bar_title, null);
		setActionBarView(titleView);
		TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_title);
		ibLeft = (TextView) titleView.findViewById(R.id.btn_title_left);
		ibRight = (ImageButton) titleView.findViewById(R.id.btn_title_right);
		tvRight = (TextView) titleView.findViewById(R.id.btn_title_right_text);
		// 0 保留布局里的图标
		if (rightResourceId != 0) {
			ibRight.setImageResource(rightResourceId);
		}
		tvTitle.setText(strTitle);
		ibLeft.setVisibility(visibleLeft);
		ibRight.setVisibility(visibleRight);
		// The text button is always hidden here; initCustomActionBar shows it afterwards.
		tvRight.setVisibility(View.GONE);
	}

	/**
	 * 右侧是文字按钮的标题栏
	 * @param leftText 左侧按钮的文字, null或""时是默认的返回样式
	 */
	public void initCustomActionBar(String strTitle, String leftText,
			int visibleLeft, String rightText) {
		// Builds the base bar with the right icon button hidden, then sets the texts and shows the
		// right text button.
		initActionBar(strTitle, visibleLeft);
		if (!TextUtils.isEmpty(leftText)) {
			ibLeft.setText(leftText);
		}
		tvRight.setText(rightText);
		tvRight.setVisibility(View.VISIBLE);
	}

	/**
	 * 标题栏换成搜索框, 用getmSearchEdit(), getmSearchIcon(), getConfirmButton()取其中的View
	 */
	@SuppressLint("InflateParams")
	public void initSearchActionBar(String hint) {
		View searchView = getLayoutInflater().inflate(R.layout.action_bar_search, null);
		setActionBarView(searchView);
		mSearchEdit = (EditText) searchView.findViewById(R.id.action_search_edit);
		mSearchIcon = (ImageView) searchView.findViewById(R.id.action_search_icon);
		mConfirmButton = (Button) searchView.findViewById(R.id.action_search_confirm);
		mSearchEdit.setHint(hint);
	}

	private void setActionBarView(View view) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// setDisplayOptions replaces the whole flag set, so after this call only the custom view
		// is displayed, without the home icon or system title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// 添加自定义标题栏
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		// MATCH_PARENT in both directions lets the custom view fill the bar.
		actionBar.setCustomView(view, lp);
	}

	/**
	 * Null until initSearchActionBar has run.
	 */
	public EditText getmSearchEdit() {
		return mSearchEdit;
	}

	public ImageView getmSearchIcon() {
		return mSearchIcon;
	}

	public Button getConfirmButton() {
		return mConfirmButton;
	}

	/**
	 * Acts on the button from the most recent initActionBar or initCustomActionBar.
	 * initSearchActionBar does not update these fields, and before any init call they are null.
	 */
	public void setBtnLeftOnClickListener(View.OnClickListener listener) {
		ibLeft.setOnClickListener(listener);
	}

	public void setBtnRightOnClickListener(View.OnClickListener listener) {
		ibRight.setOnClickListener(listener);
	}

	public void setTextRightOnClickListener(View.OnClickListener listener) {
		tvRight.setOnClickListener(listener);
	}

}
