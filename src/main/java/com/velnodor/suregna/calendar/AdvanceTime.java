/*
 * Reminder lead times in minutes: ONE_DAY is 24 × 60 = 1440, and ONE_WEEK is 7 × 1440 = 10080.
 */
package com.velnodor.suregna.calendar;

public class AdvanceTime {
	// 提前提醒时间(分钟)
	/**
	 * 5分钟
	 */
	public static final int FIVE_MINUTES = 5;
	/**
	 * 15分钟
	 */
	public static final int FIFTH_MINUTES= 15;
	/**
	 * 30分钟
	 */
	public static final int THIRTY_MINUTES = 30;
	/**
	 * 1个小时
	 */
	 public static final int ONE_HOUR = 60;
	/**
	 * 2个小时
	 */
	 public static final int TWO_HOUR = 120;
	/**
	 * 1天
	 */
	public static final int ONE_DAY = 1440;

	/**
	 * 2天
	 */
	public static final int TWO_DAY = 2880;
	/**
	 * 一周
	 */
	public static final int ONE_WEEK = 10080;
}
