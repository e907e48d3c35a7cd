/*
 * Stand-in for the payment service com.peldenix.txipay, which can't be had here. It takes no payment:
 * gotoPay answers the handler at once with the order's number and "unpaid" (status 0). Only a test's own
 * call to setPaid(true) makes it answer "paid" (status 1).
 */
package com.peldenix.txipay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedHashMap;

public class TxPayerService {

	private static boolean paid = false;

	private final Handler handler;

	public TxPayerService(Context context, Handler handler, int mode, boolean isdownload) {
		this.handler = handler;
	}

	/** For tests only: whether the next payments answer paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public boolean initService(int type) {
		return true;
	}

	public void gotoPay(LinkedHashMap<String, String> orderInfo, int screen) {
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		ret.put("orderNo", orderInfo.get("orderID"));
		ret.put("result", paid ? "paid" : "unpaid");
		Message msg = handler.obtainMessage(paid ? 1 : 0, ret);
		handler.sendMessage(msg);
	}
}
