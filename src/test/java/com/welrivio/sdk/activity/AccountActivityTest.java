package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.SdkScreens.click;
import static com.welrivio.sdk.activity.SdkScreens.openShelf;
import static com.welrivio.sdk.activity.SdkScreens.text;
import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.view.KeyEvent;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.evtetro.novel.R;
import com.welrivio.sdk.data.Book;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;

/** Account screens: login from the reader, order, unbind, charge. */
public class AccountActivityTest extends ShelfScreenBase {
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void loggedOut() {
		Http.getCookieStore().clear(); // an earlier test class's login stays in the static cookie store
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		server.BillingSwitch.setPaid(false);
	}

	private ReaderActivity openReader(String bid, String cid) {
		Intent i = new Intent(shelf.get(), ReaderActivity.class).putExtra("bid", bid).putExtra("cid", cid);
		ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class, i).setup();
		opened.add(c);
		return c.get();
	}

	/** The screen the activity starts next, built from that very intent. */
	private <A extends Activity> A next(final Activity from, Class<A> screen) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		ActivityController<A> c = Robolectric.buildActivity(screen, i).setup();
		opened.add(c);
		return c.get();
	}

	private void answer(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The number/password form: shown at once when a number is saved, else after Back on the one-key window. */
	private static void showForm(LoginActivity login) {
		if (login.findViewById(R.id.ScrollView) == null) {
			login.onWindowFocusChanged(true);
			android.view.View window = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			window.requestFocus();
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		assertNotNull(login.findViewById(R.id.ScrollView));
	}

	private static void submit(LoginActivity login, String number, String password) {
		((EditText) login.findViewById(R.id.number)).setText(number);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, R.id.btn_login);
	}

	/** Logs in from a paid chapter of the reader; the reader then asks to order it. */
	private OrderActivity loginFromReader(ReaderActivity reader) {
		return login(reader, next(reader, LoginActivity.class));
	}

	private OrderActivity login(ReaderActivity reader, final LoginActivity login) {
		showForm(login);
		submit(login, "13800000000", "1234");
		waitFor(login::isFinishing);
		answer(reader, login);
		return next(reader, OrderActivity.class);
	}

	@Test
	public void aChapterThatNeedsLoginLogsInAndGoesOn() {
		ReaderActivity reader = openReader("1001", "100103");
		LoginActivity login = next(reader, LoginActivity.class);
		showForm(login);
		submit(login, "", "1234");
		assertEquals(login.getString(R.string.phonenumber_can_not_be_empty), ShadowToast.getTextOfLatestToast());
		submit(login, "13800000000", "123");
		assertEquals(login.getString(R.string.password_len_error), ShadowToast.getTextOfLatestToast());
		OrderActivity order = login(reader, login);
		assertEquals("13800000000,您好!", text(order, R.id.number));
		assertTrue(text(order, R.id.info).contains("本章为收费章节"));
	}

	@Test
	public void anOrderIsRefusedUnpaidAndGoesThroughPaid() {
		ReaderActivity reader = openReader("1002", "100203");
		OrderActivity order = loginFromReader(reader);
		click(order, R.id.btn_order);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(order.isFinishing());
		File chapter = new File(Configure.getRootdir() + "/1002/100203.iqi");
		assertFalse(chapter.exists());

		server.BillingSwitch.setPaid(true);
		final OrderActivity paid = order;
		ShadowAlertDialog.reset();
		click(paid, R.id.btn_order);
		waitFor(paid::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
		answer(reader, paid);
		assertTrue(chapter.exists());
		Book book = new Book();
		book.setBid("1002");
		book.load();
		assertEquals(1, book.getOrderCount());
		com.welrivio.sdk.history.History history = new com.welrivio.sdk.history.History(paid).open();
		android.database.Cursor recorded = history.fetchAll(System.currentTimeMillis() - 3600000);
		assertTrue(recorded.moveToFirst());
		assertEquals("", recorded.getString(recorded.getColumnIndex("password"))); // the order is kept without the password
		recorded.close();
		history.close();
	}

	@Test
	public void unbindLogsOutForGood() {
		OrderActivity order = loginFromReader(openReader("1001", "100104"));
		File cookies = new File(Configure.getRootdir(), "cookies.xml");
		assertTrue(cookies.exists());
		TextView logout = (TextView) order.findViewById(R.id.logout);
		Spannable text = (Spannable) logout.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(logout);
		waitFor(order::isFinishing);
		assertEquals("一键解绑成功", ShadowToast.getTextOfLatestToast());
		assertFalse(cookies.exists());

		shelf.destroy(); // a restart: Iqiyoo.destroy, then Iqiyoo.init loads the saved cookies
		shelf = openShelf();
		LoginActivity login = next(openReader("1001", "100104"), LoginActivity.class);
		assertEquals("13800000000", text(login, R.id.number)); // the number is remembered
	}

	@Test
	public void chargeChecksTheAmountAndOpensThePaymentPage() {
		com.welrivio.sdk.Iqiyoo.startChargeActivity(shelf.get(), shelf.get(), 3);
		final ChargeActivity charge = next(shelf.get(), ChargeActivity.class);
		((EditText) charge.findViewById(R.id.charge_value)).setText("3");
		click(charge, R.id.charge);
		assertEquals("充值金额必须在5-200之间，请重新输入充值金额", ShadowToast.getTextOfLatestToast());
		((android.widget.RadioButton) charge.findViewById(R.id.radiobtn_charge_50)).setChecked(true);
		assertEquals("50", text(charge, R.id.charge_value));
		click(charge, R.id.charge);
		waitFor(() -> charge.findViewById(R.id.webview) != null);
		assertTrue(postedUrl(charge).endsWith("/r/p/payTicket.jsp?vt=9&bt=50"));

		charge.onHttpRequestResult("{}"); // a reply without a payment address: the retry page
		assertEquals(charge.getString(R.string.reader_download_error_info), text(charge, R.id.info));
		click(charge, R.id.btnRetry);
		waitFor(() -> charge.findViewById(R.id.webview) != null && !postedUrl(charge).isEmpty());
		assertTrue(postedUrl(charge).endsWith("/r/p/payTicket.jsp?vt=9&bt=50"));
	}

	/** The address the payment page was posted to. */
	private static String postedUrl(ChargeActivity charge) {
		try {
			java.lang.reflect.Field f = ChargeActivity.class.getDeclaredField("chargeMoneyUrl");
			f.setAccessible(true);
			return String.valueOf(f.get(charge));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void readRecordShowsThisMonthsReadingOrdersAndTickets() {
		com.welrivio.sdk.Iqiyoo.getBookshelf().add("1001", "星河旅人", null, false, 0, 0);
		com.welrivio.sdk.history.History.recordRead(shelf.get(), "1001", "星河旅人", "100101", "第一章 求救信号");
		com.welrivio.sdk.history.History.recordRead(shelf.get(), "1001", "星河旅人", "100102", "第二章 改变航线");
		ActivityController<ReadRecordActivity> c = Robolectric.buildActivity(ReadRecordActivity.class,
				new Intent(shelf.get(), ReadRecordActivity.class)).setup();
		opened.add(c);
		final ReadRecordActivity record = c.get();
		final android.widget.ListView read = (android.widget.ListView) record.findViewById(R.id.listview_read);
		waitFor(() -> read.getChildCount() > 0);
		assertEquals("本月您已阅读2章", ((TextView) read.getChildAt(0).findViewById(R.id.read_record)).getText().toString());

		click(record, R.id.btn_order_record); // not logged in: the order record asks for login, then lists
		LoginActivity login = next(record, LoginActivity.class);
		assertEquals(3, login.getIntent().getIntExtra("fromActivity", 0));
		showForm(login);
		submit(login, "13900000000", "abcd");
		waitFor(login::isFinishing);
		answer(record, login);
		final android.widget.ListView orders = (android.widget.ListView) record.findViewById(R.id.listview_order);
		waitFor(() -> orders.getChildCount() > 0);
		java.util.Calendar lastMonth = java.util.Calendar.getInstance();
		lastMonth.set(java.util.Calendar.DAY_OF_MONTH, 1);
		lastMonth.add(java.util.Calendar.MONTH, -1); // the page that the login leads to links last month's orders
		assertEquals("统计月份：" + new java.text.SimpleDateFormat("yyyy年M月").format(lastMonth.getTime()), text(record, R.id.order_month));
		assertEquals("无订购记录", ((TextView) orders.getChildAt(0).findViewById(R.id.read_record)).getText().toString());

		com.welrivio.sdk.Iqiyoo.logout(shelf.get());
		waitFor(() -> "退出登录成功".equals(ShadowToast.getTextOfLatestToast()));
		click(record, R.id.btn_ticket); // logged out: the ticket balance asks for login too, then shows
		login = next(record, LoginActivity.class);
		showForm(login);
		submit(login, "13900000000", "abcd");
		waitFor(login::isFinishing);
		answer(record, login);
		assertEquals("昵称(帐户名)： 13900000000", text(record, R.id.nickname));
		assertEquals("剩余书券： 0元", text(record, R.id.tv_ticket));
	}

	/** A phone with an SMS service (Robolectric has none, so SmsManager.divideMessage would refuse). */
	@Implements(TelephonyManager.class)
	public static class SmsPhone extends ShadowTelephonyManager {
		@Implementation
		protected static ISms getSmsService() {
			return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
					(proxy, method, args) -> method.getReturnType() == int.class ? 0
							: method.getReturnType() == boolean.class ? false : null);
		}
	}

	@Test
	@Config(shadows = SmsPhone.class)
	public void registerCarriesThePasswordBackAndOneKeySmsLogsIn() {
		LoginActivity form = next(openReader("1003", "100302"), LoginActivity.class);
		showForm(form);
		click(form, R.id.register_cm);
		SetPasswordActivity register = next(form, SetPasswordActivity.class);
		assertTrue(text(register, R.id.cm_set_password_info_1).contains("106580808"));
		((EditText) register.findViewById(R.id.set_password)).setText("abcd1234");
		click(register, R.id.btn_send_sms);
		Intent sms = shadowOf(register).getNextStartedActivity();
		assertEquals("smsto:106580808", sms.getDataString());
		assertEquals("abcd1234", sms.getStringExtra("sms_body"));
		answer(form, register);
		assertEquals("abcd1234", text(form, R.id.password));

		// China Mobile: the one-key login starts by itself
		shadowOf((TelephonyManager) shelf.get().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		ReaderActivity reader = openReader("1003", "100303");
		final LoginActivity login = next(reader, LoginActivity.class);
		login.onWindowFocusChanged(true);
		ShadowSmsManager.TextSmsParams sent = ((ShadowSmsManager) Shadow.extract(SmsManager.getDefault())).getLastSentTextMessageParams();
		assertEquals("10658000", sent.getDestinationAddress());
		assertTrue(sent.getText().startsWith("DL"));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9)); // the first poll
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		answer(reader, login);
		next(reader, OrderActivity.class);
	}
}
