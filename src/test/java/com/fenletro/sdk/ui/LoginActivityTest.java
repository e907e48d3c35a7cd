/*
 * Drives LoginActivity under Robolectric against the SdkServer that SdkTestBase starts, typing
 * into and clicking views found by resource name. The tests check toasts, the server's account
 * map, the saved "members" preference and the action numbers the game's listener heard. Before
 * each test, Session holds a listener that records actions, an app id, a notify URL and a null
 * old_userInfo. Replies come back on background threads, so steps that depend on them use await,
 * which runs the main looper until the condition holds.
 */
package com.fenletro.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.service.Session;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MD5;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends SdkTestBase {

	/** The actions that the game's listener heard. */
	private final List<Integer> heard = new CopyOnWriteArrayList<Integer>();

	@Before
	public void gameValues() {
		Session session = Session.getSession();
		session.put("httpListener", new IHttpListener() {
			public void onResult(int action, Response response) {
				heard.add(action);
			}

			public void onProgress(boolean isInProgress) {
			}
		});
		session.put("app_id", "1001");
		session.put("notify_url", "http://localhost:8360/notify");
		// Session is one object for the whole process, so values put by an earlier test stay;
		// resetting old_userInfo keeps the old-users test from feeding later tests.
		session.put("old_userInfo", null);
	}

	private LoginActivity start() {
		// setup takes the activity through create, start and resume, so the first screen is
		// showing when this returns.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Starts with these accounts saved and opens the login form through "other account". */
	private LoginActivity loginForm(String members) {
		saved(members);
		LoginActivity activity = start();
		click(activity, "lewan_otheraccout_btn");
		return activity;
	}

	private static String members() {
		// Gives "" when nothing is saved; entries are code/password, joined by commas, oldest
		// first.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("members", "");
	}

	private static void click(LoginActivity activity, String name) {
		// performClick returns false when no click listener is set, so a view with no handler
		// fails here instead of doing nothing.
		assertTrue(view(activity, name).performClick());
	}

	private static void type(LoginActivity activity, String name, String text) {
		((EditText) view(activity, name)).setText(text);
	}

	private static String text(LoginActivity activity, String name) {
		return ((TextView) view(activity, name)).getText().toString();
	}

	private static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void firstStartAutoRegistersAndFillsTheForm() throws Exception {
		LoginActivity activity = start();
		assertEquals("登录", text(activity, "lewan_login_btn"));
		assertEquals("注册", text(activity, "lewan_regist_btn"));

		// Auto-registration answers on a background thread, so the account field fills only after
		// await has run the main looper.
		await(() -> !text(activity, "lewan_account_input").isEmpty());
		String code = text(activity, "lewan_account_input");
		// The server names the account lw plus a counter from 100000, e.g. lw100000, which is
		// eight characters, so six or more holds.
		assertTrue(code.length() >= 6);
		assertEquals(code, text(activity, "lewan_ps_input"));
		// The form and the saved entry keep the code as the plain password, while the server holds
		// its MD5.
		assertEquals(MD5.md5(code), server.accounts.get(code).get("password"));
		// The test never puts channel_id into Session, yet it expects 10001 on the server's
		// record.
		assertEquals("10001", server.accounts.get(code).get("channel_id"));
		assertEquals(code + "/" + code, members());
	}

	@Test
	public void loginSavesTheAccountTellsTheGameAndCloses() throws Exception {
		account("player01", "secret1");
		LoginActivity activity = loginForm("a11111/p1,a22222/p2,a33333/p3,a44444/p4");
		type(activity, "lewan_account_input", "player01");
		type(activity, "lewan_ps_input", "secret1");
		click(activity, "lewan_login_btn");

		await(activity::isFinishing);
		// Adding player01 to a11111 through a44444 would make five, but the expected list drops
		// the oldest, so at most four are kept, newest last.
		assertEquals("a22222/p2,a33333/p3,a44444/p4,player01/secret1", members());
		// Action 1 is what the game's listener hears for a login.
		await(() -> heard.contains(1));
	}

	@Test
	public void loginErrorsToast() throws Exception {
		account("player01", "secret1");
		LoginActivity activity = loginForm("player01/secret1");

		type(activity, "lewan_ps_input", "wrong1");
		click(activity, "lewan_login_btn");
		// The server rejects the wrong password with success false, which the screen shows as the
		// login-failed toast.
		awaitToast("登陆失败");

		type(activity, "lewan_account_input", "");
		click(activity, "lewan_login_btn");
		// No await is needed: an empty field is refused before any request, so the toast is
		// already there.
		assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast());

		// With the server down the request throws, the Response is Failed, and the screen toasts a
		// connection failure and stays open.
		server.stop();
		type(activity, "lewan_account_input", "player01");
		type(activity, "lewan_ps_input", "secret1");
		click(activity, "lewan_login_btn");
		awaitToast("服务器连接失败");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void quickLoginListsNewestFirstAndLogsInThePickedAccount() throws Exception {
		account("older01", "oldpass");
		saved("older01/oldpass,newer01/newpass");
		LoginActivity activity = start();
		assertEquals("登录所选账号", text(activity, "lewan_quick_login_btn"));
		ListView list = view(activity, "lewan_login_acount_list");
		// The accounts are saved oldest first, yet the list shows newest first: newer01 at row 0,
		// older01 at row 1.
		assertEquals("newer01", ((Map<?, ?>) list.getAdapter().getItem(0)).get("user_code"));
		assertEquals("older01", ((Map<?, ?>) list.getAdapter().getItem(1)).get("user_code"));

		// Row 1 picks older01, the only one of the two accounts the server knows.
		shadowOf(list).performItemClick(1);
		click(activity, "lewan_quick_login_btn");
		await(activity::isFinishing);
		// The logged-in account moves to the end of the saved list, as the newest.
		assertEquals("newer01/newpass,older01/oldpass", members());
	}

	@Test
	public void otherAccountOpensTheFormWithALinkBack() throws Exception {
		saved("older01/oldpass,player01/secret1");
		LoginActivity activity = start();
		// Row 1 is older01 here, since rows run newest first.
		shadowOf((ListView) view(activity, "lewan_login_acount_list")).performItemClick(1);
		click(activity, "lewan_otheraccout_btn");
		// The form is filled from the chosen row, and lewan_quick_login is shown as the way back.
		assertEquals("older01", text(activity, "lewan_account_input"));
		assertEquals(View.VISIBLE, view(activity, "lewan_quick_login").getVisibility());

		// back on quick login the newest account is chosen again, and it is the one marked
		click(activity, "lewan_quick_login");
		ListView list = view(activity, "lewan_login_acount_list");
		View newest = list.getAdapter().getView(0, null, list);
		// login_quick_select_img marks the chosen row, and after returning it shows on row 0.
		assertEquals(View.VISIBLE,
				newest.findViewById(FileUtil.getResIdFromFileName(activity, "id", "login_quick_select_img")).getVisibility());
	}

	@Test
	public void registerLogsTheNewAccountIn() throws Exception {
		LoginActivity activity = loginForm("player01/secret1");
		click(activity, "lewan_regist_btn");
		type(activity, "lewan_account_input", "newbie01");
		// The password holds / and ",", the two separators of the saved list.
		type(activity, "lewan_ps_input", "pass/w,rd1");
		click(activity, "lewan_regist_btn");

		await(() -> heard.contains(1));
		assertTrue(activity.isFinishing());
		// The server gets the MD5 of the raw password.
		assertEquals(MD5.md5("pass/w,rd1"), server.accounts.get("newbie01").get("password"));
		// Locally the password is kept URL-encoded, / as %2F and "," as %2C, so the saved list
		// still splits cleanly.
		assertEquals("player01/secret1,newbie01/pass%2Fw%2Crd1", members());
		// After a register, the game hears action 7 as well as action 1.
		assertTrue(heard.contains(7));

		// the next start reads the saved password back whole
		LoginActivity next = start();
		// Quick login picks the newest account, newbie01, and succeeds only if the saved password
		// decodes back to pass/w,rd1, whose MD5 the server holds.
		click(next, "lewan_quick_login_btn");
		await(next::isFinishing);
	}

	@Test
	public void registerChecksToast() throws Exception {
		account("taken01", "secret1");
		LoginActivity activity = loginForm("player01/secret1");
		click(activity, "lewan_regist_btn");
		// Each case breaks one rule, checked in this order: empty account, empty password, account
		// under six characters ("short" has five), password under six.
		String[][] cases = { { "", "secret1", "账号不能为空" }, { "newbie01", "", "密码不能为空" },
				{ "short", "secret1", "账号不能小于6位" }, { "newbie01", "short", "密码不能小于6位" } };
		for (String[] c : cases) {
			type(activity, "lewan_account_input", c[0]);
			type(activity, "lewan_ps_input", c[1]);
			click(activity, "lewan_regist_btn");
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused cases reached the server.
		assertNull(server.accounts.get("newbie01"));

		type(activity, "lewan_account_input", "taken01");
		type(activity, "lewan_ps_input", "other12");
		click(activity, "lewan_regist_btn");
		// taken01 already exists, so the server answers success false and the screen toasts that
		// the account exists.
		awaitToast("账号已存在");
		// The refused register left the first password in place.
		assertEquals(MD5.md5("secret1"), server.accounts.get("taken01").get("password"));
	}

	@Test
	public void changePasswordSavesItAndReturnsToTheForm() throws Exception {
		account("player01", "secret1");
		LoginActivity activity = loginForm("player01/secret1");
		click(activity, "lewan_change_ps");
		assertEquals("player01", text(activity, "lewan_change_username"));
		// The change form opens filled with the current account and its saved password.
		assertEquals("secret1", text(activity, "lewan_change_oldps"));

		click(activity, "lewan_change_submit_btn");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		type(activity, "lewan_change_newps", "fresh22");
		click(activity, "lewan_change_submit_btn");
		// view returns null while the login form is not showing, so this waits for the reply to
		// bring the form back.
		await(() -> view(activity, "lewan_login_btn") != null);
		assertEquals(MD5.md5("fresh22"), server.accounts.get("player01").get("password"));
		// The new password reaches both the login field and the saved entry.
		assertEquals("fresh22", text(activity, "lewan_ps_input"));
		assertEquals("player01/fresh22", members());
	}

	@Test
	public void findPasswordShowsHelpCallsAndGoesBack() throws Exception {
		LoginActivity activity = loginForm("player01/secret1");
		click(activity, "lewan_find_ps");
		// The help text must mention customer service.
		assertTrue(text(activity, "lewan_findps_tipcontent").contains("客服"));

		click(activity, "lewan_call_kefu");
		Intent call = shadowOf(activity).getNextStartedActivity();
		// The call button starts an ACTION_CALL intent with a tel: URI.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getData().getScheme());

		click(activity, "lewan_findPs_back_btn");
		assertNotNull(view(activity, "lewan_login_btn"));
	}

	@Test
	public void oldUsersAreSavedAndOfferedForQuickLogin() throws Exception {
		// old_userInfo uses the saved-list format: code/password pairs joined by commas.
		Session.getSession().put("old_userInfo", "olduser1/pass111,olduser2/pass222");
		LoginActivity activity = start();
		ListView list = view(activity, "lewan_login_acount_list");
		assertEquals(2, list.getAdapter().getCount());
		// Both old accounts are listed and copied into the saved list unchanged.
		assertEquals("olduser1/pass111,olduser2/pass222", members());
	}
}
