package com.fenletro.sdk.util;

import android.content.Context;

public class FileUtil {

	/**
	 * 按名字取应用的资源ID
	 * @param type 资源类型，如 layout、id、string
	 * @param name 资源名
	 */
	public static int getResIdFromFileName(Context context, String type, String name) {
		// Returns 0 when no resource has this name and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
