/*
 * Pairs a Succeed or Failed code with the reply text; HttpManagerImpl sets Failed, with null data,
 * on any I/O error or non-200 status.
 */
package com.fenletro.sdk.net;

/**
 * 服务器的应答：是否连接成功，以及返回的数据
 */
public class Response {

	public enum ResponseCode {
		Succeed, Failed
	}

	private final ResponseCode responseCode;

	private final String data;

	public Response(ResponseCode responseCode, String data) {
		this.responseCode = responseCode;
		this.data = data;
	}

	public ResponseCode getResponseCode() {
		return responseCode;
	}

	public String getData() {
		return data;
	}
}
