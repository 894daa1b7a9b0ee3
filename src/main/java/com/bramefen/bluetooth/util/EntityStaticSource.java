/*
 * Holds app-wide settings and the identifiers for test flows, test stages, reagents, result labels
 * and server message types as public static, non-final fields, so any code can read or change them
 * at run time. Each stage appears in parallel forms: its position in TEST_STAGE_TYPE, a string
 * key, a Long ID, card labels and a display text. init() links these forms through four lookup
 * maps and also fills the ask-question map. Those maps start empty and only init() fills them, so
 * it must run before they are read; running it again only rewrites the same entries.
 */
package com.bramefen.bluetooth.util;

import java.util.HashMap;
import java.util.Map;

public class EntityStaticSource {
	//app名称
	
	public static String APP_NAME="eupregnant";
	public static boolean BLUETOOCH = true;
	
	//版本检测
	public static boolean CHECK_VERSION = true;
	public static boolean DEBUGFLAG = true;
	public static boolean DEBUGDATA = false;
	//实时更新
	public static boolean REALTIME = true;
	//需要验证条形码
	public static boolean VERIFY_BARCODE = false;
	
	public static int OTHER_FROMNOW = 600;
	
	public static boolean SAVE_PIC = false;
	//精子个数
	public static int SPERM_COUNT = 30;
	public static int SPERM_INTERAL = 30;
	//流程状态
	public static Integer FLOW_STATUS_NOT_EXECUTION  = 0;
	public static Integer FLOW_STATUS_RUNNING = 1;
	public static Integer FLOW_STATUS_FINISH      = 2;
	public static Integer FLOW_STATUS_NOT_EXECUTION_IGNORE  = 3;
	public static Integer FLOW_STATUS_EXCEPTION   = -1;
	public static Integer FLOW_STATUS_FATAL_EXCEPTION = -2;
	public static Integer FLOW_STATUS_RESULT_EXCEPTION = -3;	
	public static Integer FLOW_STATUS_RESULT_EXCEPTION_CONTINUE = -4;
	
	//有效性标志
	public static int EFFECTIVEFLAG_VALID = 1;
	public static int EFFECTIVEFLAG_INVALIDITY = 0;

	
	// 流程ID
	public static int FLOW_PROGESTATION_NATION_DETECTION = 1;// "早孕检测";
	public static int FLOW_QUESTIONNAIRE_SURVEY = 2;// "问卷调查";
	public static int FLOW_OPERATION_PRACTICE = 3;// "操作练习";
	public static int FLOW_TEST_PERIOD = 4;// "检测周期";

		//流程 名字
		public static String FLOW_NAME_PROGESTATION_NATION_DETECTION = "PROGESTATION_NATION_DETECTION";// "早孕检测";
		/**
		 * Each flow name pairs with the flow ID of the same suffix, FLOW_X with FLOW_NAME_X;
		 * init() builds no map between them, so callers must keep that pairing themselves.
		 */
		public static String FLOW_NAME_QUESTIONNAIRE_SURVEY = "QUESTIONNAIRE_SURVEY";// "问卷调查";
		public static String FLOW_NAME_OPERATION_PRACTICE = "OPERATION_PRACTICE";// "操作练习";
		public static String FLOW_NAME_TEST_PERIOD = "TEST_PERIOD";// "检测周期";

	// 检测阶段类型
	// 检测阶段类型文言从前向后检测
	public static String[] TEST_STAGE_TYPE = { "sperm", "male_fsh",
			"egg_quality", "layegg", "pregnant", "embryo" };

	/**
	 * Each of these keys also appears in TEST_STAGE_TYPE, in the order of the IDs below: position
	 * i of the array holds the key of ID i + 1, from sperm at 0 with ID 1 to embryo at 5 with ID
	 * 6.
	 */
	public static String TEST_STAGE_SPERM = "sperm";// 精液液化能力评估
	public static String TEST_STAGE_EGG_QUALITY = "egg_quality";// 卵巢功能评估
	public static String TEST_STAGE_LAYEGG = "layegg";// 寻找黄金优孕期
	public static String TEST_STAGE_EMBRYO = "embryo";// 早期胚胎发育
	public static String TEST_STAGE_PREGNANT = "pregnant";// 早期妊娠确认
	public static String TEST_STAGE_MALE_FSH = "male_fsh";// 生精能力评估
	
	
	//检测阶段类型ID
	public static Long TEST_STAGE_SPERM_VALUE = 1L;
	public static Long TEST_STAGE_MALE_FSH_VALUE = 2L;
	public static Long TEST_STAGE_EGG_QUALITY_VALUE = 3L;
	public static Long TEST_STAGE_LAYEGG_VALUE = 4L;
	public static Long TEST_STAGE_PREGNANT_VALUE = 5L;
	public static Long TEST_STAGE_EMBRYO_VALUE = 6L;
	
