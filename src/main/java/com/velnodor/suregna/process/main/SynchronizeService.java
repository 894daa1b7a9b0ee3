/*
 * Pulls a user's data from the server through ApiRest, writes it into the local ORMLite tables,
 * and stores finished tests locally. Each sync first calls isOk, which records the answer's code
 * in lastCode; the plan and data syncs then load local rows into maps keyed by server number,
 * update or create one row per server item through save, and delete the rows no item claimed.
 * Reagent and test type lookups go through startCreateReagentInfo and startCreateTestTypeInfo, so
 * built-in rows exist before any plan or result links to them. The process methods turn an upload
 * answer into result rows and mark the plan finished.
 */
package com.velnodor.suregna.process.main;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.bramefen.generalutil.TimeUtil;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.bean.PapersResponse;
import com.selledor.service.api.home.resbean.AppConfigResponse;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.selledor.service.api.home.resbean.SyncMilkResultResponse;
import com.selledor.service.api.home.resbean.SyncPlanResponse;
import com.selledor.service.api.home.resbean.SyncResultResponse;
import com.selledor.service.api.home.resbean.TestResultResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.dao.BaseDao;
import com.velnodor.suregna.db.dao.BaseReagentDao;
import com.velnodor.suregna.db.dao.BaseTestTypeDao;
import com.velnodor.suregna.db.dao.TestDataPeriodDao;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestDataResultMilkDao;
import com.velnodor.suregna.db.dao.TestDataStageDao;
import com.velnodor.suregna.db.dao.TestPlanPeriodDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.dao.TestPlanStageDao;
import com.velnodor.suregna.db.entity.BaseEntity;
import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataResultMilk;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanPeriod;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器数据同步到本地数据库. The execute methods block (call them off the UI thread) and return
 * false when the server did not answer 200; getLastCode then gives that answer's code. Rows are
 * matched by their server number, so a repeated sync updates them instead of adding copies.
 */
public class SynchronizeService {

	/**
	 * The code isOk requires, together with a non-null result object.
	 */
	private static final int HTTP_OK = 200;
	/**
	 * Page size of the milk sync; a page shorter than this ends the paging.
	 */
	private static final int MILK_PAGE = 100;

	/**
	 * 内置试剂: 英文名, 名称, 标题. The first three (ids 1-3) are the ones findResultPlanByWoman leaves out; the milk
	 * reagents are named by their strips, as the milk code reads them.
	 */
	private static final String[][] REAGENTS = {
			{"SEMEN", "精液", "1A号试剂卡"}, {"MFSH", "男性FSH", "1B号试剂卡"}, {"MOCK", "操作练习", "操作练习"},
			{"FSH", "FSH", "1C号试剂卡"}, {"LH", "LH", "2号试剂卡"}, {"HCG_LOW", "HCG", "4号试剂卡"},
			{"HCG_HIGH", "HCG", "3号试剂卡"}, {"sy_protein", "蛋白质", "母乳蛋白质检测"}, {"sy_fat", "脂肪", "母乳脂肪检测"},
			{"sy_cal", "钙", "母乳钙检测"}};
	/** 内置检测类型: 英文名, 名称 */
	private static final String[][] TEST_TYPES = {
			{"sperm", "精液液化能力评估"}, {"male_fsh", "生精能力评估"}, {"egg_quality", "卵巢功能评估"},
			{"layegg", "寻找黄金优孕期"}, {"pregnant", "早期妊娠确认"}, {"embryo", "早期胚胎发育监测"},
			{"milk", "母乳分析"}, {"mock_test", "操作练习"}};

	/**
	 * Also handed to UserService when a first USER_INFO row is made.
	 */
	private Context context;
	private ApiRest apiRest;
	/**
	 * Written by every isOk call, so it reflects the last request made, even partway through a
	 * chain such as executeSyncAll.
	 */
	private Integer lastCode;
	private BaseReagentDao reagentDao;
	private BaseTestTypeDao testTypeDao;
	private TestPlanPeriodDao periodPlanDao;
	private TestPlanStageDao stagePlanDao;
	private TestPlanResultDao resultPlanDao;
	private TestDataPeriodDao periodDataDao;
	private TestDataStageDao stageDataDao;
	private TestDataResultDao resultDataDao;
	private TestDataResultMilkDao resultMilkDao;
	private UserInfoService userInfoService;

