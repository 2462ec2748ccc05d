/*
 * Shows the public contact types in a root ContactPublicFragment. When initFragment gets a type
 * name, it stacks a ContactPublicFragment for that type above the root and adds a matching
 * breadcrumb. Both levels go on the fragment back stack, so the root title and Back return to the
 * root with one pop and by clearing the breadcrumbs. A single onClick handles the root title and
 * both action bar buttons.
 */
package com.mobile.group.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.fragment.ContactPublicFragment;

public class ContactsPublicActivity extends BaseActionBarActivity implements View.OnClickListener {
	private LinearLayout mNavigationLayout;
	
	FragmentManager mFragmentManager;
	private TextView firstTitle;
	
	@Override
	protected void onCreate(Bundle mBundle) {
		super.onCreate(mBundle);
		setContentView(R.layout.fragment_company);
		initActionBar("公共", 0, 0, R.drawable.btn_search_white_selector);
		super.setBtnLeftOnClickListener(this);
		super.setBtnRightOnClickListener(this);
		firstTitle = (TextView)findViewById(R.id.first_title);
		firstTitle.setText("公共");
		firstTitle.setOnClickListener(this);
		mNavigationLayout = (LinearLayout) this.findViewById(R.id.container);

		mFragmentManager = getSupportFragmentManager();
		// A null type adds the root fragment with no arguments and no breadcrumb.
		initFragment(null);
		findViewById(R.id.select_panel).setVisibility(View.GONE);
	}

	public void initFragment(String typeName) {
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction mTransaction = mFragmentManager
				.beginTransaction();

		ContactPublicFragment mContactsFragment = new ContactPublicFragment();
		// Only a named type gets the TYPE argument and a breadcrumb tagged with the same name.
		if (typeName != null) {
			Bundle mBundle = new Bundle();
			mBundle.putString("TYPE", typeName);
			mContactsFragment.setArguments(mBundle);
			LayoutInflater mInflater = LayoutInflater.from(this);
			TextView textView = (TextView) mInflater.inflate(
					R.layout.textview_navigation, null);
			textView.setText(typeName);
			textView.setTag(typeName);
			mNavigationLayout.addView(textView);
		}
		mTransaction.add(R.id.fragment_content, mContactsFragment);
		mTransaction.addToBackStack(null);
		mTransaction.commit();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.btn_title_left:
				// No result is set before leaving.
				finish();
				break;
			case R.id.first_title:
				// A single pop is made, which returns to the root when one type level is open
				// above it.
				if(mNavigationLayout.getChildCount() > 0){
					mFragmentManager.popBackStack();
					mNavigationLayout.removeAllViews();
				}
				break;
			case R.id.btn_title_right:
				startActivity(new Intent(this,SearchActivity.class));
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// As in CompanyActivity: Back leaves a type list for the root, and closes the screen at the
		// root, whose fragment is on the back stack too.
		if (mNavigationLayout.getChildCount() > 0) {
			mFragmentManager.popBackStack();
			mNavigationLayout.removeAllViews();
		} else {
			finish();
		}
	}
	
}
