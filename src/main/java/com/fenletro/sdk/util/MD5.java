/*
 * Returns PayActivity.sign's result for the text, adding no hashing of its own.
 */
package com.fenletro.sdk.util;

import com.fenletro.sdk.ui.PayActivity;

public class MD5 {

	/** 小写十六进制的MD5 */
	public static String md5(String text) {
		return PayActivity.sign(text);
	}
}
