/*
 * Maps one row of USER_INFO through ORMLite and adds date arithmetic on the stored cycle values. A
 * row links to a User and carries profile strings, cycle lengths, test quotas and counters, device
 * connection types and service dates; ORMLite reads and writes every field but user through its
 * getter and setter. The date methods build on one another: getOvulationDay derives a day from
 * lastCycle and ofenCycle, the before/after methods widen it by amounts chosen by regularPeriod,
 * and getLastMustTestDay adds the preferred test time to the after day. getFirstMustTestDay
 * instead counts forward from lastCycle by bleedingDays, and isNearBleedDay compares lastCycle
 * plus one cycle with the current time. Equality and hashing depend only on the linked User.
 */
package com.velnodor.suregna.db.entity;

import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bramefen.generalutil.TimeUtil;

import java.util.Date;

@DatabaseTable(tableName = "USER_INFO")
public class UserInfo extends BaseEntity {
	/** 备用帐号 ***/
	public static final String SMS = "sms";
	/**
	 * WXOPENID and WXUNIONID equal the literal column names of wxOpenId and wxUnionId below, as
	 * SMS does for sms.
	 */
	public static final String WXOPENID = "open_id";
	public static final String WXUNIONID = "union_id";

	private static final long serialVersionUID = -3248916907514535560L;

	/**
	 * Only the User's id is stored in USERID. With foreignAutoCreate, creating this row through
	 * its DAO first inserts a User that has no id yet. Without foreignAutoRefresh, a loaded
	 * UserInfo holds a User with only its id filled in.
	 */
	@DatabaseField(columnName = "USERID", foreign = true, foreignAutoCreate = true, canBeNull = true)
	private User user;

	@DatabaseField(columnName = "user_uuid", dataType = DataType.STRING, canBeNull = true, useGetSet = true)
	private String userUuid;

