/*
 * Base fragment that fills a shared title bar inside mRootView: a title text plus left, right and
 * middle controls whose visibility and images the caller picks. It also has setters that attach
 * click handlers to those controls.
 */
package com.mobile.group.book.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mobile.group.book.R;

public class BaseTitleFragment extends Fragment {

	protected TextView ibLeft;
	protected ImageButton ibRight;
	protected ImageButton ibMiddle;
	public View mRootView;
	private View titleView;

	/**
	 * Shows the title and, per visibleLeft, the left control; the right and middle buttons are
	 * hidden.
	 */
	public void initActionBar(String strTitle, int visibleLeft) {
		initActionBar(strTitle, visibleLeft, View.GONE, 0);
	}

	public void initActionBar(String strTitle, int visibleLeft,
			int visibleRight, int rightResourceId) {
		initActionBar(strTitle, visibleLeft, visibleRight, View.GONE,
				rightResourceId, 0);
	}

	public View getTitleView() {
		return titleView;
	}

	/**
	 * mRootView must be set and contain action_title with its child views before this runs. The
	 * click-listener setters use the fields assigned here, so this must run first. A resource id
	 * of 0 keeps the layout's own image.
	 */
	public void initActionBar(String strTitle, int visibleLeft,
			int visibleRight, int visibleMiddle, int rightResourceId,
			int middleResourceId) {
		titleView = mRootView.findViewById(R.id.action_title);
		TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_title);
		ibLeft = (TextView) titleView.findViewById(R.id.btn_title_left);
		ibRight = (ImageButton) titleView.findViewById(R.id.btn_title_right);
		if (rightResourceId != 0) {
			ibRight.setImageResource(rightResourceId);
		}
		ibMiddle = (ImageButton) titleView.findViewById(R.id.btn_title_middle);
		if (middleResourceId != 0) {
			ibMiddle.setImageResource(middleResourceId);
		}
		tvTitle.setText(strTitle);
		ibLeft.setVisibility(visibleLeft);
		ibRight.setVisibility(visibleRight);
		ibMiddle.setVisibility(visibleMiddle);
	}

	public void setBtnLeftOnClickListener(View.OnClickListener listener) {
		ibLeft.setOnClickListener(listener);
	}

	public void setBtnRightOnClickListener(View.OnClickListener listener) {
		ibRight.setOnClickListener(listener);
	}
	
	public void setBtnMiddleOnClickListener(View.OnClickListener listener) {
		ibMiddle.setOnClickListener(listener);
	}

}