	public SynchronizeService(Context context) {
		this.context = context;
		apiRest = new ApiRest(context);
		reagentDao = new BaseReagentDao(context);
		testTypeDao = new BaseTestTypeDao(context);
		periodPlanDao = new TestPlanPeriodDao(context);
		stagePlanDao = new TestPlanStageDao(context);
		resultPlanDao = new TestPlanResultDao(context);
		periodDataDao = new TestDataPeriodDao(context);
		stageDataDao = new TestDataStageDao(context);
		resultDataDao = new TestDataResultDao(context);
		resultMilkDao = new TestDataResultMilkDao(context);
		userInfoService = new UserInfoService(context);
	}

	/**
	 * Code of the last server answer (200 ok, 401 token expired, 0 no answer); null before any.
	 */
	public Integer getLastCode() {
		return lastCode;
	}

	/**
	 * True once client info has been stored locally, i.e. an earlier sync has run.
	 */
	public boolean isHaveSync() {
		// Depends on UserInfoService finding a row, which executeSyncClientInfo creates on its
		// first success.
		return userInfoService.queryUserInfo() != null;
	}

	/**
	 * 同步个人信息、测试计划和测试数据
	 */
	public boolean executeSyncAll(String token) {
		// Runs client info (with cycle data), then test plan, then test data, and stops at the
		// first false, so later parts are skipped and lastCode holds the failing answer's code.
		return executeSyncClientInfo(token, true) && executeSyncTestPlan(token) && executeSyncTestData(token);
	}

	public boolean executeSyncClientInfo(String token) {
		// Without updateCycle the cycle fields keep their stored values unless the row is new.
		return executeSyncClientInfo(token, false);
	}

	/**
	 * Stores the server's client info in the single USER_INFO row. The cycle data (last period,
	 * cycle lengths) is taken over when updateCycle is true or no row existed yet.
	 */
	public boolean executeSyncClientInfo(String token, boolean updateCycle) {
		BaseResBean<ClientInfoResponse> res = apiRest.getClientInfo(token);
		// A null answer, a code other than 200 or a null result object ends the sync with false
		// before anything is written.
		if (!isOk(res)) {
			return false;
		}
		ClientInfoResponse info = res.getResultObj();
		UserInfo userInfo = userInfoService.queryUserInfo();
		boolean isNew = userInfo == null;
		if (isNew) {
			userInfo = new UserInfo();
			// A first row is tied to the user that UserService.getAllUser returns.
			userInfo.setUser(new UserService(context).getAllUser());
		}
		userInfo.setUserUuid(info.getUser_uuid());
		userInfo.setNickName(info.getNickname());
		userInfo.setNickName1(info.getNickname1());
		userInfo.setHeadImgUrl(info.getHeadImgUrl());
		userInfo.setWxUnionId(info.getWechatUnionid());
		// Birthdays go through toLong, so empty or unreadable dates are stored as null.
		userInfo.setBoyBirthday(toLong(info.getBoyBirthday()));
		userInfo.setGirlBirthday(toLong(info.getGirlBirthday()));
		userInfo.setPreferTestTime((long) info.getPreferTestTime());
		userInfo.setPreferTestTimeAm((long) info.getPreferTestTimeAm());
		userInfo.setConnectionType(info.getConnectionType());
		userInfo.setDeviceConnType(info.getDeviceConnType());
		userInfo.setDeviceSubConnType(info.getDeviceSubConnType());
		userInfo.setExpectedDeviceConnType(info.getExpectedDeviceConnType());
		userInfo.setBindedDeviceNo(info.getBindedDeviceNo());
		userInfo.setTestMaxCount(info.getTestMaxCount());
		userInfo.setTestUsedCount(info.getTestUsedCount());
		userInfo.setTestTotalUsedCount(info.getTestTotalUsedCount());
		userInfo.setTestMaxDay(info.getTestMaxDay());
		userInfo.setTestUsedDay(info.getTestUsedDay());
		userInfo.setFreeMaxDay(info.getFreeMaxDay());
		userInfo.setFreeUsedDay(info.getFreeUsedDay());
		userInfo.setServiceStatus(info.getServiceStatus());
		userInfo.setServiceSource(info.getServiceSource());
		userInfo.setServiceBeginDate(info.getServiceBeginDate());
		userInfo.setServiceExpireDate(info.getServiceExpireDate());
		userInfo.setCellId(info.getCellId());
		userInfo.setWechatBindMode(info.getWechatBindMode());
		userInfo.setHcgNewUi(info.isHcgNewUi());
		userInfo.setBleedingDays(info.getBleedingDays());
		userInfo.setRegularPeriod(info.isRegularPeriod());
		// Cycle data is copied only for a first row or when asked, so a plain client-info sync
		// leaves the stored cycle values as they are.
		if (isNew || updateCycle) {
			userInfo.setLastCycle(toLong(info.getLastBleeding()));
			userInfo.setCycle((long) info.getCycle());
			userInfo.setMinCycle((long) info.getMinCycle());
			userInfo.setMaxCycle((long) info.getMaxCycle());
			userInfo.setOfenCycle((long) info.getCommonCycle());
		}
		int rows = isNew ? userInfoService.createUserInfo(userInfo) : userInfoService.modifyUserInfo(userInfo);
		// The user number is stored even when the row write reports no rows.
		BaseApplication.setUserNo(info.getUserNo());
		// True only when the create or modify reported at least one row.
		return rows > 0;
	}

