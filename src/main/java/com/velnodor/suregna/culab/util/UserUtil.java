/*
 * Date arithmetic that counts cycle and pregnancy days from a user's last cycle start.
 * getTimeDistance counts calendar days inclusively, and the three pregnancy-day methods build on
 * it, shifting the count back when the cycle is longer than 28 days. The miss-day methods return a
 * timestamp, not a day count.
 */
package com.velnodor.suregna.culab.util;

import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.UserInfo;

import java.util.Calendar;
import java.util.Date;

public class UserUtil {
	/**
	 * 
	 * 经期天数
	 * 
	 * @param u
	 * @return
	 */
	public static int getDaysOfMenstruation(UserInfo u) {
		if (u == null) {
			return 0;
		}
		long lastcycle = u.getLastCycle();
		long current = new Date().getTime();
		// Counts whole 24-hour spans since the cycle start plus one, so the start day is day 1 and
		// 49 hours later is day 3.
		return (int) (((current - lastcycle) / (1000 * 60 * 60 * 24)) + 1);
	}

	/**
	 * 
	 * 孕周值，周期是否超过28
	 * 
	 * @param u
	 * @return
	 */
	public static int getDaysOfPregnancy(UserInfo u) {
		if (u == null) {
			return 0;
		}
		int total = getTimeDistance(new Date(u.getLastCycle()), new Date());
		// The cycle length falls back from the often cycle to the mean of min and max, when both
		// are positive, and then to 28.
		int ocl = 28;
		if (u.getOfenCycle() != null && u.getOfenCycle() > 0) {
			ocl = u.getOfenCycle().intValue();
		} else {
			if (u.getMinCycle() != null && u.getMinCycle() > 0
					&& u.getMaxCycle() != null && u.getMaxCycle() > 0) {
				ocl = (u.getMinCycle().intValue() + u.getMaxCycle().intValue()) / 2;
			}

		}
		// Longer cycles shift the count back by the excess over 28, with a floor of 1, so 40 days
		// with a 32-day cycle gives 36. Cycles of 28 or less leave the count unchanged.
		if (ocl > 28) {
			total = total + 28;
			total = total - ocl;
			if (total < 1) {
				total = 1;
			}
		}
		return total;
	}

	/**
	 * 
	 * 孕周值，周期是否超过28
	 * 
	 * @param ofencl
	 *            平均周期
	 * @param ldate
	 *            末次月经
	 * @param currentTestTime
	 *            当前检测时间
	 * @return
	 */
	public static int getDaysOfPregnancyByCycle(int ofencl, Date ldate,
			Date currentTestTime) {
		int total = getTimeDistance(ldate, currentTestTime);
		int ocl = ofencl;
		if (ocl > 28) {
			total = total + 28;
			total = total - ocl;
			if (total < 1) {
				total = 1;
			}
		}
		return total;
	}

	/**
	 * 
	 * 孕周值，周期是否超过28
	 * 
	 * @param u
	 * @param d
	 * @return
	 */
	public static int getDaysOfPregnancyByTestData(UserInfo u, TestDataResult d) {
		if (u == null || d == null) {
			return 0;
		}
		// Counts up to the reading's test time instead of now; the week and bar helpers in
		// TestDataResultUtil rely on this.
		int total = getTimeDistance(new Date(u.getLastCycle()), new Date(d.getTestTime().getTime()));
		int ocl = 28;
		if (u.getOfenCycle() != null && u.getOfenCycle() > 0) {
			ocl = u.getOfenCycle().intValue();
		} else {
			if (u.getMinCycle() != null && u.getMinCycle() > 0
					&& u.getMaxCycle() != null && u.getMaxCycle() > 0) {
				ocl = (u.getMinCycle().intValue() + u.getMaxCycle().intValue()) / 2;
			}

		}
		if (ocl > 28) {
			total = total + 28;
			total = total - ocl;
			if (total < 1) {
				total = 1;
			}
		}
		return total;
	}

	/**
	 * 两个日期之间相隔多少天(这里的相隔指“几天后”，而不是精确到24小时)
	 * 
	 * @param smdate
	 *            较小的时间
	 * @param bdate
	 *            较大的时间
	 * @return 相隔的天数
	 */
	public static int getTimeDistance(Date smdate, Date bdate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(bdate);

		long time = cal.getTime().getTime();
		long time2 = cal2.getTime().getTime();
		long between_days = ((time2 - time) / (1000 * 60 * 60 * 24));

		int forward_interval = (int) between_days;

		// A gap under 24 hours, or bdate before smdate, counts as 1.
		if (forward_interval <= 0) {
			return 1;
		}

		// Stepping bdate back interval+1 days and comparing day of month shows whether the
		// leftover hours cross midnight. From day 1 10:00 to day 3 09:00, the interval is 1 and
		// the step lands on day 1, giving 3. To day 3 11:00, the interval is 2 and the step lands
		// before day 1, again giving 3.
		cal2.add(Calendar.DATE, -forward_interval);
		cal2.add(Calendar.DATE, -1);

		int smDayofMonth = cal.get(Calendar.DAY_OF_MONTH);
		int bDayofMonth = cal2.get(Calendar.DAY_OF_MONTH);

		if (smDayofMonth == bDayofMonth) {
			return forward_interval + 2;
		} else {
			return forward_interval + 1;
		}
	}

	/**
	 * 
	 * 第一检查日，天数
	 * 
	 * @param u
	 * @return
	 */
	public static long getFirstHcgMissDay(UserInfo u) {
		return getHcgMissDays(u, 28);
	}

	/**
	 * 
	 * 第二检查日，天数
	 * 
	 * @param u
	 * @return
	 */
	public static long getSecondHcgMissDay(UserInfo u) {
		return getHcgMissDays(u, 38);
	}

	/**
	 * 最后一次检查日期
	 * 
	 * @param u
	 * @return
	 */
	public static long getLastHcgMissDay(UserInfo u) {
		return getHcgMissDays(u, 70);
	}

	/**
	 * 第几检查轮次
	 * 
	 * @param u
	 * @return
	 */
	public static long getHcgMissDays(UserInfo u, int loop) {
		// Returns milliseconds: the last cycle start plus loop-1 days, plus the often cycle's
		// excess over 28. With a 30-day cycle and loop 28, that is 29 days after the start. Only
		// the often cycle is read, with no min/max fallback; missing data or a loop below 1 gives
		// -1.
		if (u == null || u.getOfenCycle() == null || u.getLastCycle() == null
				|| loop < 1) {
			return -1;
		}
		long totalRate = 0;
		if (u.getOfenCycle() > 28) {
			totalRate = u.getOfenCycle() - 28;
		}
		long days = totalRate + loop - 1;
		long millis = days * 1000 * 60 * 60 * 24;
		long totalMillis = u.getLastCycle() + millis;
		return totalMillis;
	}
}
