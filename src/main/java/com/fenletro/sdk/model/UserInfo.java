/*
 * Holds one account's code and password as plain strings, with a getter and setter for each and no
 * checks.
 */
package com.fenletro.sdk.model;

/**
 * 本机保存的账号：用户名和明文密码
 */
public class UserInfo {

	private String code;

	private String password;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
