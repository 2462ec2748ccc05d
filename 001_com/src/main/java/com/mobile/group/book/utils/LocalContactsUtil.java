/*
 * Copies people from the app's own contact cache into the Android system address book and keeps
 * those copies in step with the cache. Cache rows are read through the DAO cursors and turned into
 * maps by parseDataBaseDataToMap. A person with no system copy becomes one batch of
 * ContentProviderOperations, built by the add methods and applied in saveDataToLocalByMap. A
 * person already copied is read back with queryPersonByRawContactId and parseSysCursorToMap, then
 * compared by produceAvatar and processMap, which queue updates, deletes and inserts for the
 * caller to apply. Data rows are found again through a tag in DATA13. Background runs start new
 * threads and stop when the static flag DownLoadService.isAsyncData is cleared, which
 * stopAsyncContacts does.
 */
package com.mobile.group.book.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.database.SelectedNodeDao;
import com.mobile.group.book.search.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no per-person state between calls; the only mutable field is the ContentValues buffer that
 * getGroupIdByInsert reuses.
 */
public class LocalContactsUtil {
	/**
	 * Reused by getGroupIdByInsert, which clears it before each insert so keys from an earlier
	 * call are not sent again.
	 */
	private ContentValues values = new ContentValues();
	/**
	 * These MIME types serve both to write data rows and to match them again in selections and in
	 * parseSysCursorToMap, so writers and readers must use the same field.
	 */
	public String nameMimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	public String phoneMimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	public String emailMimeType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
	public String orgMimeType = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
	public String groupMimeType = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
	
	/**
	 * 根据rawContactId获取contactId
	 * @param cr
	 * @param rawContactId
	 * @return
	 */
	public String getContactIdByRawContactId(ContentResolver cr ,String rawContactId) {
		String contactId = "";
		// Reads the raw_contacts table, where each raw contact row carries the id of the aggregate
		// contact it belongs to.
		Uri uri=Uri.parse("content://com.android.contacts/raw_contacts");
		String selection = "_id = ? ";
		Cursor temp = cr.query(uri,null,selection,new String[]{rawContactId},null);
		// Only the first matching row is read; an unknown id leaves the result as the empty
		// string.
		if(temp != null && temp.getCount()>0 && temp.moveToNext()) {
			contactId = temp.getString(temp.getColumnIndex("contact_id"));
		}
		temp.close();
		return contactId;
	}
	
