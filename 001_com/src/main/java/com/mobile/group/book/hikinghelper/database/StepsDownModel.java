/*
 * Sums a list of daily step records into totals and picks the three-hour window of the day with
 * the most steps. The constructor does all the work in one pass. For each hour it adds fast and
 * slow counts across all days, and it accumulates fast, slow, heat and distance totals through the
 * setters. It also counts the days that had any steps. It then compares eight three-hour window
 * sums to choose exerciseTime. The getters expose the results.
 */
package com.mobile.group.book.hikinghelper.database;

import java.util.ArrayList;

public class StepsDownModel {
	/** 快走 **/
	private int fast=0;
	/** 慢走 **/
	private int slow=0;
	/** 距离（千米） **/
	private double kilometre=0;
	/** 热量（卡路里） **/
	private double heat=0;
	/** 最喜欢的时间段 **/
	private String exerciseTime;
	/** 运动天数 **/
	private int exercise=0;
	
	/**
	 * An empty list leaves every total at 0 and exerciseTime at "", because every window sums to
	 * 0. A null list throws NullPointerException at size().
	 */
	public StepsDownModel(ArrayList<DailyStepsModel> listData) {
		exerciseTime="";
		// h1 to h24 are the per-hour totals (fast plus slow) summed over every day; h1 to h3 form
		// the "0:00-03:00" window, h4 to h6 the next, and so on.
		int h1 = 0, h2 = 0, h3 = 0, h4 = 0, h5 = 0, h6 = 0, h7 = 0, h8 = 0, h9 = 0, h10 = 0, h11 = 0, h12 = 0;
		int h13 = 0, h14 = 0, h15 = 0, h16 = 0, h17 = 0, h18 = 0, h19 = 0, h20 = 0, h21 = 0, h22 = 0, h23 = 0, h24 = 0;
		for (int i = 0; i < listData.size(); i++) {
			 h1+=listData.get(i).getH1_f()+listData.get(i).getH1_s();
			 h2+=listData.get(i).getH2_f()+listData.get(i).getH2_s();
			 h3+=listData.get(i).getH3_f()+listData.get(i).getH3_s();
			 h4+=listData.get(i).getH4_f()+listData.get(i).getH4_s();
			 h5+=listData.get(i).getH5_f()+listData.get(i).getH5_s();
			 h6+=listData.get(i).getH6_f()+listData.get(i).getH6_s();
			 h7+=listData.get(i).getH7_f()+listData.get(i).getH7_s();
			 h8+=listData.get(i).getH8_f()+listData.get(i).getH8_s();
			 h9+=listData.get(i).getH9_f()+listData.get(i).getH9_s();
			 h10+=listData.get(i).getH10_f()+listData.get(i).getH10_s();
			 h11+=listData.get(i).getH11_f()+listData.get(i).getH11_s();
			 h12+=listData.get(i).getH12_f()+listData.get(i).getH12_s();
			 h13+=listData.get(i).getH13_f()+listData.get(i).getH13_s();
			 h14+=listData.get(i).getH14_f()+listData.get(i).getH14_s();
			 h15+=listData.get(i).getH15_f()+listData.get(i).getH15_s();
			 h16+=listData.get(i).getH16_f()+listData.get(i).getH16_s();
			 h17+=listData.get(i).getH17_f()+listData.get(i).getH17_s();
			 h18+=listData.get(i).getH18_f()+listData.get(i).getH18_s();
			 h19+=listData.get(i).getH19_f()+listData.get(i).getH19_s();
			 h20+=listData.get(i).getH20_f()+listData.get(i).getH20_s();
			 h21+=listData.get(i).getH21_f()+listData.get(i).getH21_s();
			 h22+=listData.get(i).getH22_f()+listData.get(i).getH22_s();
			 h23+=listData.get(i).getH23_f()+listData.get(i).getH23_s();
			 h24+=listData.get(i).getH24_f()+listData.get(i).getH24_s();
			this.setFast(this.getFast()+listData.get(i).getTolal_f());
			this.setSlow(this.getSlow()+listData.get(i).getTolal_s());
			this.setHeat(this.getHeat()+listData.get(i).getHeat());
			this.setKilometre(this.getKilometre()+listData.get(i).getKilometre());
			// A day counts toward exercise only when its fast plus slow totals are nonzero. For
			// days with totals (0,0), (120,30) and (0,5), exercise becomes 2.
			if (listData.get(i).getTolal_f()+listData.get(i).getTolal_s()!=0) {
				this.setExercise(this.getExercise()+1);
			}
		}
		// The first window is the starting candidate, and a later window replaces it only when
		// strictly greater, so ties keep the earlier window. If 06:00-09:00 and 18:00-21:00 both
		// sum to 500, the result is "06:00-09:00".
		int max=h1+h2+h3;
		this.setExerciseTime("0:00-03:00");		
		if (max<(h4+h5+h6)) {
			max=h4+h5+h6;
			this.setExerciseTime("03:00-06:00");	
		}
		if (max<(h7+h8+h9)) {
			max=h7+h8+h9;
			this.setExerciseTime("06:00-09:00");	
		}
		if (max<(h10+h11+h12)) {
			max=h10+h11+h12;
			this.setExerciseTime("09:00-12:00");	
		}
		if (max<(h13+h14+h15)) {
			max=h13+h14+h15;
			this.setExerciseTime("12:00-15:00");	
		}
		if (max<(h16+h17+h18)) {
			max=h16+h17+h18;
			this.setExerciseTime("15:00-18:00");	
		}
		if (max<(h19+h20+h21)) {
			max=h19+h20+h21;
			this.setExerciseTime("18:00-21:00");	
		}
		if (max<(h22+h23+h24)) {
			max=h22+h23+h24;
			this.setExerciseTime("21:00-23:59");	
		}
		// When the winning sum is 0, as when no steps were recorded at all, the label is cleared
		// so no window is reported.
		if (max==0) {
			this.setExerciseTime("");
		}
		
	}

	public String getExerciseTime() {
		return exerciseTime;
	}

	public void setExerciseTime(String exerciseTime) {
		this.exerciseTime = exerciseTime;
	}

	public int getFast() {
		return fast;
	}

	public void setFast(int fast) {
		this.fast = fast;
	}

	public int getSlow() {
		return slow;
	}

	public void setSlow(int slow) {
		this.slow = slow;
	}

	public double getKilometre() {
		return kilometre;
	}

	public void setKilometre(double kilometre) {
		this.kilometre = kilometre;
	}

	public double getHeat() {
		return heat;
	}

	public void setHeat(double heat) {
		this.heat = heat;
	}

	public int getExercise() {
		return exercise;
	}

	public void setExercise(int exercise) {
		this.exercise = exercise;
	}
}
