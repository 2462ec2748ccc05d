/*
 * Loads the device's contacts in the background through two ContentResolver queries. Name,
 * nickname and phone rows are merged by contact id into PersonalInformation beans, kept in the
 * query's sort order. Photo blobs are decoded into Bitmaps keyed by contact id. Element 0 of the
 * result is always the person list; the picture map is added as element 1 only when a photo row
 * exists. The remaining methods follow the AsyncTaskLoader lifecycle: a reload happens when
 * content changed or nothing is cached, and reset or cancel empties the list.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import com.mobile.group.book.bean.PersonalInformation;
import com.mobile.group.book.search.utils.PinyinConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PersonalInfoLoader extends AsyncTaskLoader<List<Object>>{
	/**
	 * Holds the last delivered result; loadInBackground uses a local variable of the same name, so
	 * this field changes only in deliverResult and onReset.
	 */
	private List<Object> mList = null;
	private List<PersonalInformation> personList = null;
	private Map<String, Bitmap> pictures = null;
	private ContentResolver cr;
	
	public PersonalInfoLoader(Context context, ContentResolver cv) {
		super(context);
		cr = cv;
	}
	
    @SuppressLint("InlinedApi")
	@Override
    public List<Object> loadInBackground() {
        List<Object> mList = new ArrayList<Object>();
        personList = new ArrayList<PersonalInformation>();
        Map<String, PersonalInformation> temp = new HashMap<String, PersonalInformation>();
        List<String> ids = new ArrayList<String>();
        
        //联系人的mimeType
        String nameMimetypeOne = "vnd.android.cursor.item/nickname";
        String nameMimetypeTwo = "vnd.android.cursor.item/name";
        String phoneMimeType = "vnd.android.cursor.item/phone_v2";
        
        String where = "";
        String orderBy = "";
        
        //加入部分过滤
        where = "mimetype in('" + nameMimetypeOne + "','" 
        						+ nameMimetypeTwo + "','" 
        						+ phoneMimeType + "') and (data13 = '手机' or data13 = 'TERMINAL_ID' or data13 is null)";
        // A HashMap loses order, so ids records each contact's first appearance to keep this sort
        // order.
        orderBy = "sort_key_alt";
        
        Cursor dataCursor = cr.query(ContactsContract.Data.CONTENT_URI, 
        		null, where, null, orderBy);
        if(dataCursor!=null && dataCursor.getCount()>0){
        	while(dataCursor.moveToNext()){
        		String mimeType = dataCursor.getString(dataCursor.getColumnIndex("mimetype"));
        		String data1 = dataCursor.getString(dataCursor.getColumnIndex("data1"));
        		String contactId = dataCursor.getString(dataCursor.getColumnIndex("contact_id"));
        		//determine if existed
        		PersonalInformation bean = temp.get(contactId);
        		if(null == bean){
        			bean = new PersonalInformation();
        			bean.setContactId(contactId);
        			temp.put(contactId, bean);
        			ids.add(contactId);
        		}
        		// Each later phone row overwrites the earlier one, so a contact's last phone row
        		// wins. Nickname rows only create the bean and set nothing.
        		if(mimeType.trim().equals("vnd.android.cursor.item/phone_v2")){
        			bean.setPhone(data1);
        		}else if(mimeType.trim().equals("vnd.android.cursor.item/name")){
        			bean.setName(data1);
        			if(null != data1 && data1.length() > 0)
        				bean.setIndex(String.valueOf(PinyinConverter.getInstance(getContext()).convert(data1).charAt(0)));
        			else bean.setIndex("");
        		}
        	}
        }
        if(dataCursor != null) dataCursor.close();
        
        if(temp != null && !temp.isEmpty()){
        	//keep the order of the query
        	for(String id : ids){
        		PersonalInformation value = temp.get(id);
        		personList.add(value);
        	}
        }
     	// Added even when empty, so callers can always read element 0.
     	mList.add(personList);
     	
     	String photoMimetype = "vnd.android.cursor.item/photo";
     	String photoData = "data15";
     	Cursor photoCursor = cr.query(ContactsContract.Data.CONTENT_URI, 
     			null, "mimetype = '" + photoMimetype + "'", null, null);
     	if(photoCursor!=null && photoCursor.getCount()>0) {
     		pictures = new HashMap<String, Bitmap>();
     		while(photoCursor.moveToNext()){
     			String contactId = photoCursor.getString(photoCursor.getColumnIndex("contact_id"));
     			byte[] photoByte = photoCursor.getBlob(photoCursor.getColumnIndex(photoData));
     			if(photoByte != null && photoByte.length > 0){
     				Bitmap bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);
     				// Contacts whose photo blob is null or empty get no entry.
     				pictures.put(contactId, bitmap);
     			}
     		}
     		mList.add(pictures);
     	}
     	if(photoCursor != null) photoCursor.close();
     	
        return mList;
    }

    // 如果数据有变化，那么在Activity的onStart，onResume中调用forceLoad来完成数据的重新载入
    @Override
    protected void onStartLoading() {
        // A load is forced only when content changed or no non-empty result is cached; otherwise
        // the cached list stays as it is.
        if (takeContentChanged() || mList == null || mList.size() == 0) {
            forceLoad();
        }
    }

    // 就算Activity还没有finish，只要离开这个页面就调用
    @Override
    protected void onStopLoading() {
        // 取消载入任务
        cancelLoad();
    }

    @Override
    public void deliverResult(List<Object> data) {
        // After a reset the incoming list is cleared, so a late result reaches no one with data.
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            if (data != null) {
                onReleaseResources(data);
            }
        }

        mList = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }
    }

    @Override
    public void onCanceled(List<Object> list) {
        super.onCanceled(list);
        // At this point we can release the resources associated with the data.
        // A load cancelled before it ran hands over null.
        if (list != null) {
            onReleaseResources(list);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the data.
        if (mList != null) {
            onReleaseResources(mList);
            mList = null;
        }
    }

    private void onReleaseResources(List<Object> list) {
        // Clearing empties the same list object the client received, not a copy.
        list.clear();
    }
}