	//选择阶段时的显示
	public static String TEST_STAGE_SPERM_VIEW = "1A号试剂卡";
	/**
	 * The egg-quality stage has two card labels, FSH and LH, while each other stage has one; no
	 * map in this class links the labels to IDs.
	 */
	public static String TEST_STAGE_MALE_FSH_VIEW = "1B号试剂卡";
	public static String TEST_STAGE_EGG_QUALITY_FSH_VIEW = "1C号试剂卡";
	public static String TEST_STAGE_EGG_QUALITY_LH_VIEW = "1D号试剂卡";
	public static String TEST_STAGE_LAYEGG_VIEW = "2号试剂卡";
	public static String TEST_STAGE_PREGNANT_VIEW = "3号试剂卡";
	public static String TEST_STAGE_EMBRYO_VIEW = "4号试剂卡";
	
	//流程中的文字，和testValueTypeMap函数配合，方便函数和文字统一
	public static String TEST_STAGE_SPERM_INFROMATION = "精液液化能力评估";
	public static String TEST_STAGE_MALE_FSH_INFROMATION = "生精能力评估";
	public static String TEST_STAGE_EGG_QUALITY_INFROMATION = "卵巢功能评估";
	public static String TEST_STAGE_LAYEGG_INFROMATION = "寻找黄金优孕期";
	public static String TEST_STAGE_PREGNANT_INFROMATION = "早期妊娠确认";
	public static String TEST_STAGE_EMBRYO_INFROMATION = "早期胚胎发育监测";
	
	
	
	
//试剂类型
public static String REAGENT_TYPE_FSH_LH_RATIO = "FSH_LH_RATIO";	
	
	//检测天数
	public static int EGG_QUALITY_DAY_NUM = 4;
	public static int lAY_EGG_DAY_NUM =  15;
	public static int PREGNANT_DAY_NUM = 4;
	public static int EMBRYO_DAY_NUM = 7;
	
	//检测安排时间
	public static int EGG_QUALITY_MENSTRUATION = 1;
	/**
	 * Computed once at class initialization: 1 + 4 + 3 = 8.
	 */
	public static int lAY_EGG_MENSTRUATION = 1+EGG_QUALITY_DAY_NUM+3;
	/**
	 * 1 + 4 + 3 + 15 + 7 = 30.
	 */
	public static int PREGNANT_MENSTRUATION = 1+EGG_QUALITY_DAY_NUM+3+lAY_EGG_DAY_NUM+7;
	/**
	 * 30 + 4 + 1 = 35; all three sums are fixed when the class initializes, so assigning new day
	 * counts later does not change them.
	 */
	public static int EMBRYO_MENSTRUATION = 1+EGG_QUALITY_DAY_NUM+3+lAY_EGG_DAY_NUM+7+4+1;
	
	
	
	/**
	 * Builds a new map on each call with the same ID-to-text pairs that init() puts in
	 * stageIdToNameMap, and so works without init() having run.
	 */
	@Deprecated
	public static Map<Long, String> testValueTypeMap(){
		Map<Long, String> testValueType = new HashMap<Long, String>();
		testValueType.put(TEST_STAGE_SPERM_VALUE, TEST_STAGE_SPERM_INFROMATION);
		testValueType.put(TEST_STAGE_MALE_FSH_VALUE, TEST_STAGE_MALE_FSH_INFROMATION);
		testValueType.put(TEST_STAGE_EGG_QUALITY_VALUE, TEST_STAGE_EGG_QUALITY_INFROMATION);
		testValueType.put(TEST_STAGE_LAYEGG_VALUE, TEST_STAGE_LAYEGG_INFROMATION);
		testValueType.put(TEST_STAGE_PREGNANT_VALUE, TEST_STAGE_PREGNANT_INFROMATION);
		testValueType.put(TEST_STAGE_EMBRYO_VALUE, TEST_STAGE_EMBRYO_INFROMATION);
		return testValueType;
	}
	//阶段名称反向map   文言为key value为ID
	public static Map<String, Long> stageNameMap =  new HashMap<String, Long>();
	//阶段名称反向map   英文名为key value为ID
	public static Map<String, Long> stageEnNameMap =  new HashMap<String, Long>();
	//阶段名称map   key为ID value为文言
	public static Map<Long, String> stageIdToNameMap=  new HashMap<Long, String>();
	//阶段名称map   key为ID value为英文名
	public static Map<Long, String> stageIdToEnNameMap=  new HashMap<Long, String>();
	
