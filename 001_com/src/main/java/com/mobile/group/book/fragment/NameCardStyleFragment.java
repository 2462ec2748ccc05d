/*
 * Builds one business-card preview page for the phone number passed in the host activity's intent,
 * and lets the user pick that page's layout as the saved card style. onCreateView uses the
 * "position" argument to choose a layout, then fills it through setContentNewer. It shows the
 * check mark if the saved style equals this position. A tap calls setChecked, which makes the host
 * activity clear every page's state before this page is marked and saved. Card data comes first
 * from the ContactsDao card lookup; if that finds no row, it comes from the system contacts Data
 * table; if that also fails, a default avatar and the number's last four digits are shown.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.NameCardStyleActivity;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.AvatarLoader;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;

import java.io.File;
import java.util.List;

public class NameCardStyleFragment extends Fragment {
	/**
	 * Set in onAttach; the cast there means the host must be a NameCardStyleActivity, otherwise
	 * attaching throws ClassCastException.
	 */
	private NameCardStyleActivity mActivity;
	public View v = null;
	public boolean isSelected;
	public TextView tv;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (NameCardStyleActivity) activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Positions do not map to layout numbers in order: 0 inflates namecard2 and 1 inflates
		// namecard1, while 2 and 3 match their numbers.
		final int position = getArguments().getInt("position");
		switch (position) {
		case 0:
			v = inflater.inflate(R.layout.layout_namecard2, null);
			break;
		case 1:
			v = inflater.inflate(R.layout.layout_namecard1, null);
			break;
		case 2:
			v = inflater.inflate(R.layout.layout_namecard3, null);
			break;
		case 3:
			v = inflater.inflate(R.layout.layout_namecard4, null);
			break;
		default:
			v = new View(getActivity());
			break;
		}
		tv = (TextView) v.findViewById(R.id.name_text);
		tv.setVisibility(View.VISIBLE);
		String phone = mActivity.getIntent().getExtras().getString("phone");
		setContentNewer(v, Preferences.getPhone(getActivity()), phone);

		// The saved style is compared on every view creation, so a page rebuilt after scrolling
		// away shows its check mark again.
		if (Preferences.getNameCardStyle(mActivity) == getArguments().getInt(
				"position")) {
			setChecked(tv, position);
		}
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setChecked(tv, position);
			}
		});

		return v;
	}

	private void setChecked(TextView tv, int position) {
		// Clearing all pages first keeps a single check mark across the pager; only then is this
		// page marked.
		mActivity.clearState();
		isSelected = true;
		Drawable drawable = getResources().getDrawable(
				R.drawable.ic_namecard_selectd);
		// setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to its
		// minimum size first; without this the icon would have empty bounds.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tv.setCompoundDrawables(null, null, drawable, null);
		// Both the position and the label text are saved, so the stored style names the layout
		// that was picked.
		Preferences
				.saveNameCardStyle(mActivity, position, tv.getText().toString());
	}
	private boolean setContentNewer(View v, String sNum, String phone) {
		List<String> deptList = null;
		Boolean bFound = false;
		ImageView iv = (ImageView) v.findViewById(R.id.imagePotrait);
		try {
			Cursor personCursor = ContactsDao.getIntance(mActivity).getCardInfo(mActivity,
					phone);
			
			// Only the first matching row is used.
			if (personCursor != null && personCursor.moveToFirst()) {
				
				String sName = personCursor.getString(personCursor
						.getColumnIndex("NAME"));
				
				String sTitle = personCursor.getString(personCursor
						.getColumnIndex("DUTY"));
				String sID = personCursor.getString(personCursor
						.getColumnIndex("ID"));
				String sECID = personCursor.getString(personCursor
						.getColumnIndex("EC_ID"));
				String sLogo = personCursor.getString(personCursor
						.getColumnIndex("LOGO"));
				// Department names are looked up only when the card row has an ID; index 0 later
				// fills the enterprise-name field and index 1 fills the department field.
				if (!StringUtils.isEmpty(sID))
					deptList = CommonMethod.getFullDeptNameById(mActivity,sID);
				if (!StringUtils.isEmpty(sECID) && !StringUtils.isEmpty(sLogo)) {
					// The avatar file path is built from the EC id and logo; if that file gives no
					// bitmap, or either value is empty, a default avatar made from the name is
					// shown.
					Bitmap b = FileUtils.getAvatarFile(FileUtils
							.getAvatarFilePath(sECID, sLogo));
					if (b == null) {
						Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(
								mActivity, sName, iv);
						iv.setImageBitmap(bitmap);
					} else {
						iv.setImageBitmap(b);
					}
				} else {
					Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(
							mActivity, sName, iv);
					iv.setImageBitmap(bitmap);
				}
				
				ImageView logo = (ImageView) v.findViewById(R.id.logo);
				if (!StringUtils.isEmpty(sECID)) {
					// The enterprise logo file is the EC id plus "1" under PHOTOPATH; for EC id
					// "88" that is PHOTOPATH/881. If no such file exists, the logo view keeps its
					// layout image.
					String ecLogoPath = GroupBook.PHOTOPATH
							+ "/"  + sECID + "1";
					if (new File(ecLogoPath).exists()) {
						Bitmap b = BitmapFactory.decodeFile(ecLogoPath);
						logo.setImageBitmap(b);
					}

				} else {
					logo.setImageResource(R.drawable.bg_logo);
				}
				TextView txtName = (TextView) v.findViewById(R.id.textName);
				txtName.setText(sName);
				TextView txtTitle = (TextView) v.findViewById(R.id.textTitle);
				txtTitle.setText(sTitle);
				TextView txtDep = (TextView) v
						.findViewById(R.id.textDepartment);
				TextView txtEcName = (TextView) v.findViewById(R.id.textEcName);
				if(deptList != null && deptList.size()>0){
					txtEcName.setText(deptList.get(0));
				}
				if (deptList != null && deptList.size() > 1) {
					txtDep.setText(deptList.get(1));
				}
			}else{
				// Fallback lookup in the system contacts: Data rows whose number equals the phone
				// string exactly and whose mimetype is a phone entry.
				Cursor localCursor = mActivity.getContentResolver()
						.query(ContactsContract.Data.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.NUMBER
										+ " = ?"
										+ " and mimetype = 'vnd.android.cursor.item/"
										+ "phone_v2" + "'", new String[] { phone }, null);
				if(localCursor.getCount()>0&&localCursor.moveToFirst()){
					String sName = localCursor.getString(localCursor
							.getColumnIndex("display_name"));
					TextView txtName = (TextView) v.findViewById(R.id.textName);
					txtName.setText(sName);
					// The holder carries the contact id, the name and both target views, so
					// AvatarLoader can fill the portrait; downAvatarAuto is off.
					AvatarLoader.AvatarHolder holder = new AvatarLoader.AvatarHolder();
					holder.personOrContactId = localCursor.getString(localCursor
							.getColumnIndex("contact_id"));
					holder.personname = sName;
					holder.ctx = mActivity;
					holder.targetImage = iv;
					holder.uiNameHolder = txtName;
					holder.downAvatarAuto = false;
					AvatarLoader.getInstance().processAvator(mActivity, holder);
				}else{
					Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(
							mActivity, "某某", iv);
					iv.setImageBitmap(bitmap);
					TextView txtName = (TextView) v.findViewById(R.id.textName);
					// The name view gets the number's tail: "13800001234" shows "1234", and a
					// number of four characters or fewer is shown whole.
					txtName.setText(phone.substring(phone.length()>4? phone.length()-4:0));
				}
				localCursor.close();
			}
			personCursor.close();
			ImageView imgCallStatus = (ImageView) v
					.findViewById(R.id.imgCallStatus);
			// Not every card layout has a call-status icon, so it is hidden only where one is
			// found.
			if (imgCallStatus != null)
				imgCallStatus.setVisibility(View.INVISIBLE);
		} catch (Exception e) {

			// Any failure while filling is printed, and the card stays as far as it got.
			e.printStackTrace();
		}
		return bFound;
	}
}