	@DatabaseField(columnName = "boy_birthday", dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long boyBirthday;

	@DatabaseField(columnName = "girl_birthday", dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long girlBirthday;

	@DatabaseField(columnName = "sms", dataType = DataType.STRING, canBeNull = true, useGetSet = true)
	private String sms;

	@DatabaseField(columnName = "nickname", dataType = DataType.STRING, canBeNull = true, useGetSet = true)
	private String nickName;
	
	@DatabaseField(columnName = "nickName1", dataType = DataType.STRING, canBeNull = true, useGetSet = true)
	private String nickName1;

	@DatabaseField(columnName = "cycle", dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long cycle;

	@DatabaseField(columnName = "min_cycle", dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long minCycle;

	@DatabaseField(columnName = "max_cycle", dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long maxCycle;

	/**
	 * Treated as epoch milliseconds: isNearBleedDay compares it with Date.getTime(), and the date
	 * methods add millisecond offsets to it.
	 */
	@DatabaseField(columnName = "last_cycle", dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long lastCycle;

	/**
	 * Treated as a number of days, since isNearBleedDay and getOvulationDay multiply it by
	 * ONE_DAY; a null here makes those methods throw on unboxing.
	 */
	@DatabaseField(columnName = "ofen_cycle", dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long ofenCycle;

	/**
	 * Multiplied by 60 * 1000 in the must-test-day methods, so it is handled as minutes; a value
	 * of 480 adds 28,800,000 ms, or eight hours.
	 */
	@DatabaseField(columnName = "test_time", dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long preferTestTime;

	@DatabaseField(canBeNull = true, columnName = "open_id", dataType = DataType.STRING, useGetSet = true)
	private String wxOpenId;

	@DatabaseField(canBeNull = true, columnName = "connectionType", dataType = DataType.INTEGER, useGetSet = true)
	private int connectionType;

	@DatabaseField(canBeNull = true, columnName = "union_id", dataType = DataType.STRING, useGetSet = true)
	private String wxUnionId;

	/**
	 * Primitive counters and codes start at 0 on a new object even though their columns allow
	 * NULL.
	 */
	@DatabaseField(canBeNull = true, columnName = "testTotalUsedCount", dataType = DataType.INTEGER, useGetSet = true)
	private int testTotalUsedCount;

	@DatabaseField(canBeNull = true, columnName = "testUsedCount", dataType = DataType.INTEGER, useGetSet = true)
	private int testUsedCount;

	@DatabaseField(canBeNull = true, columnName = "testMaxCount", dataType = DataType.INTEGER, useGetSet = true)
	private int testMaxCount;

	@DatabaseField(canBeNull = true, columnName = "test_time_am", dataType = DataType.LONG_OBJ, useGetSet = true)
	private Long preferTestTimeAm;

	@DatabaseField(canBeNull = true, columnName = "testMaxDay", dataType = DataType.INTEGER, useGetSet = true)
	private int testMaxDay;

	@DatabaseField(canBeNull = true, columnName = "testUsedDay", dataType = DataType.INTEGER, useGetSet = true)
	private int testUsedDay;

	/**
	 * Sets the window width in getOvulationBeforeDay and getOvulationAfterDay: true gives 5 days
	 * before and 4 after the ovulation day, false gives 10 on each side.
	 */
	@DatabaseField(canBeNull = true, columnName = "regularPeriod", dataType = DataType.BOOLEAN, useGetSet = true)
	private boolean regularPeriod = false;

	/**
	 * getFirstMustTestDay replaces any value of 5 or less with 4.
	 */
	@DatabaseField(canBeNull = true, columnName = "bleedingDays", dataType = DataType.INTEGER, useGetSet = true)
	private int bleedingDays;

	@DatabaseField(canBeNull = true, columnName = "bindedDeviceNo", dataType = DataType.STRING, useGetSet = true)
	private String bindedDeviceNo;

	@DatabaseField(canBeNull = true, columnName = "deviceConnType", dataType = DataType.INTEGER, useGetSet = true)
	private int deviceConnType;

	@DatabaseField(canBeNull = true, columnName = "deviceSubConnType", dataType = DataType.INTEGER, useGetSet = true)
	private int deviceSubConnType;

	/**
	 * ExpectedDeviceConnType, ServiceSource, ServiceStatus, CellId and the two service date names
	 * are constants declared near the end of the class. Java lets an annotation value name a
	 * static constant declared further down.
	 */
	@DatabaseField(canBeNull = true, columnName = ExpectedDeviceConnType, dataType = DataType.INTEGER, useGetSet = true)
	private int expectedDeviceConnType;

	@DatabaseField(columnName = ServiceSource, dataType = DataType.INTEGER, useGetSet = true)
	private int serviceSource;
	@DatabaseField(columnName = ServiceStatus, dataType = DataType.INTEGER, useGetSet = true)
	private int serviceStatus;

	@DatabaseField(canBeNull = true, columnName = "freeMaxDay", dataType = DataType.INTEGER, useGetSet = true)
	private int freeMaxDay;

	@DatabaseField(canBeNull = true, columnName = "freeUsedDay", dataType = DataType.INTEGER, useGetSet = true)
	private int freeUsedDay;

	@DatabaseField(columnName = "wechatBindMode", dataType = DataType.INTEGER, useGetSet = true)
	private int wechatBindMode;

	@DatabaseField(canBeNull = true, columnName = "hcgNewUi", dataType = DataType.BOOLEAN, useGetSet = true)
	private boolean hcgNewUi = false;

	@DatabaseField(columnName = CellId, dataType = DataType.STRING, useGetSet = true)
	private String cellId;
	
	@DatabaseField(canBeNull = true, columnName = "headImgUrl", dataType = DataType.STRING, useGetSet = true)
	private String headImgUrl;
	
	/**
	 * Both service dates are kept as plain strings; nothing in this class parses or compares them.
	 */
	@DatabaseField(canBeNull = true, columnName = ServiceExpireDate, dataType = DataType.STRING, useGetSet = true)
	private String serviceExpireDate;
	
	@DatabaseField(canBeNull = true, columnName = ServiceBeginDate, dataType = DataType.STRING, useGetSet = true)
	private String serviceBeginDate;
	
	
	/**
	 * Integer codes for the device connection fields. No setter checks deviceConnType,
	 * deviceSubConnType or expectedDeviceConnType against them, so any int can be stored.
	 */
	public static final int DEVICE_CONN_TYPE_ANY = 100;

	public static final int DEVICE_CONN_TYPE_UNKNOWN = 10;

	public static final int DEVICE_CONN_TYPE_BT = 20;

	public static final int DEVICE_CONN_TYPE_ESP32 = 40;
	
	public static final int DEVICE_CONN_TYPE_WIFI = 30;

	public String getNickName1() {
		return nickName1;
	}

	public void setNickName1(String nickName1) {
		this.nickName1 = nickName1;
	}

	public int getServiceStatus() {
		return serviceStatus;
	}

	public void setServiceStatus(int serviceStatus) {
		this.serviceStatus = serviceStatus;
	}

	public int getServiceSource() {
		return serviceSource;
	}

	public void setServiceSource(int serviceSource) {
		this.serviceSource = serviceSource;
	}

	public String getServiceBeginDate() {
		return serviceBeginDate;
	}

	public void setServiceBeginDate(String serviceBeginDate) {
		this.serviceBeginDate = serviceBeginDate;
	}

	public String getServiceExpireDate() {
		return serviceExpireDate;
	}

	public void setServiceExpireDate(String serviceExpireDate) {
		this.serviceExpireDate = serviceExpireDate;
	}


	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	public int getWechatBindMode() {
		return wechatBindMode;
	}

	public void setWechatBindMode(int wechatBindMode) {
		this.wechatBindMode = wechatBindMode;
	}

	public boolean isHcgNewUi() {
		return hcgNewUi;
	}

	public void setHcgNewUi(boolean hcgNewUi) {
		this.hcgNewUi = hcgNewUi;
	}

	public int getBleedingDays() {
		return bleedingDays;
	}

	public void setBleedingDays(int bleedingDays) {
		this.bleedingDays = bleedingDays;
	}

	public boolean isRegularPeriod() {
		return regularPeriod;
	}

	public void setRegularPeriod(boolean regularPeriod) {
		this.regularPeriod = regularPeriod;
	}

	public String getBindedDeviceNo() {
		return bindedDeviceNo;
	}

	public void setBindedDeviceNo(String bindedDeviceNo) {
		this.bindedDeviceNo = bindedDeviceNo;
	}

	public String getUserUuid() {
		return userUuid;
	}

	public void setUserUuid(String userUuid) {
		this.userUuid = userUuid;
	}

	public int getFreeMaxDay() {
		return freeMaxDay;
	}

	public void setFreeMaxDay(int freeMaxDay) {
		this.freeMaxDay = freeMaxDay;
	}

	public int getFreeUsedDay() {
		return freeUsedDay;
	}

	public void setFreeUsedDay(int freeUsedDay) {
		this.freeUsedDay = freeUsedDay;
	}

	public int getDeviceSubConnType() {
		return deviceSubConnType;
	}

	public void setDeviceSubConnType(int deviceSubConnType) {
		this.deviceSubConnType = deviceSubConnType;
	}

	public int getDeviceConnType() {
		return deviceConnType;
	}

	public void setDeviceConnType(int deviceConnType) {
		this.deviceConnType = deviceConnType;
	}

	public int getExpectedDeviceConnType() {
		return expectedDeviceConnType;
	}

	public void setExpectedDeviceConnType(int expectedDeviceConnType) {
		this.expectedDeviceConnType = expectedDeviceConnType;
	}

	public int getTestMaxDay() {
		return testMaxDay;
	}

	public void setTestMaxDay(int testMaxDay) {
		this.testMaxDay = testMaxDay;
	}

	public int getTestUsedDay() {
		return testUsedDay;
	}

	public void setTestUsedDay(int testUsedDay) {
		this.testUsedDay = testUsedDay;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	public int getTestTotalUsedCount() {
		return testTotalUsedCount;
	}

	public void setTestTotalUsedCount(int testTotalUsedCount) {
		this.testTotalUsedCount = testTotalUsedCount;
	}

	public int getTestUsedCount() {
		return testUsedCount;
	}

	public void setTestUsedCount(int testUsedCount) {
		this.testUsedCount = testUsedCount;
	}

	public int getTestMaxCount() {
		return testMaxCount;
	}

	public void setTestMaxCount(int testMaxCount) {
		this.testMaxCount = testMaxCount;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public Long getGirlBirthday() {
		return girlBirthday;
	}

	public void setGirlBirthday(Long girlBirthday) {
		this.girlBirthday = girlBirthday;
	}

	public Long getBoyBirthday() {
		return boyBirthday;
	}

	public void setBoyBirthday(Long boyBirthday) {
		this.boyBirthday = boyBirthday;
	}

	public Long getCycle() {
		return cycle;
	}

	public void setCycle(Long cycle) {
		this.cycle = cycle;
	}

	public Long getMinCycle() {
		return minCycle;
	}

	public void setMinCycle(Long minCycle) {
		this.minCycle = minCycle;
	}

	public Long getMaxCycle() {
		return maxCycle;
	}

	public void setMaxCycle(Long maxCycle) {
		this.maxCycle = maxCycle;
	}

	public Long getOfenCycle() {
		return ofenCycle;
	}

	public void setOfenCycle(Long ofenCycle) {
		this.ofenCycle = ofenCycle;
	}

	public Long getLastCycle() {
		return lastCycle;
	}

	public void setLastCycle(Long lastCycle) {
		this.lastCycle = lastCycle;
	}

	public Long getPreferTestTime() {
		return preferTestTime;
	}

	public void setPreferTestTime(Long preferTestTime) {
		this.preferTestTime = preferTestTime;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getWxOpenId() {
		return wxOpenId;
	}

	public void setWxOpenId(String wxOpenId) {
		this.wxOpenId = wxOpenId;
	}

	public String getWxUnionId() {
		return wxUnionId;
	}

	public void setWxUnionId(String wxUnionId) {
		this.wxUnionId = wxUnionId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Hashes only the linked User, as equals compares only it; with no User the result is 31 * 1 +
	 * 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	public void setPreferTestTimeAm(Long preferTestTimeAm) {
		this.preferTestTimeAm = preferTestTimeAm;
	}

	public Long getPreferTestTimeAm() {
		return preferTestTimeAm;
	}

	/**
	 * Equal when both objects are exactly UserInfo and their User references are equal by
	 * User.equals or both null. Every other field, including the id, is ignored, so two rows for
	 * one User compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserInfo other = (UserInfo) obj;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	/**
	 * Column-name constants. The literals in the annotations above repeat many of these values, so
	 * changing one here without the matching literal makes them disagree. For example, COMMONCYCLE
	 * must stay "ofen_cycle", the column of ofenCycle.
	 */
	public static final String USERUUID = "user_uuid";
	public static final String WechatBindMode = "wechatBindMode";
	public static final String BOYBIRTHDAY = "boy_birthday";
	public static final String GIRLEBIRTHDAY = "girl_birthday";
	public static final String NICKNAME = "nickname";
	public static final String CYCLE = "cycle";
	public static final String MINCYCLE = "min_cycle";
	public static final String MAXCYCLE = "max_cycle";
	public static final String COMMONCYCLE = "ofen_cycle";
	public static final String LASTCYCLE = "last_cycle";
	public static final String PREFERTESTTIME = "test_time";
	public static final String PREFERTESTTIMEAM = "test_time_am";
	public static final String TestMaxCount = "testMaxCount";
	public static final String TestMaxDay = "testMaxDay";
	public static final String TestUsedDay = "testUsedDay";
	public static final String TestUsedCount = "testUsedCount";
	public static final String TestTotalUsedCount = "testTotalUsedCount";
	public static final String ConnectionType = "connectionType";
	public static final String RegularPeriod = "regularPeriod";
	public static final String BleedingDays = "bleedingDays";
	public static final String BindedDeviceNo = "bindedDeviceNo";
	public static final String FreeUsedDay = "freeUsedDay";
	public static final String FreeMaxDay = "freeMaxDay";
	public static final String DeviceConnType = "deviceConnType";
	public static final String DeviceSubConnType = "deviceSubConnType";
	public static final String ExpectedDeviceConnType = "expectedDeviceConnType";

	public static final String ServiceSource = "serviceSource";
	public static final String ServiceStatus = "serviceStatus";
	public static final String HcgNewUi = "hcgNewUi";

	public static final String CellId = "cellId";
	public static final String HeadImgUrl = "headImgUrl";
	
	public static final String ServiceExpireDate = "serviceExpireDate";
	public static final String ServiceBeginDate = "serviceBeginDate";
	

	/**
	 * True once the current time is strictly past lastCycle plus ofenCycle days. For example,
	 * ofenCycle 28 gives d = 28 * 86,400,000 = 2,419,200,000 ms, so the result turns true just
	 * after 28 days. A null lastCycle or ofenCycle throws NullPointerException on unboxing.
	 */
	public boolean isNearBleedDay() {
		long d = this.ofenCycle * ONE_DAY;
		long current = new Date().getTime();
		if (current > this.lastCycle + d) {
			return true;
		} else {
			return false;
		}
	}

	long ONE_DAY = 24 * 60 * 60L * 1000;
	/**
	 * 排卵日
	 */
	public long getOvulationDay() {
		// lastCycle plus (ofenCycle - 13) days, which is 13 days before lastCycle plus one full
		// cycle. With ofenCycle 28 this is lastCycle + 15 * 86,400,000 ms. An ofenCycle below 13
		// puts the day before lastCycle.
		long next = lastCycle + ONE_DAY * (ofenCycle - 13L);
		return next;
	}

	public long getOvulationBeforeDay() {
		long before;
		// For a 28-day cycle the ovulation day is day 15 after lastCycle, so this returns day 10
		// when regularPeriod is true and day 5 otherwise.
		if (isRegularPeriod()) {
			before = getOvulationDay() - 5 * ONE_DAY;
		} else {
			before = getOvulationDay() - 10 * ONE_DAY;
		}
		return before;
	}

	public long getOvulationAfterDay() {
		long after;
		// With the same 28-day cycle this is day 19 when regular and day 25 when not, so the
		// window runs from day 10 to 19 or from day 5 to 25.
		if (isRegularPeriod()) {
			after = getOvulationDay() + 4 * ONE_DAY;
		} else {
			after = getOvulationDay() + 10 * ONE_DAY;
		}
		return after;
	}

	/**
	 * 第一个月经周期开始的第 5天开始检测
	 */
	public long getFirstMustTestDay() {
		// Days to skip after lastCycle: 4 whenever bleedingDays is 5 or less (including 0 and
		// negatives), otherwise bleedingDays itself.
		int bleedDay = getBleedingDays();
			if(bleedDay <= 5) {
				bleedDay = 4;
			}
		// bleedingDays 3 and preferTestTime 480 give lastCycle + 4 * 86,400,000 + 480 * 60,000 ms,
		// that is four days and eight hours later. bleedDay * ONE_DAY is computed as a long, and a
		// null preferTestTime throws on unboxing.
		long fisrt = lastCycle + bleedDay * ONE_DAY + getPreferTestTime() * 60 * 1000;
		// Logs at error level under tag LH on every call, and reads getPreferTestTime a second
		// time for the message.
		Log.e("LH", "getFirstMustTestDay: " + TimeUtil.getDateTime(fisrt) + ":::"+getPreferTestTime());
		return fisrt;
	}

	public long getLastMustTestDay() {
		// End of the testing range: the after-window day plus the preferred time in minutes. A
		// regular 28-day cycle with 480 gives lastCycle + 19 days + 8 hours.
		long fisrt = getOvulationAfterDay() + getPreferTestTime() * 60 * 1000;
		Log.e("LH", "getLastMustTestDay: " + TimeUtil.getDateTime(fisrt));
		return fisrt;
	}

	/**
	 * Static accessors exist for UNKNOWN, BT and WIFI; ANY and ESP32 have none.
	 */
	public static int getDeviceConnTypeUnknown() {
		return DEVICE_CONN_TYPE_UNKNOWN;
	}

	public static int getDeviceConnTypeBt() {
		return DEVICE_CONN_TYPE_BT;
	}

	public static int getDeviceConnTypeWifi() {
		return DEVICE_CONN_TYPE_WIFI;
	}

}
