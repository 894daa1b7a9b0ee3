/*
 * Defines the string keys that name each test stage; the fields are not final, so callers may
 * reassign them.
 */
package com.velnodor.suregna.util;

public class EntityStaticSource {
	public static String TEST_STAGE_PREGNANT = "pregnant";//备孕检测

	public static String TEST_STAGE_SPERM = "sperm";//精子

	public static String TEST_STAGE_EGG_QUALITY = "egg_quality"; //蛋质量

	public static String TEST_STAGE_LAYEGG = "layegg"; //产卵检测

	public static String TEST_STAGE_EMBRYO = "embryo";//胚胎

	public static String TEST_STAGE_MALE_FSH = "male_fsh";//男性FSH检测
}