	public static void init(){
		// Maps display text back to ID; editing a text constant changes the key that callers must
		// look up.
		stageNameMap.put(EntityStaticSource.TEST_STAGE_SPERM_INFROMATION, EntityStaticSource.TEST_STAGE_SPERM_VALUE);
		stageNameMap.put(EntityStaticSource.TEST_STAGE_MALE_FSH_INFROMATION, EntityStaticSource.TEST_STAGE_MALE_FSH_VALUE);
		stageNameMap.put(EntityStaticSource.TEST_STAGE_EGG_QUALITY_INFROMATION, EntityStaticSource.TEST_STAGE_EGG_QUALITY_VALUE);
		stageNameMap.put(EntityStaticSource.TEST_STAGE_LAYEGG_INFROMATION, EntityStaticSource.TEST_STAGE_LAYEGG_VALUE);
		stageNameMap.put(EntityStaticSource.TEST_STAGE_PREGNANT_INFROMATION, EntityStaticSource.TEST_STAGE_PREGNANT_VALUE);
		stageNameMap.put(EntityStaticSource.TEST_STAGE_EMBRYO_INFROMATION, EntityStaticSource.TEST_STAGE_EMBRYO_VALUE);
		
		
		// IDs are boxed Long, so lookups in the ID-keyed maps need Long keys: get(1) autoboxes to
		// Integer and returns null, while get(1L) finds the entry.
		stageIdToNameMap.put(EntityStaticSource.TEST_STAGE_SPERM_VALUE, EntityStaticSource.TEST_STAGE_SPERM_INFROMATION);
		stageIdToNameMap.put(EntityStaticSource.TEST_STAGE_MALE_FSH_VALUE, EntityStaticSource.TEST_STAGE_MALE_FSH_INFROMATION);
		stageIdToNameMap.put(EntityStaticSource.TEST_STAGE_EGG_QUALITY_VALUE, EntityStaticSource.TEST_STAGE_EGG_QUALITY_INFROMATION);
		stageIdToNameMap.put(EntityStaticSource.TEST_STAGE_LAYEGG_VALUE, EntityStaticSource.TEST_STAGE_LAYEGG_INFROMATION);
		stageIdToNameMap.put(EntityStaticSource.TEST_STAGE_PREGNANT_VALUE, EntityStaticSource.TEST_STAGE_PREGNANT_INFROMATION);
		stageIdToNameMap.put(EntityStaticSource.TEST_STAGE_EMBRYO_VALUE, EntityStaticSource.TEST_STAGE_EMBRYO_INFROMATION);
		
		// ID to English key, the inverse of stageEnNameMap filled next.
		stageIdToEnNameMap.put(EntityStaticSource.TEST_STAGE_SPERM_VALUE, EntityStaticSource.TEST_STAGE_SPERM);
		stageIdToEnNameMap.put(EntityStaticSource.TEST_STAGE_MALE_FSH_VALUE, EntityStaticSource.TEST_STAGE_MALE_FSH);
		stageIdToEnNameMap.put(EntityStaticSource.TEST_STAGE_EGG_QUALITY_VALUE, EntityStaticSource.TEST_STAGE_EGG_QUALITY);
		stageIdToEnNameMap.put(EntityStaticSource.TEST_STAGE_LAYEGG_VALUE, EntityStaticSource.TEST_STAGE_LAYEGG);
		stageIdToEnNameMap.put(EntityStaticSource.TEST_STAGE_PREGNANT_VALUE, EntityStaticSource.TEST_STAGE_PREGNANT);
		stageIdToEnNameMap.put(EntityStaticSource.TEST_STAGE_EMBRYO_VALUE, EntityStaticSource.TEST_STAGE_EMBRYO);
		
		stageEnNameMap.put(EntityStaticSource.TEST_STAGE_SPERM, EntityStaticSource.TEST_STAGE_SPERM_VALUE);
		stageEnNameMap.put(EntityStaticSource.TEST_STAGE_MALE_FSH, EntityStaticSource.TEST_STAGE_MALE_FSH_VALUE);
		stageEnNameMap.put(EntityStaticSource.TEST_STAGE_EGG_QUALITY, EntityStaticSource.TEST_STAGE_EGG_QUALITY_VALUE);
		stageEnNameMap.put(EntityStaticSource.TEST_STAGE_LAYEGG, EntityStaticSource.TEST_STAGE_LAYEGG_VALUE);
		stageEnNameMap.put(EntityStaticSource.TEST_STAGE_PREGNANT, EntityStaticSource.TEST_STAGE_PREGNANT_VALUE);
		stageEnNameMap.put(EntityStaticSource.TEST_STAGE_EMBRYO, EntityStaticSource.TEST_STAGE_EMBRYO_VALUE);
		
		// testStageAskQuestionMap is declared further down, but its initializer has already run by
		// the time any code can call init(), so the map is never null here.
		testStageAskQuestionMap.put(EntityStaticSource.TEST_STAGE_ASK_QUESTION_ABORT_STR, EntityStaticSource.TEST_STAGE_ASK_QUESTION_ABORT);
		testStageAskQuestionMap.put(EntityStaticSource.TEST_STAGE_ASK_QUESTION_SUSPECT_ILL_STR, EntityStaticSource.TEST_STAGE_ASK_QUESTION_SUSPECT_ILL);
		testStageAskQuestionMap.put(EntityStaticSource.TEST_STAGE_ASK_QUESTION_YES_STR, EntityStaticSource.TEST_STAGE_ASK_QUESTION_YES);
		// TEST_STAGE_ASK_QUESTION_NO_STR is null, so this puts a null key, which HashMap accepts:
		// get(null) returns 0.
		testStageAskQuestionMap.put(EntityStaticSource.TEST_STAGE_ASK_QUESTION_NO_STR, EntityStaticSource.TEST_STAGE_ASK_QUESTION_NO);
	}
	
