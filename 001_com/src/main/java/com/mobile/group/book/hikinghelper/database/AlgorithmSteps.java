package com.mobile.group.book.hikinghelper.database;

/**
 * Calculation model
 * @ChineseDescription 计算模型
 * 
 */
public class AlgorithmSteps {

	/**
	 * Get stride length
	 * @param hh_height
	 * @return
	 * stride length
	 */
	private static double getStride(int hh_height){
		// Stride in metres is 45% of height in centimetres: 170 gives 0.765.
		return hh_height*0.45/100;
	}
	
	/**
	 * Calculate kilometres
	 * @param hh_height
	 * @param tolal_f
	 * @param tolal_s
	 * @return double
	 */
	public static double getKilometre(int hh_height,double tolal_f,double tolal_s){
		
		// Both step kinds use the same stride: 10000 steps at 170 cm give 7.65 km.
		return (tolal_f+tolal_s)*getStride(hh_height)/1000;
	}
	
	/**
	 * Kilometres for the step goal
	 * @param hh_height
	 * @param goal
	 * @return double
	 */
	public static double getTolalKilometre(int hh_height,int goal){
		
		return goal*getStride(hh_height)/1000;
	}
	
	/**
	 * calories burned
	 * @ChineseDescription 消耗的卡路里
	 * @param hh_kg( User weight unit:kg;hh_kg type:int )
	 * @param tolal_f
	 * @param tolal_s
	 * @return double
	 */
	public static double getHeat(int hh_kg,double tolal_f,double tolal_s){

		// tolal_s steps count twice, and dividing by 0.45359237 turns kg into pounds. 60 kg with
		// 1000 tolal_f steps gives about 46.8.
		return (tolal_f + tolal_s*2)*hh_kg/2/0.45359237*0.708/1000;
	}
	
	/**
	 * Calories for the step goal
	 * @param hh_kg
	 * @param goal
	 * @return double
	 */
	public static double getTolalHeat(int hh_kg,int goal){
		
		// goal*1.5 equals tolal_f + 2*tolal_s when half the goal is of each kind.
		return (goal*1.5)*hh_kg/2/0.45359237*0.708/1000;
	}
}
