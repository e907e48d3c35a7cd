/*
 * Receives each request's Response with its action number, and progress changes.
 */
package com.fenletro.sdk.net;

/**
 * 网络请求的回调
 */
public interface IHttpListener {

	void onResult(int action, Response response);

	void onProgress(boolean isInProgress);
}
