/*
 * Holds one process-wide map of named values that the game and SDK share; a missing key and a key
 * stored with null both give null.
 */
package com.fenletro.sdk.service;

import java.util.HashMap;

/**
 * 游戏与SDK共用的参数表
 */
public class Session {

	private static final Session session = new Session();

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public static Session getSession() {
		return session;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}
}
