/*
 * Drives PayActivity under Robolectric after a quick login, with the game's pay values in Session
 * and the SdkServer saving orders. Each test picks or types an amount, presses next, and checks
 * the tip text, toasts, the latest alert dialog, the server's orders map and what payListener
 * heard. Tests set the payment service's paid flag to choose the outcome, and unpaid clears it
 * afterward.
 */
package com.fenletro.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.service.Session;
import com.peldenix.txipay.TxPayerService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest extends SdkTestBase {

	/** The responses that the game's payListener heard. */
	private final List<Response> heard = new CopyOnWriteArrayList<Response>();

	private PayActivity activity;

	/** The game logs in first, then puts its pay values and starts the pay screen. */
	@Before
	public void loginAndStart() throws Exception {
		// A quick login as payer01 runs first, so the pay screen opens with an account logged in.
		account("payer01", "secret1");
		saved("payer01/secret1");
		Session session = Session.getSession();
		session.put("app_id", "1001");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		view(login, "lewan_quick_login_btn").performClick();
		// Waiting for the login screen to close lets its requests finish before the pay values are
		// put.
		await(login::isFinishing);

		session.put("payListener", new IHttpListener() {
			public void onResult(int action, Response response) {
				heard.add(response);
			}

			public void onProgress(boolean isInProgress) {
			}
		});
		session.put("app_key", "key1001");
		session.put("add_info", "extra");
		// serverId is an Integer here; the saved order expects it as "3".
		session.put("serverId", 3);
		session.put("rolename", "hero");
		session.put("code", "payer01");
		session.put("notify_url", "http://localhost:8360/notify");
		session.put("subject", "元宝");
		session.put("mode", 0);
		session.put("isdownload", false);
		session.put("remark", "remark");
		// With money_switch null, the rate tip is expected to read 1 yuan to 10 of the subject.
		session.put("money_switch", null);
		activity = Robolectric.buildActivity(PayActivity.class).setup().get();
	}

	@After
	public void unpaid() {
		// setPaid is a static call, so its state outlives the test unless it is reset here.
		TxPayerService.setPaid(false);
	}

	private String text(String name) {
		return ((TextView) view(activity, name)).getText().toString();
	}

	private void next(String amount) {
		((EditText) view(activity, "lewan_pay_input")).setText(amount);
		view(activity, "lewan_payselect_next").performClick();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" until a dialog has been shown, so the await conditions can test text without
		// null checks.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void opensWithAmountsAndTip() {
		assertEquals("10元", text("lewan_paymount_10"));
		assertEquals("10000元", text("lewan_paymount_10000"));
		assertEquals("下一步", text("lewan_payselect_next"));
		assertEquals("您将充值0元", text("lewan_pay_input_tip"));
		assertEquals("(1元=10元宝)", text("lewan_pay_switch_tv"));
	}

	@Test
	public void presetAndTypedAmountsShowInTheTip() {
		view(activity, "lewan_paymount_100").performClick();
		assertEquals("100", text("lewan_pay_input"));
		// Picking a preset copies the amount into both the input and the tip.
		assertEquals("您将充值100元", text("lewan_pay_input_tip"));
		Spanned tip = (Spanned) ((TextView) view(activity, "lewan_pay_input_tip")).getText();
		ForegroundColorSpan span = tip.getSpans(0, tip.length(), ForegroundColorSpan.class)[0];
		// The colour span covers exactly the amount, "100", inside the tip.
		assertEquals("100", tip.subSequence(tip.getSpanStart(span), tip.getSpanEnd(span)).toString());
		assertEquals(View.VISIBLE, view(activity, "login_paymount_select_img_100").getVisibility());
		// Only the chosen preset's mark is visible.
		assertEquals(View.GONE, view(activity, "login_paymount_select_img_10").getVisibility());

		((EditText) view(activity, "lewan_pay_input")).setText("35");
		// Typing updates the tip too, not only presets.
		assertEquals("您将充值35元", text("lewan_pay_input_tip"));
	}

	@Test
	public void badAmountsToast() {
		next("12a");
		// "12a" has a letter, so it fails the digits-only check.
		assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
		next("200000");
		// 200000 is over the screen's upper limit.
		assertEquals("充值金额超出上限", ShadowToast.getTextOfLatestToast());
		view(activity, "lewan_pay_input").performClick();
		next("");
		assertEquals("请选择充值金额", ShadowToast.getTextOfLatestToast());
		// No refused amount made an order on the server.
		assertTrue(server.orders.isEmpty());
	}

	@Test
	public void unpaidOrderIsSavedAndShown() throws Exception {
		view(activity, "lewan_paymount_50").performClick();
		view(activity, "lewan_payselect_next").performClick();
		await(() -> dialogMessage().contains("unpaid"));

		assertEquals(1, server.orders.size());
		String orderNo = server.orders.keySet().iterator().next();
		// The order number ends with the account code, payer01.
		assertTrue(orderNo.endsWith("payer01"));
		assertTrue(dialogMessage().contains("支付单号：" + orderNo));
		Map<String, String> order = server.orders.get(orderNo);
		// The server keeps the form fields as sent: money "50", and server_id "3" from the Integer
		// 3.
		assertEquals("50", order.get("money"));
		assertEquals("3", order.get("server_id"));
		assertEquals("hero", order.get("rolename"));
		assertEquals("1001", order.get("app_id"));
		// An unpaid order never reaches payListener.
		assertTrue(heard.isEmpty());
	}

	@Test
	public void paidOrderAsksTheResultAndTellsTheGame() throws Exception {
		TxPayerService.setPaid(true);
		next("30");
		// the order is saved on its own thread: let it land before the payment's answer is handled
		for (int i = 0; i < 1000 && server.orders.isEmpty(); i++) {
			Thread.sleep(10);
		}
		await(() -> dialogMessage().startsWith("已充值成功！"));
		assertEquals(1, heard.size());
		// getResult answers success true only for an order the server has saved, which is why the
		// loop above waits for it.
		assertTrue(heard.get(0).getData().contains("\"success\":\"true\""));
	}

	@Test
	public void noServerToastsForTheOrderAndTheMerchantData() throws Exception {
		server.stop();
		next("30");
		// Two toasts are expected with the server down: one for the order and one for the merchant
		// data request.
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("服务器连接失败", ShadowToast.getTextOfLatestToast());
		// The progress dialog is closed after the failures.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void changeLorPSwitchesOrientation() {
		activity.changeLorP();
		// Each call flips the orientation: from portrait to landscape, then back.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		activity.changeLorP();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
