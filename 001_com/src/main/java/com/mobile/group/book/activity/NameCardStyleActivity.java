/*
 * Lets the user page through STYLE_SIZE call-card styles in a ViewPager, one NameCardStyleFragment
 * per page, with a row of dots marking the current page. The pager opens on the page stored by
 * Preferences.getNameCardStyle. clearState reaches whichever fragments the pager has created and
 * resets each one's check mark and isSelected flag.
 */
package com.mobile.group.book.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.fragment.NameCardStyleFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NameCardStyleActivity extends BaseActionBarActivity {

	/**
	 * Sets both the page count and the number of dots; 4 gives pages 0 to 3.
	 */
	public static final int STYLE_SIZE = 4;

	private LinearLayout mLinearLayout;
	
	private ImageView[] mDotsImage;
	
	private SectionsPagerAdapter mSectionsPagerAdapter;

	private ViewPager mViewPager;
	
	/**
	 * Filled by getItem as the adapter creates fragments, and cleared in initView before the
	 * adapter is set.
	 */
	List<NameCardStyleFragment> fragmentList = new ArrayList<NameCardStyleFragment>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_namecard_style);
		initView();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void initView() {
		initActionBar( "来电名片", 0 );
		setBtnLeftOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				NameCardStyleActivity.this.finish();
			}
		} );

		mLinearLayout = (LinearLayout) findViewById( R.id.point_layout );
		initDots();

		mViewPager = (ViewPager) findViewById( R.id.pager );
		fragmentList.clear();
		mSectionsPagerAdapter = new SectionsPagerAdapter( getSupportFragmentManager() );
		mViewPager.setAdapter( mSectionsPagerAdapter );
		// The listener is registered before the stored page is selected, so that selection can
		// move the highlight off the first dot.
		mViewPager.setOnPageChangeListener( new MyOnPageChangeListener() );
		
		// The stored value is used directly as a page index and has to fall in 0 to STYLE_SIZE -
		// 1.
		mViewPager.setCurrentItem(Preferences.getNameCardStyle(this));

	}

	private void initDots() {
		mDotsImage = new ImageView[STYLE_SIZE];
		for ( int i = 0; i < STYLE_SIZE; i++ ) {
			ImageView imageView = new ImageView( this );
			LinearLayout.LayoutParams param;
			param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT );
			// The margin is in raw pixels, not dp.
			param.leftMargin = 5;
			imageView.setLayoutParams( param );
			mDotsImage[i] = imageView;
			// Dot 0 starts highlighted; onPageSelected moves the highlight when another page is
			// chosen.
			if ( i == 0 ) {
				mDotsImage[i].setBackgroundResource( R.drawable.ic_point_selected );
			} else {
				mDotsImage[i].setBackgroundResource( R.drawable.ic_point_normal );
			}
			mLinearLayout.addView( mDotsImage[i] );
		}
	}

	public void clearState() {
		int size = mSectionsPagerAdapter.getCount();

		Drawable normal = getResources().getDrawable( R.drawable.ic_namecard_normal );
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// minimum size first.
		normal.setBounds( 0, 0, normal.getMinimumWidth(), normal.getMinimumHeight() );

		for ( int i = 0; i < size; i++ ) {
			// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>".
			// getItemId is not overridden, so the item id equals the position, and this rebuilds
			// the tag of page i.
			NameCardStyleFragment f = (NameCardStyleFragment) getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + mViewPager.getId() + ":" + mSectionsPagerAdapter.getItemId( i ) );
			// Pages that are not yet created, or whose view has been destroyed, are skipped.
			if ( f == null || f.getView() == null ) {
				continue;
			}
			TextView tv = (TextView) f.getView().findViewById( R.id.name_text );
			tv.setCompoundDrawables( null, null, normal, null );
			f.isSelected = false;
		}
		
	}
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter( FragmentManager fm ) {
			super( fm );
		}

		@Override
		public NameCardStyleFragment getItem( int position ) {
			// Each fragment learns its page through the "position" argument.
			NameCardStyleFragment f = new NameCardStyleFragment();
			Bundle bundle = new Bundle();
			bundle.putInt( "position", position );
			f.setArguments( bundle );
			fragmentList.add(f);
			return f;
		}

		@Override
		public int getCount() {
			return STYLE_SIZE;
		}

	}

	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged( int state ) {
		}

		@Override
		public void onPageScrolled( int arg0, float arg1, int arg2 ) {
		}

		@Override
		public void onPageSelected( int position ) {
			// For position 2 of 4, dot 2 is highlighted and dots 0, 1 and 3 are set back to
			// normal.
			for ( int i = 0; i < mDotsImage.length; i++ ) {
				mDotsImage[position].setBackgroundResource( R.drawable.ic_point_selected );
				if ( position != i ) {
					mDotsImage[i].setBackgroundResource( R.drawable.ic_point_normal );
				}
			}
		}

	}

}
