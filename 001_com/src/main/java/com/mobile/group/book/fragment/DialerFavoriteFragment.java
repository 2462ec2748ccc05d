/*
 * Shows the user's favorite contacts in three lists, local, company and public, and lets each
 * entry be opened, called, messaged, shared or removed. refreshData runs parseCommonUer on a
 * background thread, then applies the result on the UI thread. parseCommonUer builds company and
 * public entries straight from the CommonContactsDao rows, and resolves local entries by querying
 * the Android contacts provider for each stored contact id. Adapters are created once per list and
 * reused after that, and a list with no entries is hidden together with its three companion views.
 * Removing a favorite from the long-click menu reloads all lists, and the static flag
 * MainTabActivity.isCommonUserChanged triggers a reload on resume.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.ContactsDetailActivity;
import com.mobile.group.book.activity.DialogStrangeNumberActivity;
import com.mobile.group.book.activity.LocalContactsDetailActivity;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.adapter.DialerFavoriteAdapter;
import com.mobile.group.book.bean.DialerFavoriteBean;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.widget.AlertUtils;
import com.mobile.group.book.widget.ScrollViewChangeListener;
import com.mobile.group.book.widget.ScrollViewScrollCanListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the item-click listener for all three lists, and as both the scroll-change and touch
 * listener of the surrounding ScrollViewScrollCanListener.
 */
