/*
 * Shows a single photo-list fragment and collects the chosen paths in a public list that survives
 * recreation under the "photos" key. Confirm returns that list with result code 101, while cancel
 * clears it and closes without setting a result, so the caller gets the default cancelled result.
 */
package com.mobile.group.book.ott.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.ott.fragment.SelectPhotoListFragment;

import java.util.ArrayList;

public class SelectPhotoActivity extends BaseHttpActivity implements View.OnClickListener{
	
	private Button mSelectButton;
	public ArrayList<String> mSelectPhotoPathList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ott_select_photo);
		initActionBar("选择照片", 8);
		mSelectButton = (Button) findViewById(R.id.btn_select_confirm);
		mSelectButton.setOnClickListener(this);
		findViewById(R.id.btn_select_cancel).setOnClickListener(this);
		// The fragment is added only on first creation. On recreation the FragmentManager restores
		// the one already added, so adding it again would stack a second copy; only the saved list
		// is reloaded instead.
		if (savedInstanceState == null) {
			initFragment();
		} else {
			ArrayList<String> saved = savedInstanceState.getStringArrayList("photos");
			if (saved != null) {
				mSelectPhotoPathList.addAll(saved);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("photos", mSelectPhotoPathList);
	}
	
	
	public void initFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		SelectPhotoListFragment listFragment =  new SelectPhotoListFragment();
		Bundle args = new Bundle();
		listFragment.setArguments(args);
		ft.add(R.id.fragment_content, listFragment);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_select_confirm:
            Intent intent = new Intent();
            intent.putStringArrayListExtra("photos", mSelectPhotoPathList);
            setResult(101, intent);
            finish();
            break;
        case R.id.btn_select_cancel:
        	// Clearing here drops the selection. Because setResult is never called, the caller
        	// receives no paths.
        	mSelectPhotoPathList.clear();
            finish();
            break;
		}
	}
	
	public void setButtonText() {
		mSelectButton.setText(getString(R.string.btn_select_photos,
				mSelectPhotoPathList.size()));
	}


	@Override
	public void onBackPressed() {
		initActionBar("选择照片", 8);
		super.onBackPressed();
	}
}