	/**
	 * 同步应用配置 (客服、购买地址等) into BaseApplication.
	 */
	public boolean executeSyncAppConfigInfo(String token) {
		BaseResBean<AppConfigResponse> res = apiRest.getAppConfigInfo(token);
		if (!isOk(res)) {
			return false;
		}
		BaseApplication.setAppConfigResponse(res.getResultObj());
		return true;
	}

	/**
	 * 同步试纸信息, kept in memory by paper code.
	 */
	public boolean executeSyncPapersInfo() {
		BaseResBean<PapersResponse> res = apiRest.syncPapersData();
		// Also fails when the answer has no paper list; an empty list succeeds and stores nothing.
		if (!isOk(res) || res.getResultObj().getTestPapers() == null) {
			return false;
		}
		for (PaperResponse paper : res.getResultObj().getTestPapers()) {
			// Papers are keyed by code, so a later paper with the same code replaces an earlier
			// one.
			BaseApplication.putPaper(paper.getCode(), paper);
		}
		return true;
	}

	/**
	 * 同步测试计划. Server stages and plans go into the current plan period; server rows the answer
	 * no longer holds are deleted, as are local-only plans that are not being tested.
	 */
	public boolean executeSyncTestPlan(String token) {
		BaseResBean<List<SyncPlanResponse>> res = apiRest.syncTestPlan(token, null, null);
		if (!isOk(res)) {
			return false;
		}
		// Both lookups run the built-in creation first, so an item naming a built-in reagent or
		// test type finds its row.
		Map<String, BaseReagent> reagents = reagentsByName();
		Map<String, BaseTestType> types = testTypesByName();
		// Every synced stage is put into this period, which is created when no status-1 plan
		// period exists.
		TestPlanPeriod period = currentPlanPeriod();
		Map<Integer, TestPlanStage> stages = new HashMap<Integer, TestPlanStage>();
		List<TestPlanStage> oldStages = new ArrayList<TestPlanStage>();
		// Only stages with a server number enter the map and the delete list, so local-only stages
		// are never removed here.
		for (TestPlanStage stage : stagePlanDao.queryForAll()) {
			if (stage.getServerNum() != null) {
				stages.put(stage.getServerNum(), stage);
				oldStages.add(stage);
			}
		}
		Map<Integer, TestPlanResult> plans = new HashMap<Integer, TestPlanResult>();
		List<TestPlanResult> oldPlans = new ArrayList<TestPlanResult>();
		for (TestPlanResult plan : resultPlanDao.queryForAll()) {
			if (plan.getServerNum() != null) {
				plans.put(plan.getServerNum(), plan);
			}
			// Server-numbered plans and any plan not in testing are delete candidates unless an
			// item claims them; a local-only plan in testing is never deleted here.
			if (plan.getServerNum() != null || !Integer.valueOf(TestPlanResult.PLAN_RESULT_TESTING).equals(plan.getStatus())) {
				oldPlans.add(plan);
			}
		}
		for (SyncPlanResponse item : res.getResultObj()) {
			// New stages are added to the map, so several items with one stage number share a row:
			// items for stage 7 with plans 1 and 2 give one stage and two plans.
			TestPlanStage stage = stages.get(item.getStageNum());
			if (stage == null) {
				stage = new TestPlanStage();
				stage.setServerNum(item.getStageNum());
				stages.put(item.getStageNum(), stage);
			}
			// Taking the stage off the candidate list keeps it out of the deletes at the end.
			oldStages.remove(stage);
			stage.setTestPlanPeriod(period);
			// An unknown type or reagent name gives null from its map and leaves that link empty.
			stage.setBaseTestType(types.get(item.getTestType()));
			stage.setPlanStartTime(toTimestamp(item.getStageBeginDate()));
			stage.setPlanEndTime(toTimestamp(item.getStageEndDate()));
			stage.setStatus(item.getStageStatus());
			stage.setDiluteMethod(item.getStageDiluteMethod());
			stage.setToDiluteMethod(item.getStageToDiluteMethod());
			stage.setDiluteChangeTime(toTimestamp(item.getStageDiluteChangeTime()));
			stage.setNeedDiluted(item.isStageNeedDiluted());
			// Saved before its plan so that a new stage already has an id when the plan's link to
			// it is stored.
			save(stagePlanDao, stage);

			TestPlanResult plan = plans.get(item.getNum());
			if (plan == null) {
				plan = new TestPlanResult();
				plan.setServerNum(item.getNum());
			}
			oldPlans.remove(plan);
			plan.setTestPlanStage(stage);
			plan.setBaseReagent(reagents.get(item.getReagent()));
			plan.setPlanTime(toTimestamp(item.getPlanDate()));
			plan.setTimeOut(item.getTimeOut());
			plan.setPtype(item.getPtype());
			plan.setDiluteMethod(item.getDiluteMethod());
			plan.setNeedDiluted(item.isNeedDiluted());
			// A plan being tested here keeps its status until the test ends.
			if (!Integer.valueOf(TestPlanResult.PLAN_RESULT_TESTING).equals(plan.getStatus())) {
				plan.setStatus(item.getStatus());
			}
			save(resultPlanDao, plan);
		}
		// Leftovers are deleted only after every item is saved, plans first and then stages.
		for (TestPlanResult plan : oldPlans) {
			resultPlanDao.delete(plan.getId());
		}
		for (TestPlanStage stage : oldStages) {
			stagePlanDao.delete(stage.getId());
		}
		return true;
	}

