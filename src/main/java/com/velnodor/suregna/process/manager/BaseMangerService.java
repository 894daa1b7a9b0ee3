/*
 * Offers one static check: whether a string, once trimmed, is 1 followed by exactly ten digits.
 */
package com.velnodor.suregna.process.manager;

import java.util.regex.Pattern;

/**
 * 管理类共用的校验.
 */
public class BaseMangerService {

	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	/**
	 * 是否为手机号: 11 digits starting with 1, e.g. 13800138000.
	 */
	public static boolean isPhone(String phone) {
		// A null input returns false, and surrounding spaces are ignored, so " 13800138000 "
		// passes.
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}
}