public class DialerFavoriteFragment extends Fragment implements
		AdapterView.OnItemClickListener, ScrollViewChangeListener, View.OnTouchListener {
	/**
	 * Set in onAttach and used by the background loader, the dialogs and every intent; the cast
	 * there throws unless the host is a MainTabActivity.
	 */
	private MainTabActivity mActivity;
	private String[] arr = null;
	private String[] numbers = null;
	private int onItemClickType = 0;

	/**
	 * Bound in onCreateView and changed only on the UI thread, inside the runnable posted by
	 * refreshData.
	 */
	private ListView companyListView;
	private ListView localListView;
	private ListView publicListView;

	protected static final String PRE_TAG = "<font color='#a3a3a3'>";
	protected static final String POST_TAG = "</font>";
	private int shortNumberPosition = -1;
	/**
	 * Each adapter starts null and is created by the first non-empty load of its list; later loads
	 * only swap data. The int given to each constructor (1 local, 2 company, 3 public) returns as
	 * ViewHolder.type in onItemClick.
	 */
	private DialerFavoriteAdapter localAdapter;
	private DialerFavoriteAdapter companyAdapter;
	private DialerFavoriteAdapter publicAdapter;
	public static final int sInt = 231;

	@Override
	public void onAttach(Activity activity) {
		mActivity = (MainTabActivity) activity;
		super.onAttach(activity);
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Reloads only when the change flag is set, then clears the flag so later resumes do not
		// reload again.
		if(MainTabActivity.isCommonUserChanged){
			refreshData();
			MainTabActivity.isCommonUserChanged = false;
		}
		super.onResume();
	}

	private void refreshData() {
		// The DAO and contacts-provider reads run off the UI thread; only the view updates below
		// are posted back to it.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final Map<String, List<DialerFavoriteBean>> allData = parseCommonUer();
				// A missing key yields null, which the checks below treat like an empty list;
				// parseCommonUer leaves out the public key when the favorites cursor is empty.
				final List<DialerFavoriteBean> localList = allData.get("本地");
				final List<DialerFavoriteBean> companyList = allData.get("单位");
				final List<DialerFavoriteBean> publicList = allData.get("公共");
				
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (localList != null && localList.size() > 0) {
							// The first non-empty load creates the adapter and registers the click
							// listener; later loads reuse it, so the listener is set only once.
							if (localAdapter == null) {
								localAdapter = new DialerFavoriteAdapter(
										mActivity, 1);
								localAdapter.setData(localList);
								localListView.setAdapter(localAdapter);
								localListView.setOnItemClickListener(DialerFavoriteFragment.this);
							} else {
								localAdapter.setData(localList);
								localAdapter.notifyDataSetChanged();
							}
							// A section hidden by an earlier empty load is shown again together
							// with the three views that accompany it in the same parent.
							if(localListView.getVisibility() == View.GONE){
								localListView.setVisibility(View.VISIBLE);
								((View)localListView.getParent()).findViewById(R.id.local_text).setVisibility(View.VISIBLE);
								((View)localListView.getParent()).findViewById(R.id.local_text_below).setVisibility(View.VISIBLE);
								((View)localListView.getParent()).findViewById(R.id.local_list_below).setVisibility(View.VISIBLE);
							}
						} else {
							// With no local favorites, the list and its three companion views are
							// all set to GONE.
							localListView.setVisibility(View.GONE);
							((View) localListView.getParent())
									.findViewById(R.id.local_text).setVisibility(
											View.GONE);
							((View) localListView.getParent())
									.findViewById(R.id.local_text_below).setVisibility(
											View.GONE);
							((View) localListView.getParent())
									.findViewById(R.id.local_list_below).setVisibility(
											View.GONE);
						}
						// The company section follows the same create, reuse, show and hide rules
						// as the local one.
						if (companyList != null && companyList.size() > 0) {
							if (companyAdapter == null) {
								companyAdapter = new DialerFavoriteAdapter(
										mActivity, 2);
								companyAdapter.setData(companyList);
								companyListView.setAdapter(companyAdapter);
								companyListView.setOnItemClickListener(DialerFavoriteFragment.this);
							} else {
								companyAdapter.setData(companyList);
								companyAdapter.notifyDataSetChanged();
							}
							if(companyListView.getVisibility() == View.GONE){
								companyListView.setVisibility(View.VISIBLE);
								((View)companyListView.getParent()).findViewById(R.id.company_text).setVisibility(View.VISIBLE);
								((View)companyListView.getParent()).findViewById(R.id.company_text_below).setVisibility(View.VISIBLE);
								((View)companyListView.getParent()).findViewById(R.id.company_list_below).setVisibility(View.VISIBLE);
							}
						} else {
							companyListView.setVisibility(View.GONE);
							((View) companyListView.getParent())
									.findViewById(R.id.company_text).setVisibility(
											View.GONE);
							((View) companyListView.getParent())
									.findViewById(R.id.company_text_below).setVisibility(
											View.GONE);
							((View) companyListView.getParent())
									.findViewById(R.id.company_list_below).setVisibility(
											View.GONE);
						}

						// The public section follows the same rules, with adapter type 3.
						if (publicList != null && publicList.size() > 0) {
							if (publicAdapter == null) {
								publicAdapter = new DialerFavoriteAdapter(
										mActivity, 3);
								publicAdapter.setData(publicList);
								publicListView.setAdapter(publicAdapter);
								publicListView.setOnItemClickListener(DialerFavoriteFragment.this);
							} else {
								publicAdapter.setData(publicList);
								publicAdapter.notifyDataSetChanged();
							}
							if(publicListView.getVisibility() == View.GONE){
								publicListView.setVisibility(View.VISIBLE);
								((View)publicListView.getParent()).findViewById(R.id.public_text).setVisibility(View.VISIBLE);
								((View)publicListView.getParent()).findViewById(R.id.public_text_below).setVisibility(View.VISIBLE);
								((View)publicListView.getParent()).findViewById(R.id.public_list_below).setVisibility(View.VISIBLE);
							}
						} else {
							publicListView.setVisibility(View.GONE);
							((View) publicListView.getParent())
									.findViewById(R.id.public_text).setVisibility(
											View.GONE);
							((View) publicListView.getParent())
									.findViewById(R.id.public_text_below).setVisibility(
											View.GONE);
							((View) publicListView.getParent())
									.findViewById(R.id.public_list_below).setVisibility(
											View.GONE);
						}
					}
				});
			}
		}).start();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The load started below already reads current data, so a pending flag is cleared to avoid
		// a second reload on the first onResume.
		MainTabActivity.isCommonUserChanged = false;
		View view = inflater.inflate(R.layout.diaer_favorite_fragment, null);
		localListView = (ListView) view.findViewById(R.id.local_list);
		companyListView = (ListView) view.findViewById(R.id.company_list);
		publicListView = (ListView) view.findViewById(R.id.public_list);
		// Starts the asynchronous load; the lists keep their inflated state until its UI update
		// runs.
		refreshData();
		// Runs before that UI update is posted, so the visibility checks in bindLongClick see the
		// state set in the layout.
		bindLongClick();
		
		// The fragment receives both the scroll callbacks and the raw touch events of the scroll
		// view; onTouch handles the touches.
		ScrollViewScrollCanListener mScrollView = (ScrollViewScrollCanListener)view.findViewById(R.id.scroll_view);
		mScrollView.setScrollViewChangeListener(this);
		mScrollView.setOnTouchListener(this);
		
		return view;
	}

	/**
	 * Attaches a long-click menu only to lists that are not GONE at call time. Each menu acts on
	 * the adapter item at the pressed position; removing an item deletes its row through
	 * CommonContactsDao and then reloads through refreshData.
	 */
	public void bindLongClick() {
		if (localListView.getVisibility() != View.GONE) {
			localListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {

							final DialerFavoriteBean data = (DialerFavoriteBean) localAdapter
									.getItem(position);
							// Menu indices: 0 sends a message to the entry's number, 1 removes it
							// from favorites, 2 shares its card.
							String[] selection = new String[] { "发送短信","取消常用联系人",
									"分享名片" };
							AlertUtils.showAlert(
									mActivity,
									data.getName(),
									selection,
									new AlertUtils.OnAlertSelectId() {

										@Override
										public void onClick(int whichButton) {
											if (whichButton == 0) {
												CommonMethod.sendMsg(mActivity,
														data.getNumber());
											} else if (whichButton == 1) {
												String dataId = data
														.getId();
												// The one-argument delete is used for local and
												// company entries; the public menu uses the
												// two-argument form.
												CommonContactsDao.getIntance(
														mActivity).delete(
														dataId);
												refreshData();
											} else if (whichButton == 2) {
												String dataId = data.getId();
												// The local id is a contacts-provider contact id, so
												// sharing also gets the content resolver to read the
												// card.
												CommonMethod.localDataShareToOther(mActivity,
														mActivity.getContentResolver(), dataId);
											}
										}
									});
							// Returning true consumes the long click.
							return true;
						}
					});
		}

		if (companyListView.getVisibility() != View.GONE) {
			companyListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Same menu and indices as the local list, but sharing goes through
							// companyDataShareToOther with the stored id.
							final DialerFavoriteBean data = (DialerFavoriteBean) companyAdapter
									.getItem(position);
							String[] selection = new String[] { "发送短信", "取消常用联系人",
									"分享名片" };
							AlertUtils.showAlert(
									mActivity,
									data.getName(),
									selection,
									new AlertUtils.OnAlertSelectId() {

										@Override
										public void onClick(int whichButton) {
											if (whichButton == 0) {
												CommonMethod.sendMsg(mActivity,
														data.getNumber());
											} else if (whichButton == 1) {
												String dataId = data
														.getId();
												CommonContactsDao.getIntance(
														mActivity).delete(
														dataId);
												refreshData();
											} else if (whichButton == 2) {
												String dataId = data.getId();
												CommonMethod.companyDataShareToOther(mActivity,
														dataId);
											}
										}
									});
							return true;
						}
					});
		}
		if (publicListView.getVisibility() != View.GONE) {
			publicListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {

							final DialerFavoriteBean data = (DialerFavoriteBean) publicAdapter
									.getItem(position);
							// Public entries have no send-message option, so the indices shift: 0
							// removes, 1 shares.
							String[] selection = new String[] { "取消常用联系人",
									"分享名片" };
							AlertUtils.showAlert(
									mActivity,
									data.getName(),
									selection,
									new AlertUtils.OnAlertSelectId() {

										@Override
										public void onClick(int whichButton) {
											if (whichButton == 0) {
												String dataId = data
														.getId();
												// Passes "3" with the id, the same datasource value
												// that public rows carry in parseCommonUer.
												CommonContactsDao.getIntance(
														mActivity).delete("3",dataId);
												refreshData();
												
											} else if (whichButton == 1) {
												String dataId = data.getId();
												CommonMethod.publicDataShareToOther(mActivity,
														dataId);
											}
										}
									});
							return true;
						}
					});
		}
	}

	/**
	 * Builds all lists from one pass over queryAllData(). Company and public rows are complete in
	 * that table. Local rows hold only a contact id, so their name, number and title come from a
	 * second query on ContactsContract.Data.
	 */
	private Map<String, List<DialerFavoriteBean>> parseCommonUer() {
		Map<String, List<DialerFavoriteBean>> result = new HashMap<String, List<DialerFavoriteBean>>();
		List<DialerFavoriteBean> localList = new ArrayList<DialerFavoriteBean>();
		List<DialerFavoriteBean> companyList = new ArrayList<DialerFavoriteBean>();
		List<DialerFavoriteBean> publicList = new ArrayList<DialerFavoriteBean>();
		StringBuffer ids = new StringBuffer();
		Cursor allData = CommonContactsDao.getIntance(mActivity).queryAllData();
		if (allData != null && allData.getCount() > 0) {
			while (allData.moveToNext()) {
				String id = allData.getString(allData
						.getColumnIndex("id"));
				String datasource = allData.getString(allData
						.getColumnIndex("datasource"));
				String name = allData.getString(allData
						.getColumnIndex("name"));
				String number = allData.getString(allData
						.getColumnIndex("number"));
				String title = allData.getString(allData
						.getColumnIndex("title"));

				// datasource: "1" company contact, "2" local contact, "3" public number
				if (datasource.equals("1")) {

					// Company entries take name, title and id as stored; only the number is
					// reformatted.
					DialerFavoriteBean data = new DialerFavoriteBean();
					data.setName(name);
					// An empty number is left unset rather than passed to formatMoblie.
					if (!StringUtils.isEmpty(number)) {
						data.setNumber(CommonMethod.formatMoblie(number));
					}
					data.setTitle(title);
					data.setId(id);
					companyList.add(data);
				} else if (datasource.equals("2")) {
					// Ids are joined with a leading comma: ids 12 and 40 give ",12,40", and the
					// substring(1) below drops the first comma.
					ids.append("," + id);
				} else if(datasource.equals("3")){
					// For public entries the id column is used as both number and id, and the
					// display name comes from publicName instead of name.
					DialerFavoriteBean data = new DialerFavoriteBean();
					String publicName = allData.getString(allData
							.getColumnIndex("publicName"));
					data.setName(publicName);
					data.setNumber(id);
					data.setId(id);
					publicList.add(data);
				}
			}
			// Put only inside the non-empty branch, so an empty favorites table yields no public
			// key at all.
			result.put("公共", publicList);
		}

		allData.close();
		// The contacts provider is queried only when at least one local row was found.
		if (!StringUtils.isEmpty(ids.toString())) {
			// With ",12,40" the selection reads contact_id in(12,40) and limits the rows to the
			// phone, structured-name and organization mimetypes.
			String where = Phone.CONTACT_ID
					+ " in("
					+ ids.toString().substring(1)
					+ ") "
					+ "and "
					+ ContactsContract.Data.MIMETYPE
					+ " in('"
					+ Phone.CONTENT_ITEM_TYPE
					+ "','"
					+ StructuredName.CONTENT_ITEM_TYPE
					+ "','"
					+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
					+ "')";
			// Rows come back sorted by SORT_KEY_ALTERNATIVE, and one contact spans several rows,
			// one per data kind.
			final Cursor dataCursor = mActivity.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, null, where, null,
					Phone.SORT_KEY_ALTERNATIVE);

			if (dataCursor != null && dataCursor.getCount() > 0) {
				// Merges the rows of one contact into a single bean keyed by contact id.
				Map<String, DialerFavoriteBean> mapTemp = new LinkedHashMap<String, DialerFavoriteBean>();
				while (dataCursor.moveToNext()) {
					String id = dataCursor.getString(dataCursor
							.getColumnIndex(Data.CONTACT_ID));
					DialerFavoriteBean data;
					if (mapTemp.get(id) == null) {
						data = new DialerFavoriteBean();
						data.setId(id);
						mapTemp.put(id, data);
					} else {
						data = mapTemp.get(id);
					}
					String datanum = dataCursor.getString(dataCursor
							.getColumnIndex(Data.DATA1));
					String type = dataCursor.getString(dataCursor
							.getColumnIndex(Data.MIMETYPE));
					
					// If a contact has several accepted phone rows, it keeps the number of the
					// last one read, because setNumber overwrites.
					if (Phone.CONTENT_ITEM_TYPE.equals(type)) {

						// short numbers and landlines are not used as the favorite's number
						String typeName = dataCursor.getString(dataCursor
								.getColumnIndex(Phone.DATA13));
						// A phone row with no DATA13 label counts as usable. A labeled row is
						// accepted unless the label is one of the two excluded values.
						if (StringUtils.isEmpty(typeName)) {
							if (!StringUtils.isEmpty(datanum)) {
								data.setNumber(CommonMethod
										.formatMoblie(datanum));
							}
						} else if (!StringUtils.isEmpty(typeName)
								&& !typeName.equals("短号")
								&& !typeName.equals("座机")) {
							if (!StringUtils.isEmpty(datanum)) {
								data.setNumber(CommonMethod
										.formatMoblie(datanum));
							}
						}
					} else if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
						// For structured-name rows, DATA1 holds the display name.
						data.setName(datanum);
					} else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
							.equals(type)) {
						// For organization rows, the title is read from the DATA12 column.
						data.setTitle(dataCursor.getString(dataCursor
								.getColumnIndex(Data.DATA12)));
					}

				}
				// The list follows insertion order, so the SORT_KEY_ALTERNATIVE order of the
				// cursor is kept.
				for (String key : mapTemp.keySet()) {
					localList.add(mapTemp.get(key));
				}
			}
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		// The company and local keys are always present, possibly with empty lists.
		result.put("单位", companyList);
		result.put("本地", localList);
		return result;
	}

	/**
	 * Precondition: this fragment must be nested inside a DialerTabFragment, or the cast fails.
	 */
	private DialerTabFragment getTabFragment() {
		return (DialerTabFragment) getParentFragment();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter stores type, id and views in each row's tag. The type is the adapter's
		// constructor int, not the datasource code: local is 1 here but "2" in the favorites
		// table.
		DialerFavoriteAdapter.ViewHolder holder = (DialerFavoriteAdapter.ViewHolder)view.getTag();
		int type = holder.type;
		String dataId = holder.id;
		String number = holder.number.getText().toString();
		holder.name.getText().toString();
		if (type == 1) {
			// Local entries are matched back to a contact by their displayed number. When the
			// lookup returns 0 or less, the number opens the stranger-number dialog under the
			// "mobile" key instead.
			int localId = ContactsDao.getContactIDFromNumber(number, mActivity);
			if (localId > 0) {
				Intent it = new Intent(mActivity,
						LocalContactsDetailActivity.class);
				it.putExtra("id", "" + localId);
				mActivity.startActivity(it);
			} else {
				Intent intent = new Intent(mActivity,
						DialogStrangeNumberActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("mobile", number);
				intent.putExtras(bundle);
				mActivity.startActivity(intent);
			}
		} else if (type == 2) {
			// Company entries open the detail screen with the favorites-table id.
			Intent it = new Intent(mActivity, ContactsDetailActivity.class);
			it.putExtra("id", dataId);
			it.putExtra("parentId", "-2");
			mActivity.startActivity(it);
		} else if (type == 3) {
			// Public entries are dialled directly; their displayed number is the row id that
			// parseCommonUer set as the number.
			CommonMethod.call(mActivity, number);
		}
	}

	@Override
	public void scrollListener(boolean isScroll) {
		boolean isPhonePadShown = MainTabActivity.isPhonePadShown;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only while the dial pad is shown: a move or scroll gesture fetches the second tab view
		// and hands it, with false, to the parent DialerTabFragment.
		if(MainTabActivity.isPhonePadShown){
			switch(event.getAction()){
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_SCROLL:
				// Relies on the TabHost's second child being a LinearLayout whose first child is
				// the TabWidget.
				LinearLayout layout = (LinearLayout)mActivity.mTabHost.getChildAt(1);
				TabWidget widget = (TabWidget)layout.getChildAt(0);
				View v = widget.getChildAt(1);
				getTabFragment().setDialerTabState(v, false);
				break;
			}
		}
		// Returning false leaves the event unconsumed, so the scroll view still scrolls.
		return false;
	}
}