	/**
	 * 同步测试数据 (periods, stages, results) and the milk results. The server's data replaces the
	 * local one: rows are updated by server number, the rest (also results stored from a test
	 * before its sync) are deleted.
	 */
	public boolean executeSyncTestData(String token) {
		BaseResBean<List<SyncResultResponse>> res = apiRest.syncTestData(token, null, null);
		if (!isOk(res)) {
			return false;
		}
		Map<String, BaseReagent> reagents = reagentsByName();
		Map<String, BaseTestType> types = testTypesByName();
		// Unlike the plan sync, every local period, stage and result is a delete candidate whether
		// or not it has a server number; rows without one share the null key in these maps, the
		// later replacing the earlier.
		List<TestDataPeriod> oldPeriods = periodDataDao.queryForAll();
		Map<Integer, TestDataPeriod> periods = new HashMap<Integer, TestDataPeriod>();
		for (TestDataPeriod period : oldPeriods) {
			periods.put(period.getServerNum(), period);
		}
		List<TestDataStage> oldStages = stageDataDao.queryForAll();
		Map<Integer, TestDataStage> stages = new HashMap<Integer, TestDataStage>();
		for (TestDataStage stage : oldStages) {
			stages.put(stage.getServerNum(), stage);
		}
		List<TestDataResult> oldResults = resultDataDao.queryForAll();
		Map<Integer, TestDataResult> results = new HashMap<Integer, TestDataResult>();
		for (TestDataResult result : oldResults) {
			results.put(result.getServerNum(), result);
		}
		for (SyncResultResponse item : res.getResultObj()) {
			// Looks up the local period by the item's period number; a miss creates one that
			// carries that number.
			TestDataPeriod period = item.getPeriodNum() == null ? null : periods.get(item.getPeriodNum());
			if (period == null) {
				period = new TestDataPeriod();
				period.setServerNum(item.getPeriodNum());
				periods.put(item.getPeriodNum(), period);
			}
			oldPeriods.remove(period);
			period.setStartTime(toTimestamp(item.getPeriodBeginDate()));
			period.setEndTime(toTimestamp(item.getPeriodEndDate()));
			period.setStatus(item.getPeriodStatus());
			// Period, stage and result are saved in that order so each parent has an id before its
			// child links to it.
			save(periodDataDao, period);

			TestDataStage stage = item.getStageNum() == null ? null : stages.get(item.getStageNum());
			if (stage == null) {
				stage = new TestDataStage();
				stage.setServerNum(item.getStageNum());
				stages.put(item.getStageNum(), stage);
			}
			oldStages.remove(stage);
			stage.setProTestDataPeriod(period);
			stage.setBaseTestType(types.get(item.getTestType()));
			stage.setStartTime(toTimestamp(item.getStageBeginDate()));
			stage.setEndTime(toTimestamp(item.getStageEndDate()));
			stage.setStatus(item.getStageStatus());
			stage.setServerCode(item.getStageCode());
			stage.setOverSuggest(item.getStageComment());
			save(stageDataDao, stage);

			TestDataResult result = item.getNum() == null ? null : results.get(item.getNum());
			if (result == null) {
				result = new TestDataResult();
				result.setServerNum(item.getNum());
			}
			oldResults.remove(result);
			result.setStorgeTestDataStage(stage);
			result.setReagentBaseReagent(reagents.get(item.getReagent()));
			result.setValue(item.getValue());
			result.setPlanTime(toTimestamp(item.getPlanDate()));
			result.setTestTime(toTimestamp(item.getTestDate()));
			result.setServerCode(item.getCode());
			result.setStatus(item.getStatus());
			result.setOverSuggest(item.getComment());
			result.setPaperCode(item.getTestPaper());
			// showInfo is kept as fastjson text of the server object, or null.
			result.setShowInfo(item.getShowInfo() == null ? null : JSON.toJSONString(item.getShowInfo()));
			result.setResultText(item.getResultText());
			result.setResultTextColor(item.getTextColor());
			result.setResultTextBackGround(item.getBackgroundColor());
			result.setResultRateText(item.getRateText());
			result.setResultTextRateColor(item.getRateTextColor());
			result.setResultTextRateBackGround(item.getRateBackgroundColor());
			result.setDiluted(item.isDiluted());
			result.setDiluteMethod(item.getDiluteMethod());
			result.setIsvalid(item.isValid());
			result.setOverflow(item.isOverflow());
			result.setOriginalValue(item.getOriginalValue());
			result.setCurveValue(item.getCurveValue());
			save(resultDataDao, result);
		}
		// Leftover results are deleted before leftover stages, and stages before periods.
		for (TestDataResult result : oldResults) {
			resultDataDao.delete(result.getId());
		}
		for (TestDataStage stage : oldStages) {
			stageDataDao.delete(stage.getId());
		}
		for (TestDataPeriod period : oldPeriods) {
			periodDataDao.delete(period.getId());
		}
		// The data sync reports the milk sync's outcome, so a failed milk request returns false
		// after the other tables have already been written.
		return executeSyncMilkData(token);
	}