	//声音文件
	public static Map<String, Integer> audioActivityClassMap =  new HashMap<String, Integer>();
	
	
	
	//试纸检测状态《==》》服务器状态
	public static String STATUS_VIEW_NORMAL = "正常";//返回正常
	/**
	 * The comment above pairs these labels with server statuses, but no mapping between the two is
	 * defined in this class.
	 */
	public static String STATUS_VIEW_NEGATIVE = "阴性";
	public static String STATUS_VIEW_POSITIVE = "阳性";
	public static String STATUS_VIEW_EXCEPTION = "异常";
	public static String STATUS_VIEW_UNDO = "漏测";
	public static String STATUS_VIEW_UNKNOW = "未知";
	

	public static boolean queryMenstruationFlag = false;
	public static boolean queryIntercourseFlag = false;
	public static boolean doNotIntercourseFlag = false;

	
	
	/*
	 * 服务器服务常量
	 * */
	//通知消息类型
	public static String NOTIFICATION_MSG_TYPE_CONSULT = "consult";//咨询
	public static String NOTIFICATION_MSG_TYPE_TEST = "test";//操作
	public static String NOTIFICATION_MSG_TYPE_TEST_RESULT = "test_result";//检测结果
	public static String NOTIFICATION_MSG_TYPE_SCHEDULE = "test_schedule";//日程安排，闹钟
	//服务器用户状态
	public static String USERINFO_STATUS_SUSPEND = "suspend";
	
	//消息轮训时间(以豪秒为单位)
	public static long SERVICE_TIMEPROOFREAD = 15*60*1000;
	//闹钟提醒轮训时间(以豪秒为单位)
	public static long SERVICE_ALARMTEST = 60*60*1000;
	//数据同步间隔轮训时间(以豪秒为单位)
	public static long SERVICE_SYNCHRONIZE = 60*60*1000;
	
	
	//提前检测范围
	public static long EARLY_TEST_RANGE = 10*60*1000;
	//可以检测的时间
	public static boolean NOT_EARLY_TEST_FLAG = true;
	
	//是否能进入询问问卷标志
	public static int TEST_STAGE_ASK_QUESTION_ABORT = 3;//放弃检测
	/**
	 * These codes pair with the strings below through testStageAskQuestionMap: abort gives 3,
	 * suspect_ill gives 2, ask_question gives 1 and the null string gives 0.
	 */
	public static int TEST_STAGE_ASK_QUESTION_SUSPECT_ILL = 2;//但愿不是（也就是疑似为Yes）
	public static int TEST_STAGE_ASK_QUESTION_YES = 1;//yes
	public static int TEST_STAGE_ASK_QUESTION_NO = 0;//no
	//询问问卷
	public static String TEST_STAGE_ASK_QUESTION_ABORT_STR = "abort";
	public static String TEST_STAGE_ASK_QUESTION_SUSPECT_ILL_STR = "suspect_ill";
	public static String TEST_STAGE_ASK_QUESTION_YES_STR = "ask_question";
	public static String TEST_STAGE_ASK_QUESTION_NO_STR = null;
	
	/**
	 * Static initializers run in text order, so this copies the YES string that is already set,
	 * ask_question; assigning YES_STR later at run time does not change this field.
	 */
	public static String TEST_STAGE_ASK_QUESTION_STR = TEST_STAGE_ASK_QUESTION_YES_STR;
	
	/**
	 * Stays empty until init() fills it with the four strings above as keys, one of them null.
	 */
	public static Map<String, Integer> testStageAskQuestionMap =  new HashMap<String, Integer>();
	
	public static boolean PLAY_AUDIO = false;
}
