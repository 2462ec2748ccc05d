/*
 * Stores and reads chat group rows in the encrypted CHAT_GROUP table through the ContactsDbHelper
 * from ContactsDbHelper.getInstance. Each call opens the SQLCipher database with the key returned
 * by NDKInterface.gettk1(). Full inserts and updates copy ChatGroup fields into columns, while the
 * narrower update methods change one or two columns on the row whose ID matches. The group list
 * queries join CHAT_MESSAGE on LAST_MESSAGE_ID, which the insert trigger defined with the message
 * table keeps current, and they count unread messages per group. Some flags are stored as text and
 * others as inverted integers, so each getter must stay paired with its setter.
 */
package com.mobile.group.book.ott.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.ott.types.ChatGroup;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatGroupDao
{
    private ContactsDbHelper helper;
    private static ChatGroupDao dao;
    
    /**
     * Only getIntance calls this constructor, so the helper comes from the context passed on the
     * first call.
     */
    private ChatGroupDao(Context context)
    {
        helper = ContactsDbHelper.getInstance(context);
    }
    
    /**
     * Creates one shared instance on first use, and later calls reuse it. SQLiteDatabase.loadLibs
     * runs on every call, so SQLCipher's native libraries are loaded before any method opens the
     * database.
     */
    public static ChatGroupDao getIntance(Context context)
    {
        if(dao == null)
        {
            dao = new ChatGroupDao(context);
        }
        SQLiteDatabase.loadLibs(context); 
        return dao;
    }
    
    public static final String TAG = "ChatGroupDao";
    
    /**
     * Inserts a full row. IS_ADMIN is written as the text "true" or "false" through boolean
     * concatenation, and getChatGroupList reads it back with Boolean.parseBoolean. Returns false
     * when insert reports -1, which is what SQLiteDatabase.insert returns when the row cannot be
     * written.
     */
    public boolean createChatGroup(ChatGroup cg){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put("ID", cg.getId());
        cv.put("NAME", cg.getName());
        cv.put("AVATAR_URL", cg.getAvatarUrl());
        cv.put("GROUP_TYPE", cg.getGroupType());
        cv.put("IS_ADMIN", cg.isAdmin() + "");
        cv.put("ACCESS_KEY", cg.getAccessKey());
        cv.put("USERS", cg.getUsers());
        cv.put("LAST_MESSAGE_ID", cg.getLastMessageId());
        long insert = db.insert("CHAT_GROUP", null, cv);
        return insert != -1;
    }
    
    
    /**
     * 查询所有有效且未删除的群
     */
    public List<ChatGroup> queryAllGroup(){
        List<ChatGroup> cgList = new ArrayList<ChatGroup>();
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        // The filter needs group_is_effect to hold the text 'true', as written by
        // updateGroupEffectToTrue, and is_delete to be 0. IS_ADMIN and LAST_MESSAGE_ID are not
        // selected, so those fields stay unset on the returned objects. An empty table gives an
        // empty list.
        String sql = "select NAME,AVATAR_URL,ID,GROUP_TYPE,ACCESS_KEY,USERS from CHAT_GROUP where group_is_effect = 'true' and is_delete = 0";
        Cursor cursor = db.rawQuery(sql, null);
        while(cursor.moveToNext()){
            ChatGroup chatGroup = new ChatGroup();
            String id = cursor.getString(cursor.getColumnIndex("ID"));
            String name = cursor.getString(cursor.getColumnIndex("NAME"));
            String avatarurl = cursor.getString(cursor.getColumnIndex("AVATAR_URL"));
            String accesskey = cursor.getString(cursor.getColumnIndex("ACCESS_KEY"));
            String groupType = cursor.getString(cursor.getColumnIndex("GROUP_TYPE"));
            String users = cursor.getString(cursor.getColumnIndex("USERS"));
            chatGroup.setId(id);
            chatGroup.setName(name);
            chatGroup.setAvatarUrl(avatarurl);
            chatGroup.setAccessKey(accesskey);
            chatGroup.setGroupType(groupType);
            chatGroup.setUsers(users);
            cgList.add(chatGroup);
        }
        cursor.close();
        return cgList;
    }
    
    /**
     * 更新群信息到本地数据库
     * @param cg 群信息
     */
    public void updateGroupInfo(ChatGroup cg){
        // Overwrites every column except ID and LAST_MESSAGE_ID on the row matching cg.getId(). If
        // no row matches, nothing is written and no error is raised.
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put("NAME", cg.getName());
        cv.put("AVATAR_URL", cg.getAvatarUrl());
        cv.put("GROUP_TYPE", cg.getGroupType());
        cv.put("IS_ADMIN", cg.isAdmin() + "");
        cv.put("ACCESS_KEY", cg.getAccessKey());
        cv.put("USERS", cg.getUsers());
        db.update("CHAT_GROUP", cv, "ID = ?", new String[]{cg.getId()});
    }
    
    /**
     * The number of updated rows is only printed, and 0 means no group has that ID.
     */
    public void updateLastMessage(String messageId, String chatGroupId){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put("LAST_MESSAGE_ID", messageId);
        long updateId = db.update("CHAT_GROUP", cv, "ID = ?", new String[]{chatGroupId});
        System.out.println("update id==" + updateId);
    }
    
    /**
     * 查询消息列表
     * @return
     */
    public List<ChatGroup> getChatGroupList(){
        List<ChatGroup> chatGroupList = new ArrayList<ChatGroup>();
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        // The left joins keep groups that have no last message, leaving content, created, alert
        // and msgType null. They also keep groups with no unread messages, leaving unReadCount
        // null. Subquery e counts CHAT_MESSAGE rows with read_status 0 per group_id, so three
        // unread rows for "g1" join as count 3 onto group g1. Sorting by created descending puts
        // the newest conversation first. SQLite sorts NULL lowest, so groups without a message
        // come last, and because CREATED is TEXT the ordering is textual.
        String sql = "select a.*,b.content as content,b.created as created,b.alert as alert,b.MSG_TYPE as msgType,e.count as unReadCount "
                + "from chat_group a left join chat_message b on a.last_message_id=b.id "
                + "left join ( select count(d.group_id) as count,d.group_id as groupId from chat_message d  "
                + "where d.read_status = 0 group by d.group_id)e on e.groupId = a.id "
                + "where a.is_delete = 0 order by b.created desc";

        
        Cursor queryCursor = db.rawQuery(sql, null);
        while(queryCursor.moveToNext()){
            ChatGroup chatGroup = new ChatGroup();
            String access_key = queryCursor.getString(queryCursor.getColumnIndex("ACCESS_KEY"));
            String avatar_url = queryCursor.getString(queryCursor.getColumnIndex("AVATAR_URL"));
            String group_type = queryCursor.getString(queryCursor.getColumnIndex("GROUP_TYPE"));
            String id = queryCursor.getString(queryCursor.getColumnIndex("ID"));
            String is_admin = queryCursor.getString(queryCursor.getColumnIndex("IS_ADMIN"));
            String last_message_id = queryCursor.getString(queryCursor.getColumnIndex("LAST_MESSAGE_ID"));
            String users = queryCursor.getString(queryCursor.getColumnIndex("USERS"));
            String name = queryCursor.getString(queryCursor.getColumnIndex("NAME"));
            String content = queryCursor.getString(queryCursor.getColumnIndex("content"));
            String created = queryCursor.getString(queryCursor.getColumnIndex("created"));
            String alert = queryCursor.getString(queryCursor.getColumnIndex("alert"));
            String msgType = queryCursor.getString(queryCursor.getColumnIndex("msgType"));
            int unReadCount = queryCursor.getInt(queryCursor.getColumnIndex("unReadCount"));
            chatGroup.setAccessKey(access_key);
            chatGroup.setAvatarUrl(avatar_url);
            chatGroup.setGroupType(group_type);
            chatGroup.setId(id);
            // parseBoolean returns true only for "true", ignoring case. Null or any other stored
            // text becomes false.
            chatGroup.setAdmin(Boolean.parseBoolean(is_admin));
            chatGroup.setLastMessageId(last_message_id);
            chatGroup.setUsers(users);
            chatGroup.setName(name);
            chatGroup.setLastMessage(content);
            chatGroup.setLastMessageCreated(created);
            chatGroup.setAlert(alert);
            chatGroup.setMsgType(msgType);        
            chatGroup.setUnReadCount(unReadCount);         
            chatGroupList.add(chatGroup);
        }
        queryCursor.close();
        return chatGroupList;
    }
    
    /**
     * 根据群id查看本地是否有此群，有则返回群id
     * @param groupId
     */
    public String hasExitGroup(String groupId){
        // Strips one trailing comma before the lookup, so "g1," becomes "g1". A null groupId
        // throws NullPointerException here. Returns the stored ID, or null rather than an empty
        // string when no row matches; is_delete is not checked.
        String groupid = "";
        if(groupId.endsWith(",")){
            groupid = groupId.substring(0,groupId.length() - 1);
        }else{
            groupid = groupId;
        }
        String id = null;
        String querySql = "select ID from CHAT_GROUP where ID = ?";
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        Cursor cursor = db.rawQuery(querySql, new String[]{groupid});
        if(cursor.moveToFirst()){
            id  = cursor.getString(0);
        }
        cursor.close();
        return id;
    }
    
    /**
     * A null groupId returns false without querying. Otherwise any matching row counts, whatever
     * its is_delete value.
     */
    public boolean hasExistGroupByGroupId(String groupId){
        boolean flag = false;
        if(groupId != null){
            String sql = "select * from CHAT_GROUP where ID = ? ";
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            Cursor cursor = db.rawQuery(sql, new String[]{groupId});
            int count = cursor.getCount();
            cursor.close();
            if(count > 0){
                flag = true;
            }
        }
        return flag;
    }
    /**
     * 根据群id查询未删除的群
     * @param groupId
     */
    public Cursor getChatGroupByGroupId(String groupId){
        // When GroupBook.isProgress is true, the database is not touched and an empty MatrixCursor
        // with no columns is returned. Otherwise the caller receives an open cursor over the
        // non-deleted matching rows and must close it.
        Cursor cursor = null;
        if(GroupBook.isProgress){
            cursor  = new MatrixCursor(new String[]{});
        }else{
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select * from CHAT_GROUP where ID = ? and is_delete = ?";
            cursor = db.rawQuery(sql, new String[]{groupId,"0"});
        }
        return cursor;
    }
    
    public void delChatGroupById(String groupId){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        db.delete("CHAT_GROUP", "ID = ?", new String[]{groupId});
    }
    
    /**
     * 根据群Id获取新消息通知开关的状态（开/关）
     * @param groupId
     * @return
     */
    public boolean getNewInfoNotifyStateByGroupId(String groupId){
        // The stored value is inverted: new_info_notify 0 reads as true, and any other value reads
        // as false. A missing row also yields false.
        boolean flag = false;
        int temp_check = 0;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        Cursor cursor = db.query("CHAT_GROUP", new String[]{"new_info_notify"}, "ID = ?", new String[]{groupId}, null, null, null);
        if(cursor.getCount() > 0 && cursor.moveToNext()){
            temp_check = cursor.getInt(cursor.getColumnIndex("new_info_notify"));
            if(temp_check == 0){
                flag = true;
            }
        }
        cursor.close();
        return flag;
    }
    /**
     * Writes 0 for true and 1 for false, which is the encoding getNewInfoNotifyStateByGroupId
     * expects.
     */
    public void setNewInfoNotifyStateByGroupId(String groupId,boolean flag){
        int temp_flag = 1;
        if(flag){
            temp_flag = 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("new_info_notify", temp_flag);
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        db.update("CHAT_GROUP", cv, "ID = ?", 
                new String[]{groupId});
    }
    /**
     * Uses the same inverted encoding as the notify flag: 0 in shielding_group_news reads as true,
     * and any other value or a missing row reads as false.
     */
    public boolean getShieldingGrouNewsStateByGroupId(String groupId){
        boolean flag = false;
        int temp_check = 0;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        Cursor cursor = db.query("CHAT_GROUP", new String[]{"shielding_group_news"}, "ID = ?", new String[]{groupId}, null, null, null);
        if(cursor.getCount() > 0 && cursor.moveToNext()){
            temp_check = cursor.getInt(cursor.getColumnIndex("shielding_group_news"));
            if(temp_check == 0){
                flag = true;
            }
        }
        cursor.close();
        return flag;
    }
    /**
     * Stores 0 for true and 1 for false, so getShieldingGrouNewsStateByGroupId reads back the
     * value that was set.
     */
    public void setShieldingGrouNewsStateByGroupId(String groupId,boolean flag){
        int temp_flag = 1;
        if(flag){
            temp_flag = 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("shielding_group_news", temp_flag);
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        db.update("CHAT_GROUP", cv, "ID = ?", 
                new String[]{groupId});
    }
    
    /**
     * 将群的group_is_effect字段设置为false
     * @param groupId
     */
    public void updateGroupEffectToFalse(String groupId){
        ContentValues cv = new ContentValues();
        // Written as text, and getGroupEffect compares against exactly this string "false".
        cv.put("group_is_effect", "false");
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        db.update("CHAT_GROUP", cv, "ID = ?", 
                new String[]{groupId});
    }
    /**
     * 将群的group_is_effect字段设置为true
     * @param groupId
     */
    public void updateGroupEffectToTrue(String groupId){
        ContentValues cv = new ContentValues();
        // The text "true" is what queryAllGroup matches, so this puts a non-deleted group back
        // into that list.
        cv.put("group_is_effect", "true");
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        db.update("CHAT_GROUP", cv, "ID = ?", 
                new String[]{groupId});
    }
    
    /**
     * 更新群名
     * @param groupId
     * @param groupName
     */
    public void updateGroupName(String groupId, String groupName){
        ContentValues cv = new ContentValues();
        cv.put("NAME", groupName);
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        db.update("CHAT_GROUP", cv, "ID = ?", 
                new String[]{groupId});
    }
    
    /**
     * 更新群logo
     * @param groupId
     * @param avatorUrl
     */
    public void updateAvatorUrlById(String groupId, String avatorUrl){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put("AVATAR_URL", avatorUrl);
        db.update("CHAT_GROUP", cv, "ID = ? ", new String[]{groupId});
    }
    /**
     * 更新群成员手机号码
     * @param groupId
     * @param users
     */
    public void updateUsersById(String groupId, String users){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put("USERS", users);
        db.update("CHAT_GROUP", cv, "ID = ? ", new String[]{groupId});
    }
    
    /**
     * 同时更新群名和群logo
     */
    public void updateNameAndAvator(String groupId, String name, String avatorUrl){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put("NAME", name);
        cv.put("AVATAR_URL", avatorUrl);
        db.update("CHAT_GROUP", cv, "ID = ? ", new String[]{groupId});
    }
    
    /**
     * 获取group_is_effect字段的值
     * @param groupId
     * @return
     */
    public boolean getGroupEffect(String groupId){
        String temp = null;
        // Defaults to true. Only the exact text "false" returns false, so a missing row, NULL or
        // any other value reads as effective.
        boolean flag = true;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        Cursor cursor = db.query("CHAT_GROUP", new String[]{"group_is_effect"}, "ID = ?", new String[]{groupId}, null, null, null);
        if(cursor.moveToNext()){
            temp = cursor.getString(cursor.getColumnIndex("group_is_effect"));
        }
        cursor.close();
        if(temp != null && temp.equals("false")){
            flag = false;
        }
        return flag;
    }
    
    /**
     * Returns the number of rows changed, which is 0 for an unknown ID. delFlag is stored as
     * given. queryAllGroup and getChatGroupList treat 0 as not deleted, while
     * isNeedToUpdateDeleteFlag looks for "1".
     */
    public int updateDeleteFlag(String delFlag,String groupId){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues values = new ContentValues();
        values.put("is_delete", delFlag);
        return db.update("CHAT_GROUP", values, "ID = ?", new String[]{groupId});
    }
    
    /**
     * Returns true only when a row exists and its is_delete reads as the string "1". A missing row
     * gives false.
     */
    public boolean isNeedToUpdateDeleteFlag(String groupId){
        String is_delete = "";
        boolean flag = false;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        Cursor cursor = db.query("CHAT_GROUP", new String[]{"is_delete"}, "ID = ?", new String[]{groupId}, null, null, null);
        if(cursor.getCount() > 0 && cursor.moveToFirst()){
            is_delete = cursor.getString(cursor.getColumnIndex("is_delete"));
            if(is_delete.equals("1")){
                flag = true;
            }
        }
        cursor.close();
        return flag;
    }
    
    /**
     * 根据群成员的手机号码来查找群
     * @param users
     * @return
     */
    public Cursor getChatGroupByUsers(String users){
        Cursor cursor = null;
        // Uses the same isProgress short-circuit as getChatGroupByGroupId. The query matches USERS
        // as a whole string, so number order and separators must equal what was stored. Rows come
        // with the newest last message first, and the caller must close the cursor.
        if(GroupBook.isProgress){
            cursor = new MatrixCursor(new String[]{});
        }else{
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select a.* from chat_group a left join chat_message b on a.last_message_id=b.id "
                    + "where a.is_delete = ? and a.USERS = ? "
                    + " order by b.created desc";
            cursor = db.rawQuery(sql, new String[]{"0",users});
        }
        return cursor;
    }
    /**
     * 判断系统消息是否存在
     * Type:1.新闻系统消息;其他为sysmsg消息
     * @return 已存在会话的_id，不存在时返回0
     */
    public long isSystemChatExists(int type){
        // Maps type 1 to GROUP_TYPE "news" and any other value to "sysmsg". Returns the _id of the
        // first matching row, or 0 when none exists.
        long id = 0;
        String groupType = "";
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        if(type == 1){//新闻系统消息
            groupType = "news";
        }else{
            groupType = "sysmsg";
        }
        String sql = "select _id from CHAT_GROUP where GROUP_TYPE ='"+ groupType + "'";
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst()){
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return id;
    }
    /**
     * Works like createChatGroup but returns the row id from insert, or -1 on failure.
     */
    public long createChatGroupReturnId(ChatGroup cg){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put("ID", cg.getId());
        cv.put("NAME", cg.getName());
        cv.put("AVATAR_URL", cg.getAvatarUrl());
        cv.put("GROUP_TYPE", cg.getGroupType());
        cv.put("IS_ADMIN", cg.isAdmin() + "");
        cv.put("ACCESS_KEY", cg.getAccessKey());
        cv.put("USERS", cg.getUsers());
        cv.put("LAST_MESSAGE_ID", cg.getLastMessageId());
        long id = db.insert("CHAT_GROUP", null, cv);
        return id;
    }
    /**
     * Binds the same value to both placeholders, so passing "42" sets ID to "42" on the row whose
     * _id is 42. Given the id from createChatGroupReturnId, this makes ID mirror the row id.
     */
    public void updateIdColumn(String id){
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "update CHAT_GROUP set ID=? where _id=?";
        db.execSQL(sql, new Object[]{id, id});
    }
}
