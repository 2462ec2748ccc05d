/*
 * Keeps per-day, per-hour step totals in the DAILY_STEPS table of a SQLCipher database and reads
 * them back. changeDailyStepsTableExistAndExecDo is the write path: it takes the current hour,
 * picks a counter column through getColumnName, creates today's zeroed row if isExistDataByDate
 * finds none, and then adds the steps through updateSingleColumnData. The read methods return a
 * filtered page cursor, every row, a one-year window, or one day's total. Every method opens the
 * writable database through the shared ContactsDbHelper, keyed with NDKInterface.gettk1(). Callers
 * get the instance from getIntance, which also loads the SQLCipher libraries first.
 */
package com.mobile.group.book.hikinghelper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.utils.DateTool;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class DailyStepsDao {

	/**
	 * Threshold for time_interval in getColumnName: above 500 selects an _S column, and 500 or
	 * less an _F column.
	 */
	private static final int TIME_INTERVAL = 500;
	/**
	 * Single shared instance, created by the first getIntance call.
	 */
	private static DailyStepsDao dao;
	private static final String TAG = "DailyStepsDao" ;
	private ContactsDbHelper helper;

	private DailyStepsDao(Context context) {
		helper = ContactsDbHelper.getInstance(context);
	}

	/**
	 * The first caller's context builds the helper; later contexts are used only for loadLibs.
	 * loadLibs runs on every call so the native libraries are present before any database is
	 * opened.
	 */
	public static DailyStepsDao getIntance(Context context) {
		if (dao == null) {
			dao = new DailyStepsDao(context);
		}
		SQLiteDatabase.loadLibs(context);
		return dao;
	}
	
	/**
	 * @param date
	 * @return long
	 */
	public long defalutInsert(String date,int aimSteps) {
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put(DailyStepsColums.DATE, date);
		cv.put(DailyStepsColums.GOAL, aimSteps);
		// Every counter starts at 0 rather than NULL, because the later "col = col + steps"
		// updates would leave a NULL column NULL.
		cv.put(DailyStepsColums.H1_F, 0);
		cv.put(DailyStepsColums.H2_F, 0);
		cv.put(DailyStepsColums.H3_F, 0);
		cv.put(DailyStepsColums.H4_F, 0);
		cv.put(DailyStepsColums.H5_F, 0);
		cv.put(DailyStepsColums.H6_F, 0);
		cv.put(DailyStepsColums.H7_F, 0);
		cv.put(DailyStepsColums.H8_F, 0);
		cv.put(DailyStepsColums.H9_F, 0);
		cv.put(DailyStepsColums.H10_F, 0);
		cv.put(DailyStepsColums.H11_F, 0);
		cv.put(DailyStepsColums.H12_F, 0);
		cv.put(DailyStepsColums.H13_F, 0);
		cv.put(DailyStepsColums.H14_F, 0);
		cv.put(DailyStepsColums.H15_F, 0);
		cv.put(DailyStepsColums.H16_F, 0);
		cv.put(DailyStepsColums.H17_F, 0);
		cv.put(DailyStepsColums.H18_F, 0);
		cv.put(DailyStepsColums.H19_F, 0);
		cv.put(DailyStepsColums.H20_F, 0);
		cv.put(DailyStepsColums.H21_F, 0);
		cv.put(DailyStepsColums.H22_F, 0);
		cv.put(DailyStepsColums.H23_F, 0);
		cv.put(DailyStepsColums.H24_F, 0);
		
		cv.put(DailyStepsColums.H1_S, 0);
		cv.put(DailyStepsColums.H2_S, 0);
		cv.put(DailyStepsColums.H3_S, 0);
		cv.put(DailyStepsColums.H4_S, 0);
		cv.put(DailyStepsColums.H5_S, 0);
		cv.put(DailyStepsColums.H6_S, 0);
		cv.put(DailyStepsColums.H7_S, 0);
		cv.put(DailyStepsColums.H8_S, 0);
		cv.put(DailyStepsColums.H9_S, 0);
		cv.put(DailyStepsColums.H10_S, 0);
		cv.put(DailyStepsColums.H11_S, 0);
		cv.put(DailyStepsColums.H12_S, 0);
		cv.put(DailyStepsColums.H13_S, 0);
		cv.put(DailyStepsColums.H14_S, 0);
		cv.put(DailyStepsColums.H15_S, 0);
		cv.put(DailyStepsColums.H16_S, 0);
		cv.put(DailyStepsColums.H17_S, 0);
		cv.put(DailyStepsColums.H18_S, 0);
		cv.put(DailyStepsColums.H19_S, 0);
		cv.put(DailyStepsColums.H20_S, 0);
		cv.put(DailyStepsColums.H21_S, 0);
		cv.put(DailyStepsColums.H22_S, 0);
		cv.put(DailyStepsColums.H23_S, 0);
		cv.put(DailyStepsColums.H24_S, 0);
		
		// insert returns the new row id, or -1 when it fails, for example on an existing date. If
		// it throws instead, the trace is printed and 0 is returned.
		long ret = 0;
		try {
			ret = sQLiteDatabase.insert(DailyStepsColums.TABLE_NAME, null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * @param goal
	 * @param date
	 */
	public void updateGoalByDate(int goal,String date) {
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		// goal is an int, so inlining it yields only a number; date is bound as a parameter. If no
		// row has this date, nothing changes.
		String sql = "update DAILY_STEPS set goal = "+goal+" where date = ?";
		Log.d(TAG, sql);
		sQLiteDatabase.execSQL(sql, new Object[]{date});
	}
	
	/**
	 * Adds steps to the given column of the date's row and updates its goal
	 * @param columnName
	 * @param steps
	 * @param aimSteps
	 * @param date
	 */
	public void updateSingleColumnData(String columnName,int steps,int aimSteps, String date) {
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		// Adds steps to the current value and sets the goal in a single statement; for example,
		// h9_f at 120 with steps 30 becomes 150. columnName is pasted into the SQL text, so it
		// must be an actual column name, such as the ones getColumnName returns.
		String sql = "update DAILY_STEPS set "+columnName+" = "+columnName+" + "+steps+", goal = "+aimSteps+" where date = ?";
		Log.d(TAG, sql);
		sQLiteDatabase.execSQL(sql, new Object[]{date});
	}
	
	/**
	 * Returns 0 or 1, since DATE is the primary key.
	 */
	public int isExistDataByDate(String date) {
		int ret = 0;
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select count(1) as count from DAILY_STEPS where date= ?";
		Cursor cursor = sQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(date)});
		if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
		cursor.close();
		return ret;
	}
	
	/**
	 * Adds steps to the current hour's bucket for today and returns that bucket's number. For
	 * example, at hour 08 with time_interval 300 the steps go to h9_f and 9 is returned; with
	 * time_interval 800 they go to h9_s and 33 is returned.
	 */
	public int changeDailyStepsTableExistAndExecDo(int aimSteps, int time_interval, int steps){
		
		String time = DateTool.convertYYYYMMDDHHMMSS(System.currentTimeMillis());
		// The first eight characters are the day key; characters 9-10 must be the two-digit hour
		// that getColumnName expects.
		String date = time.substring(0, 8);
		String hh = time.substring(9, 11);
		
		Log.d(TAG, "date"+date+"hh"+hh);
		
		Object[] columnName = getColumnName(hh,time_interval);
		int hh_Int;
		
		// The update alone would match no row on a new day, so the zeroed row is inserted first.
		if(isExistDataByDate(date)==0){
			Log.d(TAG, "没有数据");
			
			defalutInsert(date,aimSteps);
			Log.d(TAG, "插入"+date+"数据成功");
			
			updateSingleColumnData(columnName[0].toString(), steps, aimSteps, date);
			Log.d(TAG, "更新"+date+"数据成功");
			
			// Unboxes the Integer bucket number that getColumnName stored as an Object.
			hh_Int = (int)columnName[1];
			
		}else{
			Log.d(TAG, "有数据");
			
			updateSingleColumnData(columnName[0].toString(), steps, aimSteps, date);
			Log.d(TAG, "更新"+date+"数据成功");
			
			hh_Int = (int)columnName[1];
		}
		
		return hh_Int;
	}
	
	/**
	 * Returns {column name, bucket number}. Hour hh maps to H(hh+1): _F with number hh+1 when
	 * time_interval is 500 or less, and _S with number hh+25 when it is above 500. For a null or
	 * any other hour string, both entries stay null.
	 */
	private Object[] getColumnName(String hh,int time_interval){
		Object[] columnName = new Object[2];
		
		if(hh!=null){
			if(hh.equals("00")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H1_S,25} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H1_F,1} ;
				}
				
			}else if(hh.equals("01")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H2_S,26} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H2_F,2} ;
				}
				
			}else if(hh.equals("02")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H3_S,27} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H3_F,3} ;
				}
				
			}else if(hh.equals("03")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H4_S,28} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H4_F,4} ;
				}
				
			}else if(hh.equals("04")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H5_S,29} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H5_F,5} ;
				}
				
			}else if(hh.equals("05")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H6_S,30} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H6_F,6} ;
				}
				
			}else if(hh.equals("06")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H7_S,31} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H7_F,7} ;
				}
				
			}else if(hh.equals("07")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H8_S,32} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H8_F,8} ;
				}
				
			}else if(hh.equals("08")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H9_S,33} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H9_F,9} ;
				}
				
			}else if(hh.equals("09")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H10_S,34} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H10_F,10} ;
				}
				
			}else if(hh.equals("10")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H11_S,35} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H11_F,11} ;
				}
				
			}else if(hh.equals("11")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H12_S,36} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H12_F,12} ;
				}
				
			}else if(hh.equals("12")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H13_S,37} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H13_F,13} ;
				}
				
			}else if(hh.equals("13")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H14_S,38} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H14_F,14} ;
				}
				
			}else if(hh.equals("14")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H15_S,39} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H15_F,15} ;
				}
				
			}else if(hh.equals("15")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H16_S,40} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H16_F,16} ;
				}
				
			}else if(hh.equals("16")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H17_S,41} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H17_F,17} ;
				}
				
			}else if(hh.equals("17")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H18_S,42} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H18_F,18} ;
				}
				
			}else if(hh.equals("18")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H19_S,43} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H19_F,19} ;
				}
				
			}else if(hh.equals("19")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H20_S,44} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H20_F,20} ;
				}
				
			}else if(hh.equals("20")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H21_S,45} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H21_F,21} ;
				}
				
			}else if(hh.equals("21")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H22_S,46} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H22_F,22} ;
				}
				
			}else if(hh.equals("22")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H23_S,47} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H23_F,23} ;
				}
				
			}else if(hh.equals("23")){
				
				if(time_interval>TIME_INTERVAL){
					columnName = new Object[]{DailyStepsColums.H24_S,48} ;
				}else{
					columnName = new Object[]{DailyStepsColums.H24_F,24} ;
				}
				
			}
		}
		
		return columnName;
	}
	
	/**
	 * Counts every row, including rows that queryDailyStepsDateByPage's filter would drop.
	 */
	public int getDailyStepsCount() {
		int ret = 0;
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select count(1) as count from DAILY_STEPS";
		Cursor cursor = sQLiteDatabase.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
		cursor.close();
		return ret;
	}
	
	/**
	 * Returns an open cursor of ten rows per page, newest date first; the caller must close it. A
	 * page of 1 or less starts at offset 0, and page 3 starts at offset 20. When the table holds
	 * fewer than ten rows, the query has no LIMIT.
	 */
	public Cursor queryDailyStepsDateByPage(Context context,int page) {
		int pageCount = 10;
		
		int total = getDailyStepsCount();
		int cur=0;
		if(page>1){
			cur=(page-1)*pageCount;
		}
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		
		String nowDate = DateTool.convertYYYYMMDD(System.currentTimeMillis());
		
		// Keeps today's row even when all its counters are 0, plus any other day that has at least
		// one nonzero counter.
		String wheresql = " where date = '"+nowDate+"' or (h1_f != 0 or h2_f != 0 or h3_f != 0 or h4_f != 0 or h5_f != 0 or h6_f != 0 or h7_f != 0 or h8_f != 0 or h9_f != 0 or h10_f != 0 or h11_f != 0 or h12_f != 0 or h13_f != 0 or h14_f != 0 or h15_f != 0 or h16_f != 0 or h17_f != 0 or h18_f != 0 or h19_f != 0 or h20_f != 0 or h21_f != 0 or h22_f != 0 or h23_f != 0 or h24_f != 0 or h1_s != 0 or h2_s != 0 or h3_s != 0 or h4_s != 0 or h5_s != 0 or h6_s != 0 or h7_s != 0 or h8_s != 0 or h9_s != 0 or h10_s != 0 or h11_s != 0 or h12_s != 0 or h13_s != 0 or h14_s != 0 or h15_s != 0 or h16_s != 0 or h17_s != 0 or h18_s != 0 or h19_s != 0 or h20_s != 0 or h21_s != 0 or h22_s != 0 or h23_s != 0 or h24_s != 0 )";
		String sql = null;
		if(total<pageCount){
			sql = "select * from DAILY_STEPS"+wheresql+" Order by date DESC";
		}else{
			// SQLite's "limit offset,count" form: skip cur rows, then take pageCount.
			sql = "select * from DAILY_STEPS"+wheresql+" Order by date DESC limit "+cur+","+pageCount;
		}
		
	    Cursor mcurcor=sQLiteDatabase.rawQuery(sql,null);  
		return mcurcor;
	}
	
	/**
	 * Builds one DailyStepsModel per row from the cursor's current position, newest date first,
	 * and closes the cursor itself.
	 */
	public ArrayList<DailyStepsModel> queryDailyStepsAllDate(Context context) {
		ArrayList<DailyStepsModel> models = new ArrayList<DailyStepsModel>();
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select * from DAILY_STEPS Order by date DESC";
	    Cursor mcurcor=sQLiteDatabase.rawQuery(sql,null); 
	    
	    while (mcurcor.moveToNext()){
	    	DailyStepsModel dailyStepsModel = new DailyStepsModel(context,mcurcor);
        	models.add(dailyStepsModel);
        }    
        mcurcor.close(); 
		
		return models;
	}
	
	public ArrayList<DailyStepsModel> queryDailyStepsYearDataByDate(Context context,String date) {
		ArrayList<DailyStepsModel> models = new ArrayList<DailyStepsModel>();
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		// Keeps rows from the 365 days ending at the given date: the given day is included and the
		// day exactly 365 days earlier is excluded. The argument must be a time string that SQLite
		// date functions accept, or strftime yields NULL and no row matches. The 'localtime'
		// modifier converts that time from UTC to local time before formatting.
		String sql = "select * from DAILY_STEPS where date <= strftime('%Y%m%d',?,'localtime') and date > strftime('%Y%m%d',date(?,'-365 day'),'localtime') Order by date DESC";
	    Cursor mcurcor=sQLiteDatabase.rawQuery(sql,new String[]{String.valueOf(date), String.valueOf(date)}); 
	    
	    while (mcurcor.moveToNext()){
	    	DailyStepsModel dailyStepsModel = new DailyStepsModel(context,mcurcor);
        	models.add(dailyStepsModel);
        }    
        mcurcor.close(); 
		
		return models;
	}
	
	public int countNowCount(String nowDate){
		int temp = 0;
		SQLiteDatabase sQLiteDatabase = helper.getWritableDatabase(NDKInterface.gettk1());
		// Sums all 48 counters of one row; when no row has nowDate, temp stays 0.
		String sql = "select h1_f+h2_f+h3_f+h4_f+h5_f+h6_f+h7_f+h8_f+h9_f+h10_f+h11_f+h12_f+h13_f+h14_f+h15_f+h16_f+h17_f+h18_f+h19_f+h20_f+h21_f+h22_f+h23_f+h24_f+h1_s+h2_s+h3_s+h4_s+h5_s+h6_s+h7_s+h8_s+h9_s+h10_s+h11_s+h12_s+h13_s+h14_s+h15_s+h16_s+h17_s+h18_s+h19_s+h20_s+h21_s+h22_s+h23_s+h24_s as countTemp from DAILY_STEPS where date = ?";
	    Cursor mcurcor=sQLiteDatabase.rawQuery(sql,new String[]{nowDate});
	    
	    if (mcurcor.moveToNext()){
	    	temp = mcurcor.getInt(mcurcor.getColumnIndex("countTemp"));
        }    
        mcurcor.close(); 
		return temp;
	}
	
	public void clearData(){
		// Removes every row; the table itself remains.
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "delete from DAILY_STEPS";
		db.execSQL(sql);
	}
}