	/**
	 * 获取rawContacctId
	 * @return
	 */
	public ContentProviderOperation addPerGetRawContacctId() {
		// Aggregation is disabled so the provider does not merge this raw contact with others, and
		// each synced person stays its own entry. saveDataToLocalByMap reads the new raw contact
		// id from the URI this insert returns.
		ContentProviderOperation cpo = ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.AGGREGATION_MODE,RawContacts.AGGREGATION_MODE_DISABLED)
				.build();
		return cpo;
	}
	
	/**
	 * 添加姓名和性别(姓名保持一致)
	 * @param name
	 * @param gender
	 * @param rawContactId
	 * @param rawContactIdBackReference
	 * @param dataList
	 */
	public void addNameAndGender(String name,String gender,String rawContactId,int rawContactIdBackReference ,ArrayList<ContentProviderOperation> dataList ) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newInsert(Data.CONTENT_URI);
		// With no explicit id, RAW_CONTACT_ID is filled from the result of the operation at index
		// rawContactIdBackReference in the same batch. That lets a single batch create the raw
		// contact and its data rows together. The same choice is made in every add method.
		if(StringUtils.isEmpty(rawContactId)) {
			temp.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIdBackReference);
		} else {
			temp.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		temp.withValue(Data.MIMETYPE,nameMimeType);
		if(!StringUtils.isEmpty(name)) {
			temp.withValue(StructuredName.DISPLAY_NAME, name);
			// The whole name goes into both the display and the given name, so no family name is
			// ever set.
			temp.withValue(StructuredName.GIVEN_NAME, name);
		}
		if(!StringUtils.isEmpty(gender)) {
			// Gender is kept in DATA12 of the name row; parseSysCursorToMap reads it from there
			// and updateGender writes it there.
			temp.withValue(Data.DATA12, gender);
		}
		dataList.add(temp.build());
	}
	
	/**
	 * 添加手机号码
	 * @param mobile
	 * @param rawContactId
	 * @param rawContactIdBackReference
	 * @param dataList
	 * @param tag
	 * PHONE1固定电话
	 * PHONE2 固定电话2
	 * PHONE3固定电话3
	 * PHONE4固定电话4
	 * 
	 */
	public void addMobile(String mobile,String rawContactId,int rawContactIdBackReference , ArrayList<ContentProviderOperation> dataList,String tag) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if(StringUtils.isEmpty(rawContactId)) {
			temp.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIdBackReference);
		} else {
			temp.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		temp.withValue(Data.MIMETYPE,phoneMimeType);
		// Type 2 is the provider's mobile phone type, and every phone row written by this class
		// uses it, short numbers and landlines included.
		temp.withValue(Data.DATA2,"2");
		// The number must not be null, because trim is called on it. Leading and trailing spaces
		// are dropped before storing.
		temp.withValue(Data.DATA1,mobile.trim());
		if(!StringUtils.isEmpty(tag)) {
			// The tag in DATA13 names the cache field (for example "PHONE1") and is the only way
			// parseSysCursorToMap, updateMobile and delMobile find this row again.
			temp.withValue(Data.DATA13,tag);
		}
		dataList.add(temp.build());
	}
	
	/**
	 * 短号
	 * @param shortNum
	 * @param rawContactId
	 * @param rawContactIdBackReference
	 * @param dataList
	 * @param tag V_TERMINAL_ID VIP_TERMINAL_ID
	 */
	public void addShortNum(String shortNum,String rawContactId,int rawContactIdBackReference , ArrayList<ContentProviderOperation> dataList,String tag) {
		// Builds exactly the same row as addMobile; only the tag passed in ("V_TERMINAL_ID" or
		// "VIP_TERMINAL_ID") sets short numbers apart when they are read back.
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if(StringUtils.isEmpty(rawContactId)) {
			temp.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIdBackReference);
		} else {
			temp.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		temp.withValue(Data.MIMETYPE,phoneMimeType);
		temp.withValue(Data.DATA2,"2");
		temp.withValue(Data.DATA1,shortNum.trim());
		if(!StringUtils.isEmpty(tag)) {
			temp.withValue(Data.DATA13,tag);
		}
		dataList.add(temp.build());
	}
	
	/**
	 * 添加家庭电话
	 * @param homePhone
	 * @param rawContactId
	 * @param rawContactIdBackReference
	 * @param dataList
	 * @param tag
	 * PHONE1固定电话
	 * PHONE2 固定电话2
	 * PHONE3固定电话3
	 * PHONE4固定电话4
	 */
	public void addHomePhoneOrOtherPhon(String homePhone,String rawContactId,int rawContactIdBackReference , ArrayList<ContentProviderOperation> dataList,String tag) {
		// Builds the same mobile-type phone row as addMobile. The PHONE1 to PHONE4 tag is what
		// tells the landline entries apart.
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if(StringUtils.isEmpty(rawContactId)) {
			temp.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIdBackReference);
		} else {
			temp.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		temp.withValue(Data.MIMETYPE,phoneMimeType);
		temp.withValue(Data.DATA2,"2");
		temp.withValue(Data.DATA1,homePhone.trim());
		if(!StringUtils.isEmpty(tag)) {
			temp.withValue(Data.DATA13,tag);
		}
		dataList.add(temp.build());
	}
	
	
	/**
	 * 插入email
	 * @param email
	 * @param rawContactId
	 * @param rawContactIdBackReference
	 * @param dataList
	 * @param tag
	 */
	public void addEmail(String email,String rawContactId,int rawContactIdBackReference , ArrayList<ContentProviderOperation> dataList,String tag) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if(StringUtils.isEmpty(rawContactId)) {
			temp.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIdBackReference);
		} else {
			temp.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		temp.withValue(Data.MIMETYPE,emailMimeType);
		// Type 1 is the provider's home email type.
		temp.withValue(Data.DATA2,"1");
		// The address is lowercased before storing, and it must not be null.
		temp.withValue(Data.DATA1,email.toLowerCase());
		if(!StringUtils.isEmpty(tag)) {
			temp.withValue(Data.DATA13,tag);
		}
		dataList.add(temp.build());
	}
	
	
	/**
	 * 插入公司、部门、职务
	 * @param company
	 * @param duty
	 * @param department
	 * @param rawContactId
	 * @param rawContactIdBackReference
	 * @param dataList
	 */
	public void addOrganization(String company,String duty,String department,String rawContactId,int rawContactIdBackReference , ArrayList<ContentProviderOperation> dataList) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if(StringUtils.isEmpty(rawContactId)) {
			temp.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIdBackReference);
		} else {
			temp.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		// The company goes into DATA1, the department into DATA4 and the duty into DATA13.
		// parseSysCursorToMap, updateDepartment and updateDuty use these same columns. Empty
		// values are left out, so the row may hold only its MIME type.
		temp.withValue(Data.MIMETYPE,orgMimeType);
		if(!StringUtils.isEmpty(company)) {
			temp.withValue(Data.DATA1,company);
		}
		if(!StringUtils.isEmpty(duty)) {
			temp.withValue(Data.DATA13,duty);
		}
		if(!StringUtils.isEmpty(department)) {
			temp.withValue(Data.DATA4,department);
		}
		dataList.add(temp.build());
	}
	
	/**
	 * 添加头像
	 * @param avatar
	 * @param rawContactId
	 * @param rawContactIdBackReference
	 * @param dataList
	 * @param tag
	 */
	public void addAvatar(Bitmap avatar,String rawContactId,int rawContactIdBackReference,ArrayList<ContentProviderOperation> dataList,String tag){
		// A null bitmap, for example when the avatar file is missing, adds no photo row at all.
		if(avatar != null) {
			ContentProviderOperation.Builder temp = 
					ContentProviderOperation.newInsert(Data.CONTENT_URI);
			if(StringUtils.isEmpty(rawContactId)) {
				temp.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIdBackReference);
			} else {
				temp.withValue(Data.RAW_CONTACT_ID, rawContactId);
			}
			// This literal is the MIME type of the photo row, the same value that updateAvatar and
			// parseSysCursorToMap match through Photo.CONTENT_ITEM_TYPE.
			temp.withValue(Data.MIMETYPE,"vnd.android.cursor.item/photo");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The image is re-encoded as a full-quality JPEG into memory, and those bytes are what
			// get stored.
			avatar.compress(CompressFormat.JPEG, 100, os);
			temp.withValue(Photo.PHOTO, os.toByteArray());
			if(!StringUtils.isEmpty(tag)) {
				// DATA13 keeps the logo name so that a later sync can decide by name whether the
				// photo changed.
				temp.withValue(Data.DATA13,tag);
			}
			dataList.add(temp.build());
		}
	}
	
	/**
	 * 添加到分组
	 * @param groupId
	 * @param rawContactId
	 * @param rawContactIdBackReference
	 * @param dataList
	 * @param ecId
	 * @param saveToLocalType 
	 */
	public void addGroup(String groupId,String rawContactId,int rawContactIdBackReference,ArrayList<ContentProviderOperation> dataList,String ecId,String saveToLocalType) {
		// The membership row carries the group row id in DATA1, the save-to-local type in DATA12
		// and the EC id in DATA13. isAutoSaveToLocal, delPersonByEcId, delAutoAsyncPerson and
		// asynInBackground all select on DATA12 = "1" with an EC id in DATA13.
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if(StringUtils.isEmpty(rawContactId)) {
			temp.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIdBackReference);
		} else {
			temp.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		temp.withValue(Data.MIMETYPE,groupMimeType);
		temp.withValue(Data.DATA1,groupId);
		temp.withValue(Data.DATA12,saveToLocalType);
		temp.withValue(Data.DATA13,ecId);
		dataList.add(temp.build());
	}
	
	/**
	 * 根据组名获取组id
	 * @param cr
	 * @param groupName
	 * @return
	 */
	public String getGroupIdByName(ContentResolver cr,String groupName) {
		String groupId = "";
		// Titles are matched exactly; if several groups share a title, only the first row returned
		// is used. No match gives the empty string.
		Cursor cursor = cr.query(Groups.CONTENT_URI,
				new String[] {Groups._ID}, 
				Groups.TITLE + " = ?", 
				new String[] {groupName}, 
				null);
		if(cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
			groupId = cursor.getString(cursor.getColumnIndex(Groups._ID));
		}
		cursor.close();
		return groupId;
	}
	
	/**
	 * 根据组名插入一个新组，并返回组id
	 * @param cr
	 * @param groupName
	 * @return
	 */
	public String getGroupIdByInsert(ContentResolver cr,String groupName) {
		String groupId = "";
		// The shared buffer is cleared so only the title is inserted, leaving the provider to fill
		// in the other group columns.
		values.clear();
		values.put(ContactsContract.Groups.TITLE, groupName);
		Uri insert = cr.insert(Groups.CONTENT_URI, values);
		if(null != insert) {
			// The new group id is the numeric last segment of the returned URI; a null URI leaves
			// the result as the empty string.
			groupId = String.valueOf(ContentUris.parseId(insert));
		}
		return groupId;
	}
	
	/**
	 * 通过RawcontactId查询详细的一条数据（Cursor）
	 * @param resolver
	 * @param rawContactId
	 * @return
	 */
	public Cursor queryPersonByRawContactId(ContentResolver resolver,String rawContactId){
		Cursor cursor = null;
		// An empty id returns null without querying. Otherwise the caller gets every data row of
		// that raw contact, of any MIME type, and must close the cursor.
		if(!StringUtils.isEmpty(rawContactId)) {
			Uri uriData = Data.CONTENT_URI;
			String selection = " raw_contact_id = ?";
			cursor = resolver.query(uriData,
					null, 
					selection,
					new String[] {rawContactId}, 
					null);
		}
		return cursor;
	}
	
	/**
	 * 将Cursor中的一条版新数据解析成Map
	 * @param cursor
	 * @return
	 */
	public Map<String, Object> parseDataBaseDataToMap(Cursor cursor){
		// Reads only the row the cursor is on now, so the caller moves the cursor first. Only
		// non-empty values are stored, so in the returned map "key present" means "value present";
		// processMap and asynInBackground rely on containsKey for this reason.
		Map<String, Object> data = new HashMap<String, Object>();
		String gender = cursor.getString(cursor.getColumnIndex("gender"));
    	String id = cursor.getString(cursor.getColumnIndex("id"));
    	String ec_id = cursor.getString(cursor.getColumnIndex("EC_ID"));
    	String name = cursor.getString(cursor.getColumnIndex("name"));
    	String duty = cursor.getString(cursor.getColumnIndex("duty"));
    	String terminal_id = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
    	String v_terminal_id = cursor.getString(cursor.getColumnIndex("V_TERMINAL_ID"));
    	String email = cursor.getString(cursor.getColumnIndex("EMAIL"));
    	String phone1 = cursor.getString(cursor.getColumnIndex("PHONE1"));
    	String phone2 = cursor.getString(cursor.getColumnIndex("PHONE2"));
    	String phone3 = cursor.getString(cursor.getColumnIndex("PHONE3"));
    	String phone4 = cursor.getString(cursor.getColumnIndex("PHONE4"));
    	String vip_terminal_id = cursor.getString(cursor.getColumnIndex("VIP_TERMINAL_ID"));
    	String save_to_local_type = cursor.getString(cursor.getColumnIndex("SAVE_TO_LOCAL_TYPE"));
    	String contact_id = cursor.getString(cursor.getColumnIndex("CONTACT_ID"));
    	String logo = cursor.getString(cursor.getColumnIndex("LOGO"));
    	String ec_name = cursor.getString(cursor.getColumnIndex("EC_NAME"));
    	String dept_id = cursor.getString(cursor.getColumnIndex("DEPT_ID"));
    	String dept_name = cursor.getString(cursor.getColumnIndex("DEPT_NAME"));
    	
		if(!StringUtils.isEmpty(gender)) {
			data.put("gender",gender);
		}
		if(!StringUtils.isEmpty(id)) {
			data.put("id",id);
		}
		if(!StringUtils.isEmpty(ec_id)) {
			data.put("EC_ID",ec_id);
		}
		if(!StringUtils.isEmpty(name)) {
			data.put("name",name);
		}
		if(!StringUtils.isEmpty(duty)) {
			data.put("duty",duty);
		}
		if(!StringUtils.isEmpty(terminal_id)) {
			data.put("TERMINAL_ID",terminal_id);
		}
		if(!StringUtils.isEmpty(v_terminal_id)) {
			data.put("V_TERMINAL_ID",v_terminal_id);
		}
		if(!StringUtils.isEmpty(email)) {
			data.put("EMAIL",email);
		}
		if(!StringUtils.isEmpty(phone1)) {
			data.put("PHONE1",phone1);
		}
		if(!StringUtils.isEmpty(phone2)) {
			data.put("PHONE2",phone2);
		}
		if(!StringUtils.isEmpty(phone3)) {
			data.put("PHONE3",phone3);
		}
		if(!StringUtils.isEmpty(phone4)) {
			data.put("PHONE4",phone4);
		}
		if(!StringUtils.isEmpty(vip_terminal_id)) {
			data.put("VIP_TERMINAL_ID",vip_terminal_id);
		}
		if(!StringUtils.isEmpty(save_to_local_type)) {
			data.put("SAVE_TO_LOCAL_TYPE",save_to_local_type);
		}
		if(!StringUtils.isEmpty(contact_id)) {
			data.put("CONTACT_ID",contact_id);
		}
		if(!StringUtils.isEmpty(logo)) {
			data.put("LOGO",logo);
		}
		if(!StringUtils.isEmpty(ec_name)) {
			data.put("EC_NAME",ec_name);
		}
		if(!StringUtils.isEmpty(dept_id)) {
			data.put("DEPT_ID",dept_id);
		}
		// When the department name is empty and DEPT_ID is "-1", the EC name stands in for it. For
		// example, DEPT_ID "-1", empty DEPT_NAME and EC_NAME "Sales" give DEPT_NAME "Sales".
		if(StringUtils.isEmpty(dept_name)) {
			if("-1".equals(dept_id)) {
				data.put("DEPT_NAME",ec_name);
			}
		} else {
			data.put("DEPT_NAME",dept_name);
		}
		return data;
	}
	
	/**
	 * 插入联系人
	 * @param groupId
	 * @param data
	 * @param resolver
	 * @param saveToLocalType
	 * @return 新联系人的rawContactId
	 * @throws RemoteException 
	 * @throws OperationApplicationException 
	 */
	public String saveDataToLocalByMap(String groupId,Map<String, Object> data,ContentResolver resolver,String saveToLocalType) throws RemoteException, OperationApplicationException{
		//存放数据的集合
		ArrayList<ContentProviderOperation> dataList = new ArrayList<ContentProviderOperation>();
		//记录联系人所在集合中位置，首条数据为0
		int rawContactIdBackReference = dataList.size();
		//插入一条空数据
		ContentProviderOperation rawContactIdData = addPerGetRawContacctId();
		// The raw contact insert goes first, at index 0, which matches rawContactIdBackReference
		// taken from the empty list just before. Every data row added after it points back to that
		// index.
		dataList.add(rawContactIdData);
		// A name row is written only if a name or a gender is present. Without one, updateGender
		// later has no row to update.
		if(data.get("name") != null || data.get("gender") != null) {
			String name = "";
			String gender = "";
			if(data.get("name") != null) {
				name = data.get("name").toString();
			}
			if(data.get("gender") != null) {
				gender = data.get("gender").toString();
			}
			addNameAndGender(name, gender, null,rawContactIdBackReference, dataList);
		}
		if(data.get("TERMINAL_ID") != null) {
			// Each phone is tagged with its own map key, so parseSysCursorToMap gives back the
			// same keys and processMap can compare field by field.
			addMobile(data.get("TERMINAL_ID").toString(), null, rawContactIdBackReference, dataList,"TERMINAL_ID");
		}
		if(data.get("V_TERMINAL_ID") != null) {
			addShortNum(data.get("V_TERMINAL_ID").toString(), null, rawContactIdBackReference, dataList,"V_TERMINAL_ID");
		}
		if(data.get("VIP_TERMINAL_ID") != null) {
			addShortNum(data.get("VIP_TERMINAL_ID").toString(), null, rawContactIdBackReference, dataList,"VIP_TERMINAL_ID");
		}
		if(data.get("PHONE1") != null) {
			addHomePhoneOrOtherPhon(data.get("PHONE1").toString(), null, rawContactIdBackReference, dataList,"PHONE1");
		}
		if(data.get("PHONE2") != null) {
			addHomePhoneOrOtherPhon(data.get("PHONE2").toString(), null, rawContactIdBackReference, dataList,"PHONE2");
		}
		if(data.get("PHONE3") != null) {
			addHomePhoneOrOtherPhon(data.get("PHONE3").toString(), null, rawContactIdBackReference, dataList,"PHONE3");
		}
		if(data.get("PHONE4") != null) {
			addHomePhoneOrOtherPhon(data.get("PHONE4").toString(), null, rawContactIdBackReference, dataList,"PHONE4");
		}
		if(data.get("EMAIL") != null) {
			addEmail(data.get("EMAIL").toString(), null, rawContactIdBackReference, dataList,"EMAIL");
		}
		// An organization row is always written, even when the company, duty and department are
		// all missing.
		String ecName = "";
		String duty = "";
		String deptName = "";
		if(data.get("EC_NAME") != null) {
			ecName = data.get("EC_NAME").toString();
		}
		if(data.get("duty") != null) {
			duty = data.get("duty").toString();
		}
		if(data.get("DEPT_NAME") != null) {
			deptName = data.get("DEPT_NAME").toString();
		}
		String deptId = "";
		if(data.get("DEPT_ID") != null) {
			deptId = data.get("DEPT_ID").toString();
		}
		// This is the same "-1" rule as in parseDataBaseDataToMap: the EC name replaces the
		// department name.
		if(deptId.equals("-1")) {
			deptName = ecName;
		}
		addOrganization(ecName, duty, deptName, null, rawContactIdBackReference, dataList);
		if(data.get("LOGO") != null) {
			//获取头像文件
			String avatarFilePath = FileUtils.getAvatarFilePath(data.get("EC_ID").toString(),data.get("LOGO").toString());
			Bitmap bitMap = FileUtils.getAvatarFile(avatarFilePath);
			addAvatar(bitMap, null, rawContactIdBackReference, dataList,data.get("LOGO").toString());
		}
		addGroup(groupId, null, rawContactIdBackReference, dataList,data.get("EC_ID").toString(),saveToLocalType);
		// All the rows collected above are sent to the contacts provider in one call.
		ContentProviderResult[] result = resolver.applyBatch(ContactsContract.AUTHORITY, dataList);
		// Result 0 belongs to the raw contact insert, so its URI ends in the new raw contact id;
		// for example ".../raw_contacts/57" gives "57". Callers store this raw contact id in the
		// cache as CONTACT_ID.
		String uriStr = result[rawContactIdBackReference].uri.toString();
		return uriStr.substring(uriStr.lastIndexOf("/") + 1);
	}
	
    /**
	 * 将联系人系统数据库数据转到Map结合中
	 * @param cursor
	 * @return 
	 */
	public Map<String, Object> parseSysCursorToMap(Cursor cursor) {
		// Walks from the cursor's current position to the end, merging every data row of one raw
		// contact into one map. The keys match those of parseDataBaseDataToMap so processMap can
		// compare the two maps.
		Map<String, Object> resultMap = new HashMap<String,Object>();
		while(cursor.moveToNext()) {
			String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
			String data13 = cursor.getString(cursor.getColumnIndex(Data.DATA13));
			// The mimeType column must be non-null on every row, because equals is called on it.
			if(mimeType.equals(nameMimeType)) {
				String gender = cursor.getString(cursor.getColumnIndex(Data.DATA12));
				if(!StringUtils.isEmpty(gender)) {
					resultMap.put("gender", gender);
				}
			} else if (mimeType.equals(emailMimeType)) {
				if(!StringUtils.isEmpty(data13)) {
					// The email is keyed by its DATA13 tag, which addEmail sets to "EMAIL".
					resultMap.put(data13,cursor.getString(cursor.getColumnIndex(Data.DATA1)));
				}
			} else if (mimeType.equals(orgMimeType)) {
				// DATA12 is read first and DATA13 second, so when both are set the DATA13 value,
				// which addOrganization and updateDuty write, wins.
				String duty = cursor.getString(cursor.getColumnIndex(Data.DATA12));
				String dutyNewer = cursor.getString(cursor.getColumnIndex(Data.DATA13));
				if(!StringUtils.isEmpty(duty)) {
					resultMap.put("duty",duty);
				}
				if(!StringUtils.isEmpty(dutyNewer)) {
					resultMap.put("duty",dutyNewer);
				} 
				String department = cursor.getString(cursor.getColumnIndex(Data.DATA4));
				if(!StringUtils.isEmpty(department)) {
					resultMap.put("DEPT_NAME",department);
				} 
			} else if (mimeType.equals(phoneMimeType)){
				if(!StringUtils.isEmpty(data13)) {
					// Only phone rows carrying one of this class's seven tags are kept. Numbers
					// with any other tag, or none, never reach processMap and so are never updated
					// or deleted.
					if(data13.equals("V_TERMINAL_ID") || data13.equals("VIP_TERMINAL_ID") || data13.equals("TERMINAL_ID") || data13.equals("PHONE1") || data13.equals("PHONE2") || data13.equals("PHONE3") || data13.equals("PHONE4")) {
						resultMap.put(data13,cursor.getString(cursor.getColumnIndex(Data.DATA1)));
					}
				}
			} else if(mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)){
				// LOGO holds the logo name taken from DATA13, not the image, so avatar changes are
				// detected by name only.
				resultMap.put("LOGO",data13);
			}
		}
		return resultMap;
	}
	
	/**
	 * 处理集合
	 * @param groupId
	 * @param dataList
	 * @param baseData 较新的通讯录数据数据库缓存中的数据
	 * @param sysContactData 较旧的通讯录系统数据库中的数据
	 * @param saveToLocalType 
	 */
	public void processMap(String groupId,ArrayList<ContentProviderOperation> dataList,Map<String, Object> baseData,Map<String, Object> sysContactData, String saveToLocalType) {
		//需要新增的数据
		Map<String, Object> needToInsertItem = new HashMap<String, Object>();
		//需要更新的数据
		Map<String, Object> needToUpdateItem = new HashMap<String, Object>();
		//需要删除的项
		Map<String, Object> needToDelItem = new HashMap<String, Object>();
		
		// Keys found only in the system copy are sorted here. Gender, duty and department live in
		// the shared name and organization rows, so they are not deleted; they are rewritten with
		// the system's own value. Any other key is a tagged row to delete.
		for (String key : sysContactData.keySet()) {
			if(!baseData.containsKey(key)) {
				if(key.equals("gender") || key.equals("duty") || key.equals("DEPT_NAME")) {
					needToUpdateItem.put(key, sysContactData.get(key));
				} else {
					needToDelItem.put(key, sysContactData.get(key));
				}
			}
		}
		
		// Only these twelve keys are compared. Keys such as id, name, EC_ID and CONTACT_ID are
		// skipped, so name changes in the cache are not passed on.
		for (String key : baseData.keySet()) {
			if(key.equals("gender") || key.equals("DEPT_NAME") || key.equals("duty")|| key.equals("TERMINAL_ID") || key.equals("V_TERMINAL_ID") || key.equals("EMAIL") || key.equals("PHONE1") || key.equals("PHONE2") || key.equals("PHONE3") || key.equals("PHONE4") || key.equals("VIP_TERMINAL_ID") || key.equals("LOGO")) {
				if(sysContactData.containsKey(key)) {
					// Values are compared as strings, and a difference queues the cache value. For
					// example, cache PHONE1 "111" against system PHONE1 "110" updates PHONE1,
					// while a PHONE2 that exists only in the system was queued for deletion above.
					if(!((baseData.get(key).toString()).equals(sysContactData.get(key).toString()))) {
						needToUpdateItem.put(key, baseData.get(key));
					}
				} else {
					// A missing gender, duty or department becomes an update of the existing name
					// or organization row, not a new row. A missing phone or email becomes an
					// insert.
					if(key.equals("gender") || key.equals("duty") || key.equals("DEPT_NAME")) {
						needToUpdateItem.put(key, baseData.get(key));
					} else {
						needToInsertItem.put(key, baseData.get(key));
					}
				}
			}
		}
		
		// Every operation below targets the raw contact id stored in the cache as CONTACT_ID, so
		// baseData must contain it. Operations are only queued in dataList; the caller applies
		// them.
		if(!needToUpdateItem.isEmpty()) {
			Set<String> keySet = needToUpdateItem.keySet();
			for (String key : keySet) {
				if(key.equals("gender")) {
					updateGender(needToUpdateItem.get(key).toString(), baseData.get("CONTACT_ID").toString(), dataList);
				} else if (key.equals("duty")) { 
					updateDuty(needToUpdateItem.get(key).toString(), baseData.get("CONTACT_ID").toString(), dataList);
				} else if (key.equals("DEPT_NAME")){
					updateDepartment(needToUpdateItem.get(key).toString(), baseData.get("CONTACT_ID").toString(), dataList);
				} else {
					if(key.equals("EMAIL")) {
						updateEmail(needToUpdateItem.get(key).toString(), baseData.get("CONTACT_ID").toString(), key,dataList);
					} else {
						updateMobile(needToUpdateItem.get(key).toString(), baseData.get("CONTACT_ID").toString(), key, dataList);
					}
				}
			}
		}
		
		if(!needToDelItem.isEmpty()) {
			Set<String> keySet = needToDelItem.keySet();
			for (String key : keySet) {
				if(key.equals("EMAIL")) {
					delEmail(baseData.get("CONTACT_ID").toString(), key,dataList);
				} else {
					delMobile(baseData.get("CONTACT_ID").toString(), key, dataList);
				}
			}
		}
		
		if(!needToInsertItem.isEmpty()) {
			Set<String> keySet = needToInsertItem.keySet();
			for (String key : keySet) {
				if(key.equals("EMAIL")) {
					// An explicit raw contact id is passed, so the back-reference index 0 is never
					// used.
					addEmail(needToInsertItem.get(key).toString(), baseData.get("CONTACT_ID").toString(), 0, dataList,"EMAIL");
				} else {
					addMobile(needToInsertItem.get(key).toString(), baseData.get("CONTACT_ID").toString(), 0, dataList,key);
				}
			}
		}
		// asynInBackground passes null here, so that path leaves the flag on the group membership
		// row unchanged.
		if(!StringUtils.isEmpty(saveToLocalType)) {
			updateSaveToLocalType(groupId, baseData.get("CONTACT_ID").toString(), saveToLocalType, dataList);
		}
	}
	
	/**
	 * 生产头像
	 * @param dataList
	 * @param baseData 通讯录缓存数据
	 * @param sysContactData 系统通讯录
	 */
	public void produceAvatar(ArrayList<ContentProviderOperation> dataList,Map<String, Object> baseData,Map<String, Object> sysContactData) {
		// The avatar file is loaded whenever the cache has a logo. An update is queued only when
		// the logo names differ, and an insert only when the system copy has no photo. A logo
		// missing from the cache leaves the system photo untouched.
		if(baseData.containsKey("LOGO")) {
			String logo = baseData.get("LOGO").toString();
			String rawContactId = baseData.get("CONTACT_ID").toString();
			//获取头像文件
			String avatarFilePath = FileUtils.getAvatarFilePath(baseData.get("EC_ID").toString(),logo);
    		Bitmap bitMap = FileUtils.getAvatarFile(avatarFilePath);
			if(sysContactData.containsKey("LOGO")) {
				if(!(baseData.get("LOGO").toString()).equals(sysContactData.get("LOGO").toString())) {
					updateAvatar(bitMap, rawContactId, dataList,logo);
				}
			} else {
				addAvatar(bitMap, rawContactId, 0, dataList,logo);
			}
		}
		// LOGO is removed from both maps in every case, so processMap, called after this, never
		// treats the logo as a phone field.
		baseData.remove("LOGO");
		sysContactData.remove("LOGO");
	}
	
	/**
	 * 更新头像
	 * @param avatar
	 * @param rawContactId
	 * @param dataList
	 * @param tag
	 */
	public void updateAvatar(Bitmap avatar,String rawContactId,ArrayList<ContentProviderOperation> dataList,String tag){
		//头像文件不存在时不更新
		if(avatar == null) {
			// Returning here keeps the existing photo when the new avatar file could not be read.
			return;
		}
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newUpdate(Data.CONTENT_URI);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		avatar.compress(CompressFormat.JPEG, 100, os);
		temp.withValue(Photo.PHOTO, os.toByteArray());
		if(!StringUtils.isEmpty(tag)) {
			temp.withValue(Data.DATA13, tag);
		}
		// Every photo row of this raw contact is matched, whatever its tag.
		temp.withSelection("raw_contact_id = ? and mimetype = ? ", new String[]{rawContactId,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
		dataList.add(temp.build());
	}
	
	/**
	 * 删除email
	 * @param tag 
	 * @param rawContactId
	 * 
	 */
	public void delEmail(String rawContactId,String tag,ArrayList<ContentProviderOperation> dataList){
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newDelete(Data.CONTENT_URI);
		// Only the email row carrying this tag is removed; if none matches, the delete removes
		// nothing.
		temp.withSelection("raw_contact_id = ? and mimetype = ? and data13 = ? ", new String[]{rawContactId,emailMimeType,tag});
		dataList.add(temp.build());
	}
	
	/**
	 * 删除电话
	 * @param rawContactId
	 * @param tag 
	 */
	public void delMobile(String rawContactId,String tag,ArrayList<ContentProviderOperation> dataList){
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newDelete(Data.CONTENT_URI);
		// Only the phone row carrying this tag is removed, so other numbers of the same contact
		// stay.
		temp.withSelection("raw_contact_id = ? and mimetype = ? and data13= ? ", new String[]{rawContactId,phoneMimeType,tag});
		dataList.add(temp.build());
	}
	
	/**
	 * 更新电话
	 * @param mobile
	 * @param rawContactId
	 */
	public void updateMobile(String mobile,String rawContactId,String tag, ArrayList<ContentProviderOperation> dataList) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newUpdate(Data.CONTENT_URI);
		// The new number is trimmed the same way addMobile trims it.
		temp.withValue(Data.DATA1,mobile.trim());
		temp.withSelection("raw_contact_id=? and mimetype = ? and data13 = ? ",new String[]{rawContactId,phoneMimeType,tag});
		dataList.add(temp.build());
	}
	
	/**
	 * 更新email
	 * @param email
	 * @param rawContactId
	 * @param tag
	 * @param dataList
	 */
	public void updateEmail(String email,String rawContactId,String tag, ArrayList<ContentProviderOperation> dataList) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newUpdate(Data.CONTENT_URI);
		// The row is chosen by raw contact, MIME type and tag; only DATA1 changes.
		temp.withValue(Data.DATA1, email);
		temp.withSelection("raw_contact_id = ? and mimetype = ? and data13 = ? ", new String[]{rawContactId,emailMimeType,tag});
		dataList.add(temp.build());
	}
	
	/**
	 * 更新性别
	 * @param gender
	 * @param rawContactId
	 * @param dataList
	 */
	public void updateGender(String gender,String rawContactId, ArrayList<ContentProviderOperation> dataList) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newUpdate(Data.CONTENT_URI);
		// Only the name row carries gender, so a contact saved without a name or gender has no row
		// here and the update changes nothing.
		temp.withValue(Data.DATA12,gender);
		temp.withSelection("raw_contact_id = ? and mimetype = ? ", new String[]{rawContactId,nameMimeType});
		dataList.add(temp.build());
	}
	
	/**
	 * 更新职务
	 * @param duty
	 * @param rawContactId
	 * @param dataList
	 */
	public void updateDuty(String duty,String rawContactId,ArrayList<ContentProviderOperation> dataList) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newUpdate(Data.CONTENT_URI);
		// Duty is written to DATA13 of the organization row, the column that parseSysCursorToMap
		// prefers when reading it back.
		temp.withValue(Data.DATA13,duty);
		temp.withSelection("raw_contact_id = ? and mimetype = ? ", new String[]{rawContactId,orgMimeType});
		dataList.add(temp.build());
	}
	
	/**
	 * 更新部门
	 * @param department
	 * @param rawContactId
	 * @param dataList
	 */
	public void updateDepartment(String department,String rawContactId ,ArrayList<ContentProviderOperation> dataList) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newUpdate(Data.CONTENT_URI);
		// The department goes into DATA4, the same column addOrganization uses.
		temp.withValue(Data.DATA4,department);
		temp.withSelection("raw_contact_id = ? and mimetype = ? ", new String[]{rawContactId,orgMimeType});
		dataList.add(temp.build());
	}
	
	/**
	 * 根据RawContactId删除联系人
	 * @param resolver
	 * @param rawContactId
	 */
	public void deleteDataByRawContactId(ContentResolver resolver,String rawContactId) {
		// The raw contact id is first turned into its aggregate contact id. The delete then
		// removes the data rows of every raw contact in that aggregate, while the raw contact rows
		// themselves stay.
		String contactId = getContactIdByRawContactId(resolver,rawContactId);
		if(!StringUtils.isEmpty(contactId)) {
			resolver.delete(ContactsContract.Data.CONTENT_URI,
					"contact_id = ?", new String[]{contactId});
		}
	}
	
	/**
	 * 根据联系人id查找RawContactId
	 * @param resolver
	 * @param contactId
	 * @return
	 */
	public String getRawContactIdByContactId(ContentResolver resolver ,String contactId) {
		String rawContactId = "";
		Uri uri=Uri.parse("content://com.android.contacts/raw_contacts");
		String selection = "contact_id = ? ";
		Cursor temp = resolver.query(uri,null,selection,new String[]{contactId},null);
		// Only the first raw contact of the aggregate is returned; no match gives the empty
		// string.
		if(temp != null && temp.getCount()>0 && temp.moveToNext()) {
			rawContactId = temp.getString(temp.getColumnIndex("_id"));
		}
		temp.close();
		return rawContactId;
	}
	
	/**
	 * 根据IDs删除自动同步的系统联系人
	 * @param rawContactsIds 逗号分隔的rawContactId
	 */
	public void delContactsByRawContactIds(ContentResolver resolver,String rawContactsIds) {
		// Takes a comma-separated list of raw contact ids. For "12,15", if only 15 has a
		// membership row flagged "1", only 15 is removed. Each removal deletes the raw contact row
		// first and then its data rows.
		String[] rawContactsIdArray = rawContactsIds.split(",");
		int length = rawContactsIdArray.length;
		for (int i = 0; i < length; i++) {
			if(isAutoSaveToLocal(resolver, rawContactsIdArray[i])) {
				resolver.delete(RawContacts.CONTENT_URI, "_id = ?", new String[]{rawContactsIdArray[i]});
				resolver.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id =?", new String[]{rawContactsIdArray[i]});
			}
		}
	}
	
	/**
	 * 更新saveToLocaltype
	 * @param groupId
	 * @param saveToLocalType
	 */
	public void updateSaveToLocalType(String groupId,String rawContactId,String saveToLocalType,ArrayList<ContentProviderOperation> dataList) {
		ContentProviderOperation.Builder temp = 
				ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		temp.withValue(Data.DATA12,saveToLocalType);
		temp.withSelection("raw_contact_id = ? and mimetype = ? and data1 = ?", new String[]{rawContactId,groupMimeType,groupId});
		dataList.add(temp.build());
	}
	
	
	/**
	 * 根据rawContactId判断该联系人是否是自动同步过来的
	 * @param resolver
	 * @param rawContactId
	 * @return
	 */
	private boolean isAutoSaveToLocal(ContentResolver resolver, String rawContactId) {
		boolean flag = false;
		// A raw contact counts as auto-saved when at least one of its group membership rows has
		// DATA12 equal to "1", the value asynInBackground writes through saveDataToLocalByMap.
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID}, "raw_contact_id = ? and mimetype = ? and data12 = ?", new String[]{rawContactId,groupMimeType,"1"}, null);
		if(cursor.getCount() > 0) {
			if(cursor.moveToNext()) {
				flag = true;
			}
		}
		if(cursor != null) {
			cursor.close();
		}
		return flag;
	}
	
	/**
	 * 根据组删除联系人
	 * @param resolver
	 * @param ecId
	 */
	public void delPersonByEcId(final ContentResolver resolver,final String ecId) {
		// The work runs on a new thread, so this method returns before anything is deleted. Errors
		// are only printed.
		new Thread() {
			@Override
			public void run() {
				StringBuffer rawContactIds = new StringBuffer();
				Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.RAW_CONTACT_ID}, "mimetype = ? and data13 = ? and data12 = ?", new String[]{groupMimeType,ecId,"1"}, null);
				while(cursor.moveToNext()) {
					if(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID) != -1) {
						String rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						// Each id is prefixed with a comma, for example ",12,15". The leading
						// comma is cut off before deleting. A contact with several matching
						// membership rows may appear more than once, and the repeat deletes simply
						// find nothing left.
						rawContactIds.append(",").append(rawContactId);
					}
				}
				if(cursor != null) {
					cursor.close();
				}
				String rawContactId = rawContactIds.toString();
				if(StringUtils.isEmpty(rawContactId)) {
					return;
				}
				try {
					delContactsByRawContactIdsWithoutVerify(resolver, rawContactId.substring(1));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * 根据ecid集合删除联系人
	 * @param resolver
	 * @param dataEcIds
	 */
	public void delPersonByEcId(final ContentResolver resolver,final List<String> dataEcIds) {
		new Thread() {
			@Override
			public void run() {
				StringBuffer rawContactIds = new StringBuffer();
				// The MIME type is written into the SQL text, while the EC ids are bound, one
				// placeholder each. The rest follows the single-EC version above.
				Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.RAW_CONTACT_ID}, "mimetype = '" + groupMimeType + "' and data13 in" + "(" + buildPlaceholders(dataEcIds.size()) + ") and data12 = 1", toSelectionArgs(dataEcIds), null);
				while(cursor.moveToNext()) {
					if(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID) != -1) {
						String rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						rawContactIds.append(",").append(rawContactId);
					}
				}
				if(cursor != null) {
					cursor.close();
				}
				String rawContactId = rawContactIds.toString();
				if(StringUtils.isEmpty(rawContactId)) {
					return;
				}
				try {
					delContactsByRawContactIdsWithoutVerify(resolver, rawContactId.substring(1));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * 根据rawContactIds直接删除联系人
	 * @param rawContactsIds
	 * @throws OperationApplicationException 
	 * @throws RemoteException 
	 */
	public void delContactsByRawContactIdsWithoutVerify(ContentResolver resolver,String rawContactsIds) throws RemoteException, OperationApplicationException {
		// Unlike delContactsByRawContactIds, this checks no flag. Every listed raw contact and its
		// data rows are deleted, one pair of delete calls per id.
		long startTime = System.currentTimeMillis();
		String[] rawContactsIdArray = rawContactsIds.split(",");
		int length = rawContactsIdArray.length;
		for (int i = 0; i < length; i++) {
			resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", new String[]{rawContactsIdArray[i]});
			resolver.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id =?", new String[]{rawContactsIdArray[i]});
		}
		// The elapsed time is whole seconds, rounded down by integer division, so a run under one
		// second logs 0.
		Log.i("temp", "--【删除联系人数据耗时】:" + (System.currentTimeMillis() - startTime)/1000  + "s    一共有数据：" + rawContactsIdArray.length);
	}
	
	/**
	 * 后台静默同步联系人到系统通讯录
	 */
	public void asynInBackground(final SelectedNodeDao selectedNodeDao,final GroupDao groupDao, final ContactsDao contactsDao, final ContentResolver resolver) {
		new Thread() {
			@Override
			public void run() {
				// Raised at the start. stopAsyncContacts clears it, and this thread checks it
				// before cleanup and before each person, so clearing it ends the run early.
				DownLoadService.isAsyncData = true;
				Map<String,String> groupNameAndId = new HashMap<String, String>();
				List<String> rawContactIds = new ArrayList<String>();
				Map<String, String> ecIdAndDeptIds = new HashMap<String, String>();
				Cursor fullSelNodeCursor = selectedNodeDao.getAllFullSelectedNode();
				// Groups the selected department ids by EC, dropping a leading "A". For example,
				// rows (E1, "A10") and (E1, "20") give E1 mapped to "10,20". The joined string is
				// what getPersonInfoByEcIdAndDepIds receives.
				while(fullSelNodeCursor.moveToNext()) {
					String ecId = fullSelNodeCursor.getString(fullSelNodeCursor.getColumnIndex("ec_id"));
					String deptId = fullSelNodeCursor.getString(fullSelNodeCursor.getColumnIndex("dept_id"));
					if(deptId.startsWith("A")) {
						deptId = deptId.substring(1);
					}
					if(ecIdAndDeptIds.containsKey(ecId)) {
						ecIdAndDeptIds.put(ecId, ecIdAndDeptIds.get(ecId) + "," + deptId);
					} else {
						ecIdAndDeptIds.put(ecId, deptId);
					}
				}
				if(fullSelNodeCursor != null) {
					fullSelNodeCursor.close();
				}
				// With nothing selected, the run ends before any system contact is deleted or
				// written.
				if(ecIdAndDeptIds.isEmpty()) {
					DownLoadService.isAsyncData = false;
					return;
				}
				List<String> dataEcIds = groupDao.getEcIdList();
				// Collects every auto-synced raw contact, one whose group membership row is
				// flagged "1", belonging to an EC known to the cache.
				Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.RAW_CONTACT_ID}, "mimetype = '" + groupMimeType + "' and data13 in" + "(" + buildPlaceholders(dataEcIds.size()) + ") and data12 = 1", toSelectionArgs(dataEcIds), null);
				while(cursor.moveToNext()) {
					if(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID) != -1) {
						 rawContactIds.add(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)));
					}
				}
				if(cursor != null) {
					cursor.close();
				}
				if(!rawContactIds.isEmpty()) {
					List<String> existsRawContactsIds = new ArrayList<String>();
					StringBuffer notExistsRawContactIds = new StringBuffer();
					//数据库获取数据是否在本地数据库
					Cursor cursorTemp = contactsDao.getAllInContactsRawContactsId(rawContactIds.toString().substring(1,rawContactIds.toString().length() - 1));
					while(cursorTemp.moveToNext()) { 
						existsRawContactsIds.add(cursorTemp.getString(cursorTemp.getColumnIndex("CONTACT_ID")));
					}
					if(cursorTemp != null) {
						cursorTemp.close();
					}
					// Auto-synced system contacts that no cache row refers to as CONTACT_ID are
					// deleted. This includes copies left behind when a person was re-inserted
					// under a new raw contact id in an earlier run.
					for (String rawContactId : rawContactIds) {
						if(!existsRawContactsIds.contains(rawContactId)) {
							notExistsRawContactIds.append(",").append(rawContactId);
						}
					}
					if(notExistsRawContactIds.length() > 0) {
						try {
							delContactsByRawContactIdsWithoutVerify(resolver,notExistsRawContactIds.toString().substring(1));
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (OperationApplicationException e) {
							e.printStackTrace();
						}
					}
				}
				// A stop requested during the cleanup ends the run here; the flag is already
				// false.
				if(!DownLoadService.isAsyncData) {
					return;
				}
				Cursor groupCursor = getAllGroups(resolver);
				if(groupCursor != null) {
					// Maps group title to group id. If two groups share a title, the one read last
					// wins.
					while(groupCursor.moveToNext()) {
						String groupName = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups.TITLE));
						String groupId = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups._ID));
						groupNameAndId.put(groupName,groupId);
					}
					groupCursor.close();
				}
				if(!ecIdAndDeptIds.isEmpty()) {
					try {
						Set<String> ecIds = ecIdAndDeptIds.keySet();
						for (String ecId : ecIds) {
							//查询需要存入的数据
							List<Map<String, Object>> allPerson = new ArrayList<Map<String,Object>>();
							Cursor perCursor = contactsDao.getPersonInfoByEcIdAndDepIds(ecId, ecIdAndDeptIds.get(ecId));
							while(perCursor.moveToNext()) {
								Map<String, Object> localMap = parseDataBaseDataToMap(perCursor);
								allPerson.add(localMap);
							}
							if(perCursor != null) {
								perCursor.close();
							}
							String groupId = null;
							if(null != allPerson && allPerson.size() > 0) {
								// The group is chosen by the EC name of the first person returned,
								// so every person of that EC lands in the same group.
								groupId = groupNameAndId.get(allPerson.get(0).get("EC_NAME"));
							}
							// An EC with no persons to copy needs no group and is skipped.
							if(StringUtils.isEmpty(groupId) && !allPerson.isEmpty()) {
								groupId = getGroupIdByInsert(resolver, String.valueOf(allPerson.get(0).get("EC_NAME")));
								// A newly created group is recorded so later ECs with the same
								// name reuse it instead of creating another.
								groupNameAndId.put(String.valueOf(allPerson.get(0).get("EC_NAME")), groupId);
							}
							for (Map<String, Object> localTemp : allPerson) {
								//是否静默状态,如果不是,则停止同步线程
								if(DownLoadService.isAsyncData) {
									try {
									// A CONTACT_ID in the cache means the person was copied
									// before, under that raw contact id.
									if(localTemp.containsKey("CONTACT_ID")) {
										Map<String, Object> sysData = new HashMap<String, Object>();
										//在系统通讯录根据rawContactId查询没有数据则直接插入新数据
										Cursor cursorSysData = queryPersonByRawContactId(resolver,localTemp.get("CONTACT_ID").toString());
										// The query cannot return null here, because
										// parseDataBaseDataToMap stores CONTACT_ID only when it is
										// non-empty.
										if(cursorSysData.getCount() > 0) {
											sysData = parseSysCursorToMap(cursorSysData);
										}
										if(cursorSysData != null) {
											cursorSysData.close();
										}
										// No system rows means the copy is gone, so the person is
										// inserted again and the new raw contact id is written
										// back to the cache row identified by "id".
										if(sysData.isEmpty()) {
											String rawContactId = saveDataToLocalByMap(groupId, localTemp, resolver,"1");
											if(!StringUtils.isEmpty(rawContactId)) {
												ContentValues values = new ContentValues();
												values.put("CONTACT_ID", rawContactId);
												contactsDao.updateContactId(values,localTemp.get("id").toString());
											}
											continue;
										} else {
								        	if(sysData.containsKey("TERMINAL_ID")) {
								        		//有移动电话且一致
								        		String mobileTel = sysData.get("TERMINAL_ID").toString();
								        		// A person whose mobile was removed gives "null", a changed number.
								        		String newTerminalId = String.valueOf(localTemp.get("TERMINAL_ID"));
								        		// Only when the mobile numbers match is the existing
								        		// copy updated in place: avatar first, then
								        		// processMap, then one batch. A different mobile
								        		// leads to a fresh insert instead, and the old copy
								        		// is left for the next run's cleanup to delete.
								        		if(mobileTel.equals(newTerminalId)) {
								        			ArrayList<ContentProviderOperation> dataList = new ArrayList<ContentProviderOperation>();
								        			produceAvatar(dataList, localTemp, sysData);
								        			processMap(groupId,dataList,localTemp,sysData,null);
								        			resolver.applyBatch(ContactsContract.AUTHORITY, dataList);
								        		} else {
								        			String rawContactId = saveDataToLocalByMap(groupId, localTemp, resolver,"1");
								        			if(!StringUtils.isEmpty(rawContactId)) {
														ContentValues values = new ContentValues();
														values.put("CONTACT_ID", rawContactId);
														contactsDao.updateContactId(values,localTemp.get("id").toString());
													}
								        		}
								        		
								        	} else {
								        		//没有移动电话的此联系人直接插入新数据
								        		String rawContactId = saveDataToLocalByMap(groupId, localTemp, resolver,"1");
								        		if(!StringUtils.isEmpty(rawContactId)) {
													ContentValues values = new ContentValues();
													values.put("CONTACT_ID", rawContactId);
													contactsDao.updateContactId(values,localTemp.get("id").toString());
												}
								        	}
										}
									} else {
										//不存在,插入新数据
										String rawContactId = saveDataToLocalByMap(groupId, localTemp, resolver,"1");
										if(!StringUtils.isEmpty(rawContactId)) {
											ContentValues values = new ContentValues();
											values.put("CONTACT_ID", rawContactId);
											contactsDao.updateContactId(values,localTemp.get("id").toString());
										}
										continue;
									}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// A stop request ends the thread at once. Empty-group cleanup
									// is skipped, and the flag stays false.
									return;
								}
							}
						}
					} catch (Exception e) {
						// A failure outside the per-person step abandons the remaining ECs, but
						// the group cleanup below still runs.
						e.printStackTrace();
					}
				}
				//删除掉不在数据库组里面的分组(标记位是自动缓存)
				delAllNoPerGroup(groupDao, resolver);
				// Lowered only after a full pass, which marks the sync as finished.
				DownLoadService.isAsyncData = false;
			}
		}.start();
	}
	
	
	/**
	 * 删除所有组(没有联系人的)
	 * @param resolver
	 */
	public void delAllNoPerGroup(GroupDao groupDao,ContentResolver resolver) {
		String allGroupName = "";
		List<String> allGroupNameArgs = new ArrayList<String>();
		Cursor allGroup = groupDao.queryGroupAll();
		while(allGroup.moveToNext()) {
			String groupName = allGroup.getString(allGroup.getColumnIndex("EC_NAME"));
			// Builds one placeholder per cached EC name, for example ",?,?" for two names, and
			// trims the leading comma before use.
			allGroupName = allGroupName + ",?";
			allGroupNameArgs.add(String.valueOf(groupName));
		}
		if(allGroup != null) {
			allGroup.close();
		}
		if(StringUtils.isEmpty(allGroupName)) {
			return;
		}
		
		List<String> allGroupId = new ArrayList<String>();
		// Only system groups whose titles match a cached EC name are considered; groups with other
		// titles are never deleted here.
		Cursor cursor = resolver.query(Groups.CONTENT_URI, new String[] {Groups._ID}, "title in (" + allGroupName.substring(1) + ")", allGroupNameArgs.toArray(new String[allGroupNameArgs.size()]), null);
		while(cursor.moveToNext()) {
			String groupId = cursor.getString(cursor.getColumnIndex(Groups._ID));
			allGroupId.add(groupId);
		}
		if(cursor != null) {
			cursor.close();
		}
		for (String groupId : allGroupId) {
			boolean noSon = true;
			// A group with even one membership row is kept. Only groups with none are deleted.
			Cursor groupCount = resolver.query(ContactsContract.Data.CONTENT_URI, null, " mimetype = ? and data1 = ? ", new String[]{groupMimeType,groupId}, null);
			if(groupCount != null) {
				if(groupCount.getCount() >0) {
					noSon = false;
				}
			}
			if(groupCount != null) {
				groupCount.close();
			}
			if(noSon) {
				resolver.delete(ContactsContract.Groups.CONTENT_URI, "_id = ? ", new String[]{groupId});
			}
		}
	}
	
	/**
	 * 删除组中的所有自动同步的联系人
	 */
	public void delAutoAsyncPerson(GroupDao groupDao,ContentResolver resolver) throws RemoteException, OperationApplicationException {
		StringBuffer rawContactIds = new StringBuffer();
		List<String> dataEcIds = groupDao.getEcIdList();
		// Runs on the calling thread and throws on failure, unlike the delPersonByEcId versions.
		// It removes every auto-synced contact of the cached ECs.
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.RAW_CONTACT_ID}, "mimetype = '" + groupMimeType + "' and data13 in" + "(" + buildPlaceholders(dataEcIds.size()) + ") and data12 = 1", toSelectionArgs(dataEcIds), null);
		while(cursor.moveToNext()) {
			String rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
			rawContactIds.append(",").append(rawContactId);
		}
		if(cursor != null) {
			cursor.close();
		}
		if(rawContactIds.length() > 0) {
			delContactsByRawContactIdsWithoutVerify(resolver, rawContactIds.toString().substring(1));
		}
	}
	
	/**
	 * 停止后台静默同步
	 */
	public void stopAsyncContacts() {
		// Only lowers the flag. A running sync stops at its next check, not at once.
		if(DownLoadService.isAsyncData) {
			DownLoadService.isAsyncData = false;
		}
	}
	
	/**
	 * 获取机器中所有的通讯录分组
	 * @param resolver
	 * @return
	 */
	public Cursor getAllGroups(ContentResolver resolver) {
		// Returns every group on the device with its title and id; the caller must close the
		// cursor.
		Cursor cursor = resolver.query(Groups.CONTENT_URI, new String[]{Groups.TITLE,Groups._ID}, null, null, null);
		return cursor;
	}
	
	/**
	 * Gives one comma-separated "?" per bound value, for example "?,?,?" for 3 and the empty
	 * string for 0.
	 */
	private String buildPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}
	
	private String[] toSelectionArgs(List<String> ids) {
		String[] args = new String[ids.size()];
		for (int i = 0; i < args.length; i++) {
			// String.valueOf turns a null id into the text "null" rather than failing.
			args[i] = String.valueOf(ids.get(i));
		}
		return args;
	}
	
}
