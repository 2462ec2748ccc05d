/*
 * Collects conference participants and asks the server to create the call. addUsers parses and
 * de-duplicates entries into the parallel mobiles and names lists, then refreshes the shared
 * onLineUserSize, the count label and the grid. createMeeting submits every collected number, and
 * handle and onError turn the CREATEMEETING reply into a status line. Picking people from the
 * contact picker resubmits only when at least one new number was added.
 */
package com.mobile.group.book.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电话会议(最多9人, 含自己)
 * <p>参会人来自intent的users: "name#mobile,name#mobile", 不含自己, 名字可为空, 整串可为"".
 * 进入后以CREATEMEETING创建会议, 由服务器呼叫各参会人; "添加参会人"以SelectContactsActivity(is_from_manycall)选人,
 * 选回的人加入会议后重新提交CREATEMEETING.
 */
public class MeetingCallActivity extends BaseHttpActivity implements OnClickListener {

	/**
	 * 正在进行的会议中(除自己外)的人数, 没有会议时为0. 选人页以9 - onLineUserSize限制可选人数.
	 */
	public static int onLineUserSize = 0;

	private static final int REQUEST_ADD_PERSON = 1;

	private TextView mTitleView;
	private TextView mStatusView;
	private TextView mPersonCount;
	private GridView mPersonGrid;
	private PersonAdapter mAdapter;
	/** 参会人的手机号 */
	private List<String> mobiles = new ArrayList<String>();
	/** 参会人的名字, 与mobiles一一对应 */
	private List<String> names = new ArrayList<String>();
	private String myName;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_call_activity);
		initActionBar("电话会议", View.VISIBLE);
		setBtnLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleView = (TextView) findViewById(R.id.meeting_title);
		mStatusView = (TextView) findViewById(R.id.meeting_status);
		mPersonCount = (TextView) findViewById(R.id.person_count);
		mPersonGrid = (GridView) findViewById(R.id.meeting_person_grid);
		findViewById(R.id.meeting_add_person).setOnClickListener(this);
		mAdapter = new PersonAdapter();
		mPersonGrid.setAdapter(mAdapter);

		// Falls back to the phone number when the contacts table has no name, so the title is
		// never built from an empty name.
		String myPhone = Preferences.getPhone(this);
		myName = PersonDao.getIntance(this).getNameByTerminalId(myPhone);
		if (TextUtils.isEmpty(myName)) {
			myName = myPhone;
		}
		title = myName + "的电话会议";
		mTitleView.setText(title);

		addUsers(getIntent().getStringExtra("users"));
		// With nobody to call, no request is sent and the status asks the user to add people.
		if (mobiles.size() > 0) {
			createMeeting();
		} else {
			mStatusView.setText("请添加参会人");
		}
	}

	/**
	 * 把"name#mobile,name#mobile"中还不在会议里的人加入参会人, 返回新加入的人数
	 */
	private int addUsers(String users) {
		int count = 0;
		if (!TextUtils.isEmpty(users)) {
			String myPhone = Preferences.getPhone(this);
			for (String user : users.split(",")) {
				// lastIndexOf lets a name contain '#': "a#b#123" gives name "a#b" and mobile
				// "123". "#123" gives index 0, so the name is empty, and an entry without '#'
				// gives index -1, so the whole entry is the mobile.
				int index = user.lastIndexOf("#");
				String mobile = user.substring(index + 1);
				// Blank numbers, the user's own number and numbers already listed are skipped, so
				// the returned count holds only newcomers.
				if (TextUtils.isEmpty(mobile) || mobile.equals(myPhone) || mobiles.contains(mobile)) {
					continue;
				}
				mobiles.add(mobile);
				names.add(index > 0 ? user.substring(0, index) : "");
				count++;
			}
		}
		// Set on every call, even when nothing is new, so it always equals the size of the list.
		onLineUserSize = mobiles.size();
		mPersonCount.setText("参会人(" + mobiles.size() + ")");
		mAdapter.notifyDataSetChanged();
		return count;
	}

	/**
	 * 以全部参会人(手机号, 分号相隔)提交会议
	 */
	private void createMeeting() {
		mStatusView.setText("正在创建会议...");
		// The whole list is joined, for example three people give "a;b;c", so a resubmission after
		// adding people carries everyone, not just the newcomers.
		paramaters = ParamUtils.createMeeting(Preferences.getUserToken(this), myName, title,
				TextUtils.join(";", mobiles));
		sendRequest(HttpInterface.CREATEMEETING, true, "正在创建会议...");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.meeting_add_person:
			Intent intent = new Intent(this, SelectContactsActivity.class);
			intent.putExtra("choice_mode", "multi");
			intent.putExtra("is_from_manycall", true);
			startActivityForResult(intent, REQUEST_ADD_PERSON);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker must echo is_from_manycall back; results without it are ignored.
		if (requestCode == REQUEST_ADD_PERSON && resultCode == RESULT_OK && data != null
				&& data.getBooleanExtra("is_from_manycall", false)) {
			if (addUsers(data.getStringExtra("users")) > 0) {
				createMeeting();
			}
		}
	}

	@Override
	public void handle(HttpInterface httpInterface, String data) throws JSONException {
		super.handle(httpInterface, data);
		switch (httpInterface) {
		case CREATEMEETING:
			JSONObject jo = new JSONObject(data);
			// Only a flag of "0" counts as success; a missing flag reads as an empty string
			// through optString and is reported as a failure.
			if ("0".equals(jo.optString("flag"))) {
				mStatusView.setText("会议已创建，请留意来电");
			} else {
				mStatusView.setText("创建会议失败");
				ToastUtil.showShortToast(this, "创建会议失败，请稍后再试");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onError(HttpInterface httpInterface, int dec, String result) {
		super.onError(httpInterface, dec, result);
		if (httpInterface == HttpInterface.CREATEMEETING) {
			mStatusView.setText("创建会议失败");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reset so the shared count does not outlive this screen.
		onLineUserSize = 0;
	}

	/**
	 * Grid backed directly by mobiles and names; the notifyDataSetChanged call in addUsers redraws
	 * it after each change.
	 */
	class PersonAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mobiles.size();
		}

		@Override
		public String getItem(int position) {
			return mobiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MeetingCallActivity.this).inflate(
						R.layout.group_chat_info_person_item, parent, false);
			}
			ImageView avator = (ImageView) convertView.findViewById(R.id.avator);
			TextView name = (TextView) convertView.findViewById(R.id.person_name);
			String mobile = mobiles.get(position);
			// Shows the number when the name is empty, such as for entries given without a name.
			name.setText(TextUtils.isEmpty(names.get(position)) ? mobile : names.get(position));
			CommonMethod.getAvatorByPhone(MeetingCallActivity.this, mobile, names.get(position), avator, name);
			return convertView;
		}
	}
}
