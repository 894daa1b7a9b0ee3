/*
 * Empties the stored session when the user quits. The constructor builds one DAO per test table,
 * plus the device, user-info and user services, all from the same Context. quitClear then clears
 * them in a fixed order.
 */
package com.velnodor.suregna.process.manager;

import android.content.Context;

import com.velnodor.suregna.db.dao.TestDataPeriodDao;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestDataStageDao;
import com.velnodor.suregna.db.dao.TestImageDao;
import com.velnodor.suregna.db.dao.TestPlanPeriodDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.dao.TestPlanStageDao;

/**
 * 
 * 退出时对表的清理、修改 .
 * 
 */
public class MoreService {

	private UserService userSerivce;
	private UserInfoService userInfoService;
	private DeviceService deviceService;
	private TestImageDao testImageDao;
	private TestDataResultDao testDataResultDao;
	private TestDataStageDao testDataStageDao;
	private TestDataPeriodDao testDataPeriodDao;
	private TestPlanResultDao testPlanResultDao;
	private TestPlanStageDao testPlanStageDao;
	private TestPlanPeriodDao testPlanPeriodDao;

	public MoreService(Context context) {
		this.userSerivce = new UserService(context);
		this.userInfoService = new UserInfoService(context);
		this.deviceService = new DeviceService(context);
		this.testImageDao = new TestImageDao(context);
		this.testDataResultDao = new TestDataResultDao(context);
		this.testDataStageDao = new TestDataStageDao(context);
		this.testDataPeriodDao = new TestDataPeriodDao(context);
		this.testPlanResultDao = new TestPlanResultDao(context);
		this.testPlanStageDao = new TestPlanStageDao(context);
		this.testPlanPeriodDao = new TestPlanPeriodDao(context);

	}

	/**
	 * 
	 * 退出时对表的清理、修改 .
	 * 
	 */
	public void quitClear() {

		// Images go first, then the plan tables (result, stage, period), then the data tables in
		// the same order. The three services run last, and each nulls its BaseApplication cache
		// before clearing its table. If any clear throws, the tables and caches after it are left
		// untouched.
		testImageDao.clear();

		testPlanResultDao.clear();
		testPlanStageDao.clear();
		testPlanPeriodDao.clear();

		testDataResultDao.clear();
		testDataStageDao.clear();
		testDataPeriodDao.clear();

		deviceService.clear();
		userInfoService.clear();
		userSerivce.clear();

	}
}
