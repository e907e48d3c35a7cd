package com.fenletro.sdk.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MD5;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/** Starts the server stand-in on the port of lw_server_url for each test. */
public abstract class SdkTestBase {

	protected SdkServer server;

	@Before
	public void startServer() throws Exception {
		// A fresh server for each test, so accounts and orders start empty.
		server = SdkServer.start(8360);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Puts an account on the server stand-in, as if it had registered before. */
	protected void account(String code, String password) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("code", code);
		// Stored as a hash because the client sends an MD5 and login compares the two.
		fields.put("password", MD5.md5(password));
		server.accounts.put(code, fields);
	}

	/** Saves accounts on this device, as earlier logins did: "code/password,...", oldest first. */
	protected static void saved(String members) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("members", members).commit();
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Runs the main-thread work queued by the last click before the first check.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T view(Activity activity, String name) {
		// Null when there is no id of that name, or when the view is not in the current layout.
		return (T) activity.findViewById(FileUtil.getResIdFromFileName(activity, "id", name));
	}
}
