/*
 * Lets the user pick files from five category pages (documents, pictures, video, music, other)
 * held in a ViewPager. An underline indicator follows the pager, and five text labels jump
 * straight to their page. Selected paths live in the public mSelectPhotoPathList, which this class
 * only reads. setButtonText turns that list into a count and a total size on the two buttons, and
 * the confirm button hands the list back to the caller.
 */
package com.mobile.group.book.ott.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.ott.fragment.SelectFileDocFragment;
import com.mobile.group.book.ott.fragment.SelectFileMusicFragment;
import com.mobile.group.book.ott.fragment.SelectFileOtherFragment;
import com.mobile.group.book.ott.fragment.SelectFilePicFragment;
import com.mobile.group.book.ott.fragment.SelectFileVedioFragment;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.widget.UnderlinePageIndicator;

import java.io.File;
import java.util.ArrayList;

public class SelectMyFileActivity extends BaseHttpActivity implements View.OnClickListener{
	
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private UnderlinePageIndicator mPagerTabStrip;
	private ViewPager mViewPager;
	private TextView mDocTextView;
	private TextView mPicTextView;
	private TextView mVedioTextView;
	private TextView mMusicTextView;
	private TextView mOtherTextView;
	private Button mSelectButton;
	private Button mSelectedTextButton;
	
	/**
	 * Nothing in this class adds to this list; it is public so other code can fill it. The confirm
	 * case and setButtonText only read it.
	 */
	public ArrayList<String> mSelectPhotoPathList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ott_select_my_file);
		initActionBar("我的文件", 0);
		initView();
		// The left title button's clicks go to onClick, where the btn_title_left case finishes
		// without setting a result.
		setBtnLeftOnClickListener(this);
	}
	
	private void initView(){
		mSelectButton = (Button) findViewById(R.id.btn_select_confirm);
		mSelectButton.setOnClickListener(this);
		mSelectedTextButton = (Button) findViewById(R.id.btn_select_cancel);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mPagerTabStrip = (UnderlinePageIndicator) findViewById(R.id.indicator);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With five pages, a limit of 4 keeps every other page within range of whichever page is
        // shown, so once a page is created it stays alive while the user switches tabs.
        mViewPager.setOffscreenPageLimit(4);
        mSectionsPagerAdapter.notifyDataSetChanged();
        mPagerTabStrip.setViewPager(mViewPager);
        
        // Each label is wired to onClick, which maps it to the page index that getItem builds for
        // that category.
        mVedioTextView = (TextView) findViewById(R.id.vedio);
        mDocTextView = (TextView) findViewById(R.id.document);
        mPicTextView = (TextView) findViewById(R.id.picture);
        mMusicTextView = (TextView) findViewById(R.id.music);
        mOtherTextView = (TextView) findViewById(R.id.other);
        
        mVedioTextView.setOnClickListener(this);
        mDocTextView.setOnClickListener(this);
        mPicTextView.setOnClickListener(this);
        mMusicTextView.setOnClickListener(this);
        mOtherTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
            finish();
            break;
        case R.id.btn_select_confirm:
            Intent intent = new Intent();
            // The list is returned under "files" with result code 102; if nothing was picked the
            // caller gets an empty list.
            intent.putStringArrayListExtra("files", mSelectPhotoPathList);
            setResult(102, intent);
            finish();
            break;
        // These indices must match the getItem positions: document 0, picture 1, video 2, music 3,
        // other 4.
        case R.id.document:
        	mViewPager.setCurrentItem(0);
        	break;
        case R.id.picture:
        	mViewPager.setCurrentItem(1);
        	break;
        case R.id.vedio:
        	mViewPager.setCurrentItem(2);
        	break;
        case R.id.music:
        	mViewPager.setCurrentItem(3);
        	break;
        case R.id.other:
        	mViewPager.setCurrentItem(4);
        	break;
		}
	}

	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The pager calls this only for a page it has not yet created; each fragment is built by
		 * class name with no arguments.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = Fragment.instantiate(SelectMyFileActivity.this,
						SelectFileDocFragment.class.getName(), null);
				break;
			case 1:
				fragment = Fragment.instantiate(SelectMyFileActivity.this,
						SelectFilePicFragment.class.getName(), null);
				break;
			case 2:
				fragment = Fragment.instantiate(SelectMyFileActivity.this,
						SelectFileVedioFragment.class.getName(), null);
				break;
			case 3:
				fragment = Fragment.instantiate(SelectMyFileActivity.this,
						SelectFileMusicFragment.class.getName(), null);
				break;
			case 4:
				fragment = Fragment.instantiate(SelectMyFileActivity.this,
						SelectFileOtherFragment.class.getName(), null);
				break;
			// Positions outside 0 to 4 get a blank Fragment, but getCount never asks the pager for
			// them.
			default:
				fragment = new Fragment();
				break;
			}
			return fragment;
		}

		/**
		 * This count must stay in step with the getItem cases and the label cases in onClick.
		 */
		@Override
		public int getCount() {
			// Show 5 total pages.
			return 5;
		}
	}

	/**
	 * Sums the size of every selected path, and a path whose size lookup throws is logged and adds
	 * nothing. For example, files of 1024 and 2048 bytes give 3072, which is formatted into the
	 * size label while the confirm button shows the count 2. A path listed twice is counted and
	 * sized twice.
	 */
	public void setButtonText() {
		long size = 0;
		for (String p :mSelectPhotoPathList) {
			try {
				size += FileUtils.getFileSizes(new File(p));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String sizeStr = FileUtils.formatFileSize(size);
		mSelectButton.setText(getString(R.string.btn_select_file, mSelectPhotoPathList.size()));
		mSelectedTextButton.setText(getString(R.string.btn_selected_size_file, sizeStr));
	}
}
