/*
 * Defines the DAILY_STEPS table: one row per date, holding a step goal and 48 integer step
 * counters, two for each hour of the day. DailyStepsDao maps hour 00 to H1, 01 to H2, and so on up
 * to 23 to H24. It writes to the _S column when the reported interval exceeds 500 and to the _F
 * column otherwise. CREATE_TABLE and DROP_TABLE are SQL statements built from these names.
 */
package com.mobile.group.book.hikinghelper.database;

import android.provider.BaseColumns;

public class DailyStepsColums implements BaseColumns{
	/**
	 * Table name; DailyStepsDao also writes DAILY_STEPS literally in its SQL strings, so renaming
	 * it here alone would split the two.
	 */
	public static final String TABLE_NAME = "DAILY_STEPS";
	/**
	 * Primary key. DailyStepsDao stores the first eight characters of its formatted timestamp
	 * here, so each day has at most one row and a second insert for the same day fails.
	 */
	public static final String DATE = "date";
	/**
	 * Daily step goal. Every step update overwrites it, so it holds the last goal passed in for
	 * that day.
	 */
	public static final String GOAL = "goal";
	
	/**
	 * Bucket numbers 1-24 in DailyStepsDao; H1_F takes hour 00 and H24_F takes hour 23, for
	 * intervals of 500 or less.
	 */
	public static final String H1_F = "h1_f";
	public static final String H2_F = "h2_f";
	public static final String H3_F = "h3_f";
	public static final String H4_F = "h4_f";
	public static final String H5_F = "h5_f";
	public static final String H6_F = "h6_f";
	public static final String H7_F = "h7_f";
	public static final String H8_F = "h8_f";
	public static final String H9_F = "h9_f";
	public static final String H10_F = "h10_f";
	public static final String H11_F = "h11_f";
	public static final String H12_F = "h12_f";
	public static final String H13_F = "h13_f";
	public static final String H14_F = "h14_f";
	public static final String H15_F = "h15_f";
	public static final String H16_F = "h16_f";
	public static final String H17_F = "h17_f";
	public static final String H18_F = "h18_f";
	public static final String H19_F = "h19_f";
	public static final String H20_F = "h20_f";
	public static final String H21_F = "h21_f";
	public static final String H22_F = "h22_f";
	public static final String H23_F = "h23_f";
	public static final String H24_F = "h24_f";
	
	/**
	 * Bucket numbers 25-48; H1_S takes hour 00 for intervals above 500. A given hour's _S bucket
	 * number is its _F bucket number plus 24.
	 */
	public static final String H1_S = "h1_s";
	public static final String H2_S = "h2_s";
	public static final String H3_S = "h3_s";
	public static final String H4_S = "h4_s";
	public static final String H5_S = "h5_s";
	public static final String H6_S = "h6_s";
	public static final String H7_S = "h7_s";
	public static final String H8_S = "h8_s";
	public static final String H9_S = "h9_s";
	public static final String H10_S = "h10_s";
	public static final String H11_S = "h11_s";
	public static final String H12_S = "h12_s";
	public static final String H13_S = "h13_s";
	public static final String H14_S = "h14_s";
	public static final String H15_S = "h15_s";
	public static final String H16_S = "h16_s";
	public static final String H17_S = "h17_s";
	public static final String H18_S = "h18_s";
	public static final String H19_S = "h19_s";
	public static final String H20_S = "h20_s";
	public static final String H21_S = "h21_s";
	public static final String H22_S = "h22_s";
	public static final String H23_S = "h23_s";
	public static final String H24_S = "h24_s";
	
	/**
	 * Because DATE is an INTEGER PRIMARY KEY, it becomes SQLite's row id alias and must hold
	 * integers. The counters have no default, so a row needs explicit zeros before "col = col + n"
	 * updates can work. IF NOT EXISTS leaves an existing table and its data unchanged.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("
			+DATE+" INTEGER PRIMARY KEY, "
			+GOAL+" INTEGER, "
			+H1_F+" INTEGER, "
			+H2_F+" INTEGER, "
			+H3_F+" INTEGER, "
			+H4_F+" INTEGER, "
			+H5_F+" INTEGER, "
			+H6_F+" INTEGER, "
			+H7_F+" INTEGER, "
			+H8_F+" INTEGER, "
			+H9_F+" INTEGER, "
			+H10_F+" INTEGER, "
			+H11_F+" INTEGER, "
			+H12_F+" INTEGER, "
			+H13_F+" INTEGER, "
			+H14_F+" INTEGER, "
			+H15_F+" INTEGER, "
			+H16_F+" INTEGER, "
			+H17_F+" INTEGER, "
			+H18_F+" INTEGER, "
			+H19_F+" INTEGER, "
			+H20_F+" INTEGER, "
			+H21_F+" INTEGER, "
			+H22_F+" INTEGER, "
			+H23_F+" INTEGER, "
			+H24_F+" INTEGER, "
			+H1_S+" INTEGER, "
			+H2_S+" INTEGER, "
			+H3_S+" INTEGER, "
			+H4_S+" INTEGER, "
			+H5_S+" INTEGER, "
			+H6_S+" INTEGER, "
			+H7_S+" INTEGER, "
			+H8_S+" INTEGER, "
			+H9_S+" INTEGER, "
			+H10_S+" INTEGER, "
			+H11_S+" INTEGER, "
			+H12_S+" INTEGER, "
			+H13_S+" INTEGER, "
			+H14_S+" INTEGER, "
			+H15_S+" INTEGER, "
			+H16_S+" INTEGER, "
			+H17_S+" INTEGER, "
			+H18_S+" INTEGER, "
			+H19_S+" INTEGER, "
			+H20_S+" INTEGER, "
			+H21_S+" INTEGER, "
			+H22_S+" INTEGER, "
			+H23_S+" INTEGER, "
			+H24_S+" INTEGER "
			+")";

	/**
	 * IF EXISTS makes this a no-op when the table is absent, instead of an error.
	 */
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " +TABLE_NAME;
}
