/*
 * Small text checks for form input; only isNullOrEmpty accepts null.
 */
package com.fenletro.sdk.util;

public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 至少6个字符 */
	public static boolean isHave6Length(String str) {
		return str.length() >= 6;
	}

	/** 只含数字（空串也算） */
	public static boolean isNumeric(String str) {
		return str.matches("[0-9]*");
	}
}