	private boolean executeSyncMilkData(String token) {
		List<SyncResultResponse> items = new ArrayList<SyncResultResponse>();
		List<SyncResultResponse> page;
		do {
			// items.size() is the offset: 230 milk rows are fetched at offsets 0, 100 and 200, and
			// the third page of 30 ends the loop; exactly 200 rows need a third, empty request.
			BaseResBean<SyncMilkResultResponse> res = apiRest.syncMilkData(token, MILK_PAGE, items.size());
			if (!isOk(res)) {
				// A failed page returns before anything is written, so the milk table stays as it
				// was.
				return false;
			}
			page = res.getResultObj().getTestData();
			if (page != null) {
				items.addAll(page);
			}
		} while (page != null && page.size() == MILK_PAGE);
		// All local milk rows are delete candidates; those whose server number matches an item are
		// updated instead.
		List<TestDataResultMilk> oldMilks = resultMilkDao.queryForAll();
		Map<Integer, TestDataResultMilk> milks = new HashMap<Integer, TestDataResultMilk>();
		for (TestDataResultMilk milk : oldMilks) {
			milks.put(milk.getServerNum(), milk);
		}
		for (SyncResultResponse item : items) {
			TestDataResultMilk milk = item.getNum() == null ? null : milks.get(item.getNum());
			if (milk == null) {
				milk = new TestDataResultMilk();
				milk.setServerNum(item.getNum());
			}
			oldMilks.remove(milk);
			milk.setPaperCode(item.getTestPaper());
			milk.setServerCode(item.getCode());
			milk.setServerComment(item.getComment());
			milk.setShowInfo(item.getShowInfo() == null ? null : JSON.toJSONString(item.getShowInfo()));
			milk.setValue(item.getValue());
			milk.setPlanTime(toTimestamp(item.getPlanDate()));
			milk.setTestTime(toTimestamp(item.getTestDate()));
			milk.setResultText(item.getResultText());
			milk.setResultTextColor(item.getTextColor());
			milk.setResultTextBackGround(item.getBackgroundColor());
			save(resultMilkDao, milk);
		}
		for (TestDataResultMilk milk : oldMilks) {
			resultMilkDao.delete(milk.getId());
		}
		return true;
	}

