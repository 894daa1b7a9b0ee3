/*
 * Owns the app's single SQLite database through OrmLite: one lazily created helper instance, table
 * creation on first install, step-by-step schema upgrades and a per-entity cache of DAOs. On a
 * fresh install onCreate creates all fourteen entity tables. On an existing install onUpgrade
 * replays one ALTER block for each version between the stored number and the current one,
 * obtaining its DAOs through getDao. getDao stores each DAO under its class's simple name so that
 * later calls reuse it. The constructor is private, so the helper is reached only through
 * getHelper.
 */
package com.velnodor.suregna.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.Device;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataResultMilk;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestImage;
import com.velnodor.suregna.db.entity.TestPlanPeriod;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.db.entity.VideoInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * DataBaseHelper是提供dao的管理类<\br>
 * 其实OrmLiteSqliteOpenHelper的子类需要作为一个单例使用<\br>
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for your application
    private static final String DATABASE_NAME = "suregna.db";
    /**
     * Schema version given to the open helper; when an installed database has a lower number,
     * onUpgrade runs every step above it up to this value. For example, a database at 14 runs only
     * step 15. Raising this value needs a matching case in onUpgrade, and new columns must also be
     * declared on the entity classes, because onCreate builds fresh tables from them.
     */
    private static final int DATABASE_VERSION = 15;
    /**
     * Set once by getHelper; nothing in this class clears it.
     */
    private static DataBaseHelper instance;


    /**
     * DAOs keyed by entity simple name, filled lazily by getDao and accessed only inside that
     * synchronized method.
     */
    private Map<String,Dao<?,?>> daos = new HashMap<String,Dao<?,?>>();

    /**
     * Private, so instances come only from getHelper; the null cursor factory selects SQLite's
     * default cursors.
     */
    private DataBaseHelper(Context context) {
        super(
                context, // context
                DATABASE_NAME, // database name
                null, // result factory
                DATABASE_VERSION // database version
        );

    }

    /**
     * Static synchronized, so concurrent first calls create only one helper. The first caller's
     * context builds it, and contexts passed on later calls are not used.
     */
    public static synchronized DataBaseHelper getHelper(Context context) {
        if (instance == null) {
            synchronized (DataBaseHelper.class){
                if (instance == null) {
                    instance = new DataBaseHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * This is called when the database is first created. Usually you should
     * call createTable statements here to create the tables that will store
     * your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Creates every table from the annotated entity classes, so a fresh install gets each
        // table with all its current columns and never goes through onUpgrade. The calls run in
        // order inside one try, so if one throws, the error is logged and the tables after it are
        // not created.
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, UserInfo.class);
            TableUtils.createTable(connectionSource, Device.class);
            TableUtils.createTable(connectionSource, BaseReagent.class);
            TableUtils.createTable(connectionSource, BaseTestType.class);
            TableUtils.createTable(connectionSource, TestPlanStage.class);
            TableUtils.createTable(connectionSource, TestPlanResult.class);
            TableUtils.createTable(connectionSource, TestPlanPeriod.class);
            TableUtils.createTable(connectionSource, TestImage.class);
            TableUtils.createTable(connectionSource, TestDataStage.class);
            TableUtils.createTable(connectionSource, TestDataResult.class);
            TableUtils.createTable(connectionSource, TestDataPeriod.class);
            TableUtils.createTable(connectionSource, VideoInfo.class);
            TableUtils.createTable(connectionSource, TestDataResultMilk.class);

        } catch (Exception e) {
            Log.e(DataBaseHelper.class.getName(),"datebase 创建失败",e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher
     * version number. This allows you to adjust the various dataold objects to
     * match the new version number.
     *
     * baseVersion 当前数据库的版本号
     * targetVersion 要升级到新的版本号
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int baseVersion, int targetVersion) {

        // Applies one step for each version above the stored one, each step bringing the schema to
        // exactly that version. For example, baseVersion 12 with targetVersion 15 runs cases 13,
        // 14 and 15 in that order. ALTER TABLE ADD COLUMN throws if the column already exists, so
        // a step must never be applied twice to the same table.
        for(int updateStep = baseVersion+1; updateStep<=targetVersion;updateStep++){
            switch (updateStep){
                // Version 2 adds three INTEGER columns to USER_INFO and also creates the milk
                // result table, the only step here that creates a table rather than altering one.
                case 2:{
                    try {
                        // getDao is used here only to run raw SQL. The DAO it returns is cached,
                        // so later steps asking for UserInfo get this same object.
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `testMaxCount` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `testUsedCount` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `testTotalUsedCount` INTEGER;");

                        // TEST_DATA_RESULT_MILK is created in this step with today's columns, so
                        // step 5 alters only one made by an older step 2; onCreate creates it for
                        // fresh installs.
                        TableUtils.createTable(connectionSource, TestDataResultMilk.class);
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        // A failed step logs the error and returns from onUpgrade at once, so no
                        // later step runs in this call; every case below follows the same pattern.
                        return;
                    }
                    break;
                }
                case 3:{
                    try {
                        Dao<TestDataResult, Integer> testDataResultDao = getDao(TestDataResult.class);
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `result_text_rate` TEXT;");
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `bg_color_rate` TEXT;");
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `text_color_rate` TEXT;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 4: {
                    try {
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `testMaxDay` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `testUsedDay` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `connectionType` INTEGER;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 5:{
                    try {
                        Dao<TestDataResult, Integer> testDataResultDao = getDao(TestDataResult.class);
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `showInfo` TEXT;");
                        Dao<TestDataResultMilk, Integer> testDataResultMilkDao = getDao(TestDataResultMilk.class);
                        // The milk table's ALTER runs only when the stored version was 2 or
                        // higher. Upgrading from version 1, step 2 of this same loop creates that
                        // table from the current TestDataResultMilk class, so the ALTER is
                        // skipped; a second ADD COLUMN there would throw and end the upgrade.
                        // Upgrading from version 3, the table was made by an earlier step 2 and
                        // gets the column here.
                        if (baseVersion >= 2) testDataResultMilkDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT_MILK` ADD COLUMN `showInfo` TEXT;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 6:{
                    try {
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `deviceConnType` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `expectedDeviceConnType` INTEGER;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 7:{
                    try {
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `user_uuid` TEXT;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 8:{
                    try {
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `deviceSubConnType` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `bindedDeviceNo` TEXT;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 9:{
                    try {
                        Dao<TestPlanResult, Integer> testPlanResultDao = getDao(TestPlanResult.class);
                        testPlanResultDao.executeRawNoArgs("ALTER TABLE `TEST_PLAN_RESULT` ADD COLUMN `diluteMethod` INTEGER;");
                        testPlanResultDao.executeRawNoArgs("ALTER TABLE `TEST_PLAN_RESULT` ADD COLUMN `needDiluted` BOOLEAN;");

                        Dao<TestDataResult, Integer> testDataResultDao = getDao(TestDataResult.class);
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `diluteMethod` INTEGER;");
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `diluted` BOOLEAN;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 10: {
                    try {
                        Dao<TestDataResult, Integer> testDataResultDao = getDao(TestDataResult.class);
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `isvalid` BOOLEAN;");
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `hide` BOOLEAN;");
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `overflow` BOOLEAN;");


                        Dao<TestPlanStage, Integer> testPlanStageDao = getDao(TestPlanStage.class);
                        testPlanStageDao.executeRawNoArgs("ALTER TABLE `TEST_PLAN_STAGE` ADD COLUMN `diluteMethod` INTEGER;");
                        testPlanStageDao.executeRawNoArgs("ALTER TABLE `TEST_PLAN_STAGE` ADD COLUMN `needDiluted` BOOLEAN;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 11: {
                    try {
                        Dao<TestPlanStage, Integer> testPlanStageDao = getDao(TestPlanStage.class);
                        testPlanStageDao.executeRawNoArgs("ALTER TABLE `TEST_PLAN_STAGE` ADD COLUMN `toDiluteMethod` INTEGER;");
                        testPlanStageDao.executeRawNoArgs("ALTER TABLE `TEST_PLAN_STAGE` ADD COLUMN `diluteChangeTime` DATE;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 12: {
                    try {
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `freeMaxDay` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `freeUsedDay` INTEGER;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 13: {
                    try {
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `bleedingDays` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `regularPeriod` BOOLEAN;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                case 14: {
                    try {
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `hcgNewUi` BOOLEAN;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `wechatBindMode` INTEGER;");
                        // STRING, BOOLEAN, DOUBLE and DATE are accepted as declared column types
                        // because SQLite takes any type name in a column definition.
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `cellId` STRING;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `headImgUrl` STRING;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `serviceExpireDate` STRING;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `serviceBeginDate` STRING;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `serviceStatus` INTEGER;");
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `serviceSource` INTEGER;");

                        Dao<TestDataResult, Integer> testDataResultDao = getDao(TestDataResult.class);
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `originalValue` DOUBLE;");
                        testDataResultDao.executeRawNoArgs("ALTER TABLE `TEST_DATA_RESULT` ADD COLUMN `curveValue` BOOLEAN;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }
                // Version 15 equals DATABASE_VERSION, so this is the last step any upgrade can
                // reach; a new version needs its own case after this one.
                case 15: {
                    try {
                        Dao<UserInfo, Integer> userInfoDao = getDao(UserInfo.class);
                        userInfoDao.executeRawNoArgs("ALTER TABLE `USER_INFO` ADD COLUMN `nickName1` STRING;");
                    }catch (Exception e) {
                        Log.e(DataBaseHelper.class.getName(), "更新失败", e);
                        return;
                    }
                    break;
                }

            }
        }
        return;
    }


    /**
     * Returns the cached DAO for clazz, or creates one through OrmLite and caches it. For example,
     * the first getDao(UserInfo.class), in step 2, creates the DAO and stores it under "UserInfo",
     * and steps 4, 6 and 7 get that same object back. The method is synchronized so that two
     * threads asking at once cannot each build a DAO and overwrite the map entry. The unchecked
     * cast to D relies on the caller's declared type matching clazz.
     */
    @Override
    public synchronized <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        Dao dao = null;
        String simpleName = clazz.getSimpleName();

        // An absent key leaves dao null, which sends the lookup to OrmLite below.
        if (daos.containsKey(simpleName)) {
            dao = daos.get(simpleName);
        }
        if (dao == null) {
            dao = super.getDao(clazz);
            daos.put(simpleName, dao);
        }
        return (D) dao;
    }

    /**
     * Close the database connections.
     */
    @Override
    public void close() {
        // Delegates to OrmLite to close the connection source. The DAO map keeps its entries, so a
        // later getDao returns the same cached objects.
        super.close();
        for (String key : daos.keySet()) {
            Dao<?, ?> d = daos.get(key);
        }
    }
}
