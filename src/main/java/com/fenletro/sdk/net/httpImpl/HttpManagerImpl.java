/*
 * Sends the SDK's account and payment requests to the server named by the lw_server_url string
 * resource. Each public do method turns its arguments into name/value pairs and hands them to
 * post. Post builds a form body on a new thread, posts it to the server URL plus a path, and wraps
 * the reply, or any I/O failure, in a Response. That Response goes first to the SDK's own listener
 * and then, if one was given, to the game's listener. The instance must be made through
 * getInstance(Context) before getInstance() can return it.
 */
package com.fenletro.sdk.net.httpImpl;

import android.content.Context;

import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.net.Response.ResponseCode;
import com.fenletro.sdk.service.Session;
import com.fenletro.sdk.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 与SDK服务器通信：每个请求在后台线程中以 POST 表单发往 lw_server_url，应答交给回调
 */
public class HttpManagerImpl {

	/**
	 * Set once by getInstance(Context) and kept for the process; getInstance() returns null until
	 * then.
	 */
	private static HttpManagerImpl instance;

	private final String mServerUrl;

	private HttpManagerImpl(Context context) {
		// Looks the URL up by resource name; post appends the path with no separator, so a value
		// ending in a slash is needed for "login" to become a path segment.
		mServerUrl = context.getString(FileUtil.getResIdFromFileName(context, "string", "lw_server_url"));
	}

	public static synchronized HttpManagerImpl getInstance(Context context) {
		if (instance == null) {
			// Only the first call's context is read; later calls return the same instance whatever
			// context they pass.
			instance = new HttpManagerImpl(context.getApplicationContext());
		}
		return instance;
	}

	public static synchronized HttpManagerImpl getInstance() {
		return instance;
	}

	public void doLogin(int action, String account, String password, String appId, String notifyUrl,
			IHttpListener gameListener, IHttpListener listener) {
		// channel_id is read from Session at call time; if it is unset, its null value drops the
		// pair from the body.
		post(action, "login", gameListener, listener, "code", account, "password", password, "app_id", appId,
				"notify_url", notifyUrl, "channel_id", channelId());
	}

	public void doAutoRegister(int action, String appId, String notifyUrl, IHttpListener listener) {
		post(action, "autoRegister", null, listener, "app_id", appId, "notify_url", notifyUrl,
				"channel_id", channelId());
	}

	public void doRegister(int action, String appId, String account, String password, String notifyUrl,
			IHttpListener gameListener, IHttpListener listener) {
		post(action, "register", gameListener, listener, "code", account, "password", password, "app_id", appId,
				"notify_url", notifyUrl, "channel_id", channelId());
	}

	public void doChange(int action, String account, String password, IHttpListener listener) {
		post(action, "changePassword", null, listener, "code", account, "password", password,
				"channel_id", channelId());
	}

	public void dosaveOrder(int action, String orderNo, int serverId, String roleName, String code,
			String notifyUrl, String appId, String addInfo, String money, IHttpListener listener) {
		// serverId is sent as decimal text, e.g. 3 becomes "3"; unlike the account calls, no
		// channel_id is sent.
		post(action, "saveOrder", null, listener, "order_no", orderNo, "server_id", String.valueOf(serverId),
				"rolename", roleName, "code", code, "notify_url", notifyUrl, "app_id", appId,
				"add_info", addInfo, "money", money);
	}

	public void doPayGameInfo(int action, String appId, IHttpListener listener) {
		post(action, "payGameInfo", null, listener, "app_id", appId);
	}

	public void doGetResult(int action, String orderNo, IHttpListener payListener, IHttpListener listener) {
		// payListener takes the game-listener slot, so it hears the reply after listener does.
		post(action, "getResult", payListener, listener, "order_no", orderNo);
	}

	private String channelId() {
		// The cast needs a String or null under "channel_id"; any other type throws
		// ClassCastException on the caller's thread, before post starts.
		return (String) Session.getSession().get("channel_id");
	}

	/**
	 * 在后台线程发送请求，应答先交给 listener，再交给游戏的回调 gameListener（可为空）
	 * @param params 依次为参数名和参数值
	 */
	private void post(final int action, final String path, final IHttpListener gameListener,
			final IHttpListener listener, final String... params) {
		// Each call starts its own thread, so replies to several requests can arrive in any order,
		// and callbacks run on that thread, not on the main thread.
		new Thread() {
			public void run() {
				Response response;
				try {
					StringBuilder body = new StringBuilder();
					// params must hold an even number of entries, name then value; an odd count
					// would index past the end.
					for (int i = 0; i < params.length; i += 2) {
						// A null value drops its name too, e.g.
						// ("code","p1","password",null,"app_id","1001") gives
						// "code=p1&app_id=1001".
						if (params[i + 1] == null) {
							continue;
						}
						if (body.length() > 0) {
							body.append('&');
						}
						// Only values are URL-encoded in UTF-8, e.g. "a b/c" becomes "a+b%2Fc";
						// names go in as they are.
						body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
					// Both waits are capped at 10 seconds; a timeout is an IOException and so ends
					// as Failed.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// Any status but 200 becomes an IOException, so it takes the same Failed path
					// as a network error.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					// read gives -1 at the end of the stream, which ends the loop; the bytes are
					// gathered whole before decoding, so no multi-byte UTF-8 character is split.
					for (int n; (n = in.read(buf)) > 0;) {
						data.write(buf, 0, n);
					}
					conn.disconnect();
					response = new Response(ResponseCode.Succeed, data.toString("UTF-8"));
				} catch (IOException e) {
					// Failed carries null data, so listeners must check the code before using
					// getData.
					response = new Response(ResponseCode.Failed, null);
				}
				// listener hears first; gameListener, if any, gets the same Response object after
				// listener returns.
				listener.onResult(action, response);
				if (gameListener != null) {
					gameListener.onResult(action, response);
				}
			}
		}.start();
	}
}