	/**
	 * True when none of the given plans can still be tested: each one's plan time plus time-out
	 * has passed. A null or empty list is not timed out.
	 */
	public boolean isDataTimeOut(List<TestPlanResult> plans) {
		if (plans == null || plans.isEmpty()) {
			return false;
		}
		for (TestPlanResult plan : plans) {
			// Any null plan or any plan still within its time makes the whole list count as not
			// timed out.
			if (plan == null || PhoneUtils.isBeforePlan(plan.getPlanTime(), plan.getTimeOut())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 需要重新测试: the plan goes back to the retest state.
	 */
	public void processReTest(TestPlanResult plan) {
		processReTest(plan, false);
	}

	/**
	 * As processReTest(plan); needDiluted also marks the plan and its stage for a diluted retest.
	 */
	public void processReTest(TestPlanResult plan, boolean needDiluted) {
		if (plan == null) {
			return;
		}
		// The retest status is set whether or not needDiluted is given.
		plan.setStatus(TestPlanResult.PLAN_RESULT_RETEST);
		if (needDiluted) {
			plan.setNeedDiluted(true);
			// The stage is read again by id and updated as its own row; the plan row is written
			// last.
			TestPlanStage stage = plan.getTestPlanStage() == null ? null : stagePlanDao.queryForId(plan.getTestPlanStage().getId());
			if (stage != null) {
				stage.setNeedDiluted(true);
				stagePlanDao.update(stage);
			}
		}
		resultPlanDao.update(plan);
	}

	/**
	 * Stores the server's answer to a finished test as results of the open data stage of the
	 * plan's type (created if missing) and marks the plan finished. The next data sync replaces
	 * these rows with the server's own.
	 */
	public TestResultProcessBean processTestResultWoman(TestPlanResult plan, UploadPictureResponse response) {
		// Returns null and writes nothing when any input or the answer's result list is missing.
		if (plan == null || response == null || response.getTestResult() == null) {
			return null;
		}
		TestPlanStage planStage = plan.getTestPlanStage() == null ? null : stagePlanDao.queryForId(plan.getTestPlanStage().getId());
		// A plan without a stage gives a null type, which openDataStage uses as it is.
		TestDataStage stage = openDataStage(planStage == null ? null : planStage.getBaseTestType());
		List<TestDataResult> results = buildResults(plan, response);
		for (TestDataResult result : results) {
			result.setStorgeTestDataStage(stage);
			// Each result is created as a new row without a server number, which is why the next
			// data sync deletes it.
			resultDataDao.create(result);
		}
		return finishPlan(plan, planStage, response, results);
	}

	/**
	 * 母乳分析: the answers go into TEST_DATA_RESULT_MILK; the returned bean carries them as
	 * (unsaved) TestDataResult for the result screens.
	 */
	public TestResultProcessBean processTestResultMilk(TestPlanResult plan, UploadPictureResponse response) {
		if (plan == null || response == null || response.getTestResult() == null) {
			return null;
		}
		TestPlanStage planStage = plan.getTestPlanStage() == null ? null : stagePlanDao.queryForId(plan.getTestPlanStage().getId());
		List<TestDataResult> results = buildResults(plan, response);
		// Each answer becomes a milk row copying the fields buildResults filled; the
		// TestDataResult objects themselves are not saved.
		for (TestDataResult result : results) {
			TestDataResultMilk milk = new TestDataResultMilk();
			milk.setPaperCode(result.getPaperCode());
			milk.setServerCode(result.getServerCode());
			milk.setServerComment(result.getOverSuggest());
			milk.setShowInfo(result.getShowInfo());
			milk.setValue(result.getValue());
			milk.setPlanTime(result.getPlanTime());
			milk.setTestTime(result.getTestTime());
			resultMilkDao.create(milk);
		}
		return finishPlan(plan, planStage, response, results);
	}

	/**
	 * 内置试剂: creates the built-in reagents missing from BASE_REAGENT, then returns all rows.
	 */
	public List<BaseReagent> startCreateReagentInfo() {
		Map<String, BaseReagent> reagents = new HashMap<String, BaseReagent>();
		for (BaseReagent reagent : reagentDao.queryForAll()) {
			// Keyed by English name; when two rows share a name the later one in the list wins,
			// and the name counts as present.
			reagents.put(reagent.getReagentEnName(), reagent);
		}
		for (String[] item : REAGENTS) {
			// Only missing names are created, so once all ten built-ins exist a call only reads.
			if (!reagents.containsKey(item[0])) {
				BaseReagent reagent = new BaseReagent();
				reagent.setReagentEnName(item[0]);
				reagent.setReagentName(item[1]);
				reagent.setReagentTitle(item[2]);
				reagentDao.create(reagent);
			}
		}
		// Queries again so that the returned list includes the rows just created.
		return reagentDao.queryForAll();
	}

	/**
	 * 内置检测类型: creates the built-in test types missing from BASE_TESTTYPE, then returns all rows.
	 */
	public List<BaseTestType> startCreateTestTypeInfo() {
		Map<String, BaseTestType> types = new HashMap<String, BaseTestType>();
		for (BaseTestType type : testTypeDao.queryForAll()) {
			types.put(type.getTestTypeEnName(), type);
		}
		for (String[] item : TEST_TYPES) {
			// Only missing names are created, so once all eight built-ins exist a call only reads.
			if (!types.containsKey(item[0])) {
				BaseTestType type = new BaseTestType();
				type.setTestTypeEnName(item[0]);
				type.setTestTypeName(item[1]);
				testTypeDao.create(type);
			}
		}
		return testTypeDao.queryForAll();
	}

	private boolean isOk(BaseResBean<?> res) {
		// A null answer leaves lastCode null; otherwise its code is recorded even when the check
		// then fails.
		lastCode = res == null ? null : res.getCode();
		return res != null && res.getCode() == HTTP_OK && res.getResultObj() != null;
	}

	private List<TestDataResult> buildResults(TestPlanResult plan, UploadPictureResponse response) {
		List<TestDataResult> results = new ArrayList<TestDataResult>();
		// One server time is shared as the test time of all results from this answer.
		Timestamp now = new Timestamp(TimeUtil.getServerTime());
		for (TestResultResponse item : response.getTestResult()) {
			TestDataResult result = new TestDataResult();
			result.setReagentBaseReagent(plan.getBaseReagent());
			result.setPlanTime(plan.getPlanTime());
			result.setTestTime(now);
			result.setServerCode(item.getCode());
			result.setValue(item.getValue());
			result.setOverSuggest(item.getComment());
			result.setPaperCode(item.getTestPaper());
			result.setShowInfo(item.getShowInfo() == null ? null : JSON.toJSONString(item.getShowInfo()));
			// The rate text is the show info's subtitle, null when there is no show info.
			result.setResultRateText(item.getShowInfo() == null ? null : item.getShowInfo().getSubtitle());
			// Every built result is finished and valid, with reagent and plan time taken from the
			// plan.
			result.setStatus(TestPlanResult.PLAN_RESULT_FINISH);
			result.setIsvalid(true);
			results.add(result);
		}
		return results;
	}

	private TestResultProcessBean finishPlan(TestPlanResult plan, TestPlanStage planStage, UploadPictureResponse response, List<TestDataResult> results) {
		// The plan is marked finished and written before the stage's plans are read back for the
		// bean.
		plan.setStatus(TestPlanResult.PLAN_RESULT_FINISH);
		resultPlanDao.update(plan);
		TestResultProcessBean bean = new TestResultProcessBean();
		bean.setTestDataResultList(results);
		// The bean's comment is that of the first answer, null when the answer list is empty.
		bean.setComment(response.getTestResult().isEmpty() ? null : response.getTestResult().get(0).getComment());
		// Without a plan stage the plan list is empty rather than null.
		bean.setTestPlanResultList(planStage == null ? new ArrayList<TestPlanResult>() : resultPlanDao.findResultPlan(planStage));
		return bean;
	}

	/**
	 * The open (status 1) data stage of the type in the current data period; both are created
	 * when missing.
	 */
	private TestDataStage openDataStage(BaseTestType type) {
		TestDataPeriod probe = new TestDataPeriod();
		probe.setStatus(1);
		// Matches the probe's set status through queryForMatching and takes the first row.
		TestDataPeriod period = periodDataDao.queryForFirst(probe);
		Timestamp now = new Timestamp(TimeUtil.getServerTime());
		// With no open period a new one starting now is created.
		if (period == null) {
			period = new TestDataPeriod();
			period.setStatus(1);
			period.setStartTime(now);
			periodDataDao.create(period);
		}
		TestDataStage stageProbe = new TestDataStage();
		stageProbe.setStatus(1);
		stageProbe.setBaseTestType(type);
		stageProbe.setProTestDataPeriod(period);
		// The probe's status, type and period are the search keys handed to findStageData.
		List<TestDataStage> stages = stageDataDao.findStageData(stageProbe);
		if (!stages.isEmpty()) {
			return stages.get(0);
		}
		// On a miss the probe itself becomes the new stage: it gets a start time, is created and
		// is returned.
		stageProbe.setStartTime(now);
		stageDataDao.create(stageProbe);
		return stageProbe;
	}

	/**
	 * The first active (status 1) plan period, created when there is none.
	 */
	private TestPlanPeriod currentPlanPeriod() {
		TestPlanPeriod probe = new TestPlanPeriod();
		probe.setStatus(1);
		TestPlanPeriod period = periodPlanDao.queryForFirst(probe);
		if (period == null) {
			// On a miss the probe itself is stored as the new period, starting now.
			probe.setStartTime(new Timestamp(TimeUtil.getServerTime()));
			periodPlanDao.create(probe);
			period = probe;
		}
		return period;
	}

	private Map<String, BaseReagent> reagentsByName() {
		Map<String, BaseReagent> map = new HashMap<String, BaseReagent>();
		// Goes through startCreateReagentInfo, so each lookup also creates any missing built-in
		// reagents.
		for (BaseReagent reagent : startCreateReagentInfo()) {
			map.put(reagent.getReagentEnName(), reagent);
		}
		return map;
	}

	private Map<String, BaseTestType> testTypesByName() {
		Map<String, BaseTestType> map = new HashMap<String, BaseTestType>();
		// Goes through startCreateTestTypeInfo, so each lookup also creates any missing built-in
		// test types.
		for (BaseTestType type : startCreateTestTypeInfo()) {
			map.put(type.getTestTypeEnName(), type);
		}
		return map;
	}

	private static <T extends BaseEntity> void save(BaseDao<T> dao, T entity) {
		// A null id means the entity was never created, since ORMLite fills the generated id on
		// create.
		if (entity.getId() == null) {
			dao.create(entity);
		} else {
			dao.update(entity);
		}
	}

	/**
	 * The server's Beijing-time "yyyy-MM-dd HH:mm:ss", or a "yyyy-MM-dd" day (local midnight), to a timestamp; null
	 * for empty or unreadable text.
	 */
	private static Timestamp toTimestamp(String text) {
		Long time = toLong(text);
		return time == null ? null : new Timestamp(time);
	}

	private static Long toLong(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		// More than 10 characters after trimming is read as a Beijing date and time; a
		// "yyyy-MM-dd" day is exactly 10 and read as a day.
		long time = text.trim().length() > 10 ? TimeUtil.getBeijingDateTime(text) : TimeUtil.getDate(text);
		// A parse result of 0 counts as unreadable and gives null.
		return time == 0 ? null : time;
	}
}
