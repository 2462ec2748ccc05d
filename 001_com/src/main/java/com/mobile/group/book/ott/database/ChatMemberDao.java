/*
 * Keeps chat group member records (EC_ID, NAME, LOGO, TERMINAL_ID) in CHAT_GROUP_MEMBER, using the
 * same singleton and SQLCipher key pattern as ChatGroupDao. Members are written either singly or
 * in one transaction per group. They are looked up mainly by TERMINAL_ID, including
 * comma-separated lists that are expanded into IN clauses with one bound placeholder per number.
 * Methods that return a Cursor leave it open for the caller to close, and the query methods that
 * do not return a Cursor close their own.
 */
package com.mobile.group.book.ott.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.search.utils.StringUtils;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatMemberDao{
    public static final String TAG = "ChatGroupDao";
    private ContactsDbHelper helper;
    private static ChatMemberDao dao;
    
    private ChatMemberDao(Context context){
        helper = ContactsDbHelper.getInstance(context);
    }
    
    /**
     * The same lazy singleton as ChatGroupDao.getIntance, and loadLibs runs on every call.
     */
    public static ChatMemberDao getIntance(Context context){
        if(dao == null){
            dao = new ChatMemberDao(context);
        }
        SQLiteDatabase.loadLibs(context); 
        return dao;
    }
    /**
     * 插入多条数据
     */
    public void insertMembersWithBatch(List<Member> membList,String groupId){
        // All inserts share one transaction, committed by setTransactionSuccessful followed by
        // endTransaction, and every row gets the same CHAT_GROUP_ID. An empty list commits
        // nothing. Rows are added rather than replaced, so inserting the same members again
        // duplicates them.
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        db.beginTransaction();
        for (Member member : membList) {
            ContentValues cv = new ContentValues();
            cv.put(ChatMemberColums.CHAT_GROUP_ID, groupId);
            cv.put(ChatMemberColums.EC_ID, member.getEcId());
            cv.put(ChatMemberColums.LOGO, member.getLogo());
            cv.put(ChatMemberColums.NAME, member.getName());
            cv.put(ChatMemberColums.TERMINAL_ID, member.getTerminalId());
            db.insert(ChatMemberColums.TABLE_NAME, null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    /**
     * 插入当个数据
     */
    public void insertMember(Member member){
        // Unlike the batch insert, CHAT_GROUP_ID is not written, so this row holds NULL in that
        // column.
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put(ChatMemberColums.LOGO, member.getLogo());
        cv.put(ChatMemberColums.EC_ID, member.getEcId());
        cv.put(ChatMemberColums.NAME, member.getName());
        cv.put(ChatMemberColums.TERMINAL_ID, member.getTerminalId());
        db.insert(ChatMemberColums.TABLE_NAME, null, cv);
    }
    
    /**
     * 通过联系人的手机号码获取logo
     */
    public Cursor getAvatorInfoByPhone(String terminalId){
        Cursor cursor = null;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        // The caller must close the cursor. Several rows can match one TERMINAL_ID because the
        // table has no uniqueness constraint.
        cursor = db.query(ChatMemberColums.TABLE_NAME, new String[]{ChatMemberColums.EC_ID,ChatMemberColums.LOGO,ChatMemberColums.NAME}, 
                ChatMemberColums.TERMINAL_ID + " = ?", new String[]{terminalId}, null, null, null);
        return cursor;
    }
    
    /**
     * 根据逗号分隔的手机号码查询成员信息
     */
    public Cursor getPersonInfoByUsers(String users){
        Cursor cursor = null;
        // Builds one placeholder per number. For "138,139", split gives two values, usersTemp
        // grows to ",?,?", and substring(1) yields "?,?", matching the two bound arguments.
        // String.split drops trailing empty strings, so "138," gives one placeholder. If
        // StringUtils.isEmpty(users) holds, a MatrixCursor with no columns is returned instead.
        if(!StringUtils.isEmpty(users)){
            String usersTemp = "";
            String[] split = users.split(",");
            for(String temp : split){
                usersTemp += ",?";
            }
            usersTemp = usersTemp.substring(1);
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String querySql = "select _id,EC_ID,NAME,LOGO,TERMINAL_ID from " + ChatMemberColums.TABLE_NAME 
                    + " where " + ChatMemberColums.TERMINAL_ID + " in(" + usersTemp +")" ;
            cursor = db.rawQuery(querySql, split);
        }else{
            cursor = new MatrixCursor(new String[]{});
        }
        return cursor;
    }
    
    /**
     * 根据_id查询成员信息
     * @param _id
     * @return
     */
    public Cursor getPersonInfoById(String _id) {
        Cursor cursor = null;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String querySql = "select _id,EC_ID,NAME,LOGO,TERMINAL_ID from " + ChatMemberColums.TABLE_NAME
                + " where _id = ?";
        // The caller must close the returned cursor.
        cursor = db.rawQuery(querySql, new String[]{_id});
        return cursor;
    }
    
    /**
     * 根据手机号码获取成员名称，查不到时返回号码本身
     * @param phone
     * @return 
     */
    public String getPersonNameByPhone(String phone) {
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "select NAME from " + ChatMemberColums.TABLE_NAME +" where TERMINAL_ID = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{phone});
        // Falls back to the phone number itself when no member has it. When several rows match,
        // the first row's NAME is returned.
        String name = phone;
        if(cursor.moveToFirst()){
            name = cursor.getString(cursor.getColumnIndex(ChatMemberColums.NAME));
        }
        cursor.close();
        return name;
    }
    /**
     * Uses the same placeholder expansion as getPersonInfoByUsers. It removes matching rows from
     * every group, since no CHAT_GROUP_ID condition is applied, and does nothing for empty input.
     */
    public void delPersonInfoByUsers(String users){
        if(!StringUtils.isEmpty(users)){
            String usersTemp = "";
            String[] split = users.split(",");
            for(String temp : split){
                usersTemp += ",?";
            }
            usersTemp = usersTemp.substring(1);
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String delSql = "delete from " + ChatMemberColums.TABLE_NAME 
                    + " where " + ChatMemberColums.TERMINAL_ID + " in(" + usersTemp +")" ;
            db.execSQL(delSql, split);
        }
    }
    
    /**
     * 判断此联系人是否已经存在于本地库中
     * @param terminalId
     * @return
     */
    public boolean isPersonExists(String terminalId){
        // Returns true when at least one row has this TERMINAL_ID, in any group.
        boolean flag = false;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String[] columns = new String[]{ChatMemberColums.EC_ID};
        String whereClause = ChatMemberColums.TERMINAL_ID + "= ? ";
        String[] whereArgs = new String[]{terminalId};
        Cursor cursor = db.query(ChatMemberColums.TABLE_NAME, columns , whereClause,whereArgs, null, null, null);
        int count = cursor.getCount();
        if(count > 0){
            flag = true;
        }
        cursor.close();
        return flag;
    }
}
