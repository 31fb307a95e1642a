/*
 * Robolectric tests of the account flows: logging in from the menu or from My History's prompt,
 * wrong or empty credentials, logging out, restoring a remembered login at startup, registering by
 * email or by SMS, and the logged-in My History and My Program lists. Each test drives real
 * activities through the AppTest helpers and a server whose answers the test can override. It
 * polls with waitUntil because network work finishes on background threads. Login state is read
 * straight from RegConst's statics and from the registration preferences file; some tests set
 * those statics to start logged in or to act as a new process.
 */
package com.hj.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.hj.dictation.bean.History;
import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.bean.Program;
import com.hj.dictation.view.Dictation;
import com.hj.dictation.view.DictationDetail;
import com.hj.dictation.view.MyHistory;
import com.hj.dictation.view.MyProgram;
import com.hj.dictation.view.ProgramDetail;
import com.hj.dictation.view.SplashScreen;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.quavivik.widget.registration.RegConst;
import com.quavivik.widget.registration.RegistrationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: logging in and out, registering, and what a logged-in user sees. */
public class AccountTest extends AppTest {
	/**
	 * The toast text expected when a login reply cannot be used.
	 */
	private static final String NETWORK_FAILED = "网络连接失败，请检查后重试";

	/**
	 * Reads the string from app resources, so assertions follow the resource text rather than a
	 * copy of it.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Uses the same file name and mode as the login code, so the tests see exactly what it saved.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(RegConst.APP_FLAG, Context.MODE_PRIVATE);
	}

	/** Opens the login dialog from Dictation's menu (item 2 while logged out). */
	private static AlertDialog loginDialog(Dictation dictation) {
		// Menu item 2 switches between login and logout, so it opens this dialog only while logged
		// out. The wait requires the dialog to be showing, not just created.
		shadowOf(dictation).clickMenuItem(2);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types into the shown login dialog and taps 登录. */
	private static void submit(AlertDialog dialog, String name, String pwd, boolean remember) {
		((EditText) dialog.findViewById(R.id.login_userid)).setText(name);
		((EditText) dialog.findViewById(R.id.login_password)).setText(pwd);
		((CheckBox) dialog.findViewById(R.id.login_remember_info)).setChecked(remember);
		// The positive button submits the dialog. idle then lets queued main-thread work run, so
		// toasts from the input checks are there when the caller asserts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Starts a test already logged in by writing RegConst directly, without going through the
	 * dialog or the server.
	 */
	private static void logInAs(String userId, String name) {
		RegConst.isLogin = true;
		RegConst.userId = userId;
		RegConst.userName = name;
	}

	private static CharSequence menuTitle(Dictation dictation) {
		// Runs on a fresh menu and calls both create and prepare, so the item 2 title reflects the
		// current login state whichever callback sets it.
		RoboMenu menu = new RoboMenu(dictation);
		dictation.onCreateOptionsMenu(menu);
		dictation.onPrepareOptionsMenu(menu);
		return menu.findItem(2).getTitle();
	}

	@Test
	public void loginFromMyHistoryPromptRemembersUserAndRefreshesTheList() {
		Dictation dictation = open(Dictation.class);
		MyHistory history = open(MyHistory.class);
		// A logged-out My History shows the need_login text in its empty view. Its retry button
		// opens the login dialog.
		assertEquals(str(R.string.need_login), text(history, R.id.tv_empty));
		history.findViewById(R.id.btn_list_retry).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Remember is checked, so the password and the remember flag must both be saved in prefs.
		submit((AlertDialog) ShadowDialog.getLatestDialog(), "demo", "demo123", true);
		waitUntil(() -> RegConst.isLogin);
		assertEquals("登录成功", latestToast());
		// The user ID comes from the server's reply for this account, and the name is the one that
		// was typed.
		assertEquals("1001", RegConst.userId);
		assertEquals("demo", RegConst.userName);
		assertEquals("demo123", prefs().getString(RegConst.PREFS_PASSWORD, ""));
		assertTrue(prefs().getBoolean(RegConst.PREFS_IS_REMEMBER, false));
		// My History was already open and reloads by itself after login, showing a first page of
		// 10.
		waitUntil(() -> history.getListAdapter() != null && history.getListAdapter().getCount() == 10);
		assertTrue(shown(history.getListView()));
		assertEquals(str(R.string.menu_logout), menuTitle(dictation));
	}

	@Test
	public void loginWithWrongPasswordIsRefused() {
		// A refused login must show the refusal toast and leave the state logged out.
		submit(loginDialog(open(Dictation.class)), "demo", "wrong1", true);
		waitUntil(() -> "示例用户名或密码错误".equals(latestToast()));
		assertFalse(RegConst.isLogin);
	}

	@Test
	public void emptyNameOrPasswordSendsNothing() {
		Dictation dictation = open(Dictation.class);
		// The login endpoint is set to accept, so the refusals below can only come from the
		// dialog's own input checks.
		server.override("login.ashx", 200, "1001");
		// Each empty field is caught before anything is sent, which shows up as its own toast.
		submit(loginDialog(dictation), "", "demo123", true);
		assertEquals(str(R.string.accountIsEmpty), latestToast());
		submit(loginDialog(dictation), "demo", "", true);
		assertEquals(str(R.string.passwordIsEmpty), latestToast());
		// a sent login shows its progress dialog at once
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(RegConst.isLogin);
	}

	@Test
	public void nonNumericLoginAnswerIsANetworkFailure() {
		// A 200 reply whose body is not a number counts as a network failure, not as a bad
		// password.
		server.override("login.ashx", 200, "abc");
		submit(loginDialog(open(Dictation.class)), "demo", "demo123", true);
		waitUntil(() -> NETWORK_FAILED.equals(latestToast()));
		assertFalse(RegConst.isLogin);
	}

	@Test
	public void logoutClearsTheUserAndTheListsAskForLogin() {
		Dictation dictation = open(Dictation.class);
		submit(loginDialog(dictation), "listener", "listen2026", true);
		waitUntil(() -> RegConst.isLogin);
		MyHistory history = open(MyHistory.class);
		MyProgram programs = open(MyProgram.class);
		// My Program's empty text appears only after its load finishes. awaitBackgroundTasks then
		// makes sure logout is tested with no load still running.
		waitUntil(() -> str(R.string.user_no_program).equals(text(programs, R.id.tv_empty)));
		awaitBackgroundTasks();
		// While logged in, item 2 logs out at once, with no dialog.
		shadowOf(dictation).clickMenuItem(2);
		assertEquals(str(R.string.logout_success), latestToast());
		assertFalse(RegConst.isLogin);
		assertEquals("", RegConst.userId + RegConst.userName);
		// The default x would come back if the key were absent, so getting an empty string proves
		// the password was rewritten as empty.
		assertEquals("", prefs().getString(RegConst.PREFS_PASSWORD, "x"));
		// Both open lists go back to the login prompt without being reopened. My Program's retry
		// button then offers login_or_register.
		waitUntil(() -> str(R.string.need_login).equals(text(history, R.id.tv_empty)));
		assertEquals(str(R.string.need_login), text(programs, R.id.tv_empty));
		assertTrue(shown(programs.findViewById(R.id.btn_list_retry)));
		assertEquals(str(R.string.login_or_register), text(programs, R.id.btn_list_retry));
		assertFalse(shown(history.getListView()) || shown(programs.getListView()));
		assertEquals(str(R.string.menu_login), menuTitle(dictation));
	}

	@Test
	public void nextStartRestoresARememberedLogin() {
		submit(loginDialog(open(Dictation.class)), "demo", "demo123", true);
		waitUntil(() -> RegConst.isLogin);
		RegConst.isLogin = false; // the app is started again: a new process
		RegConst.userId = "";
		RegConst.userName = "";
		// SplashScreen must log in again from the remembered details and arrive at the same ID and
		// name.
		open(SplashScreen.class);
		waitUntil(() -> RegConst.isLogin);
		assertEquals("1001", RegConst.userId);
		assertEquals("demo", RegConst.userName);
	}

	@Test
	public void loginNotRememberedKeepsNoPasswordAndNoAutoLogin() {
		Dictation dictation = open(Dictation.class);
		submit(loginDialog(dictation), "demo", "demo123", false);
		waitUntil(() -> RegConst.isLogin);
		// Without remember, the saved password is empty.
		assertEquals("", prefs().getString(RegConst.PREFS_PASSWORD, "x"));
		shadowOf(dictation).clickMenuItem(2); // logout, then the dialog again
		AlertDialog dialog = loginDialog(dictation);
		// The next dialog still fills in the user name from the last login, but not the password.
		assertEquals("demo", ((EditText) dialog.findViewById(R.id.login_userid)).getText().toString());
		assertEquals("", ((EditText) dialog.findViewById(R.id.login_password)).getText().toString());
		submit(dialog, "demo", "demo123", false);
		waitUntil(() -> RegConst.isLogin);
		RegConst.isLogin = false; // a new process
		open(SplashScreen.class);
		waitUntil(() -> !server.getStatPosts().isEmpty()); // Splash's work (auto-login, then stats) is done
		// Only once that startup work is done does a logged-out state prove no automatic login
		// happened.
		assertFalse(RegConst.isLogin);
	}

	/**
	 * Chooses the email or mobile path before filling the form, because the path decides whether
	 * the phone row is shown.
	 */
	private RegistrationActivity fillForm(boolean byMobile, String account, String pwd, String confirm, String email,
			String mobile, String code) {
		RegistrationActivity reg = open(RegistrationActivity.class);
		reg.findViewById(byMobile ? R.id.register_button_mobile : R.id.register_button_email).performClick();
		fill(reg, account, pwd, confirm, email, mobile, code);
		return reg;
	}

	/**
	 * Sets all six fields every time, so each case replaces every value left by the one before.
	 */
	private static void fill(Activity reg, String account, String pwd, String confirm, String email, String mobile,
			String code) {
		((EditText) reg.findViewById(R.id.register_edit_account)).setText(account);
		((EditText) reg.findViewById(R.id.register_edit_password)).setText(pwd);
		((EditText) reg.findViewById(R.id.register_edit_confirm_psw)).setText(confirm);
		((EditText) reg.findViewById(R.id.register_edit_email)).setText(email);
		((EditText) reg.findViewById(R.id.register_edit_mobile)).setText(mobile);
		((EditText) reg.findViewById(R.id.register_edit_verifyCode)).setText(code);
	}

	/**
	 * Registration pages are ViewFlipper children: the tests below reach the form at 1, SMS
	 * verification at 2 and activation at 3.
	 */
	private static int page(Activity reg) {
		return ((ViewFlipper) reg.findViewById(R.id.register_viewflipper)).getDisplayedChild();
	}

	@Test
	public void registerByEmailThenLogIn() {
		// On the email path the form is page 1 without the phone row. The verification image must
		// load before submitting.
		RegistrationActivity reg = fillForm(false, "demo", "secret1", "secret1", "newbie@qq.com", "", "ab12");
		assertEquals(1, page(reg));
		assertFalse(shown(reg.findViewById(R.id.register_rl_phone)));
		waitUntil(() -> ((ImageView) reg.findViewById(R.id.register_verifyImage)).getDrawable() != null);
		// The first submit uses a name that is already registered, so the form stays on page 1 and
		// shows the refusal toast.
		reg.findViewById(R.id.register_button_register).performClick();
		waitUntil(() -> "用户名已存在".equals(latestToast())); // the stand-in's answer for a taken name
		assertEquals(1, page(reg));
		((EditText) reg.findViewById(R.id.register_edit_account)).setText("newbie");
		reg.findViewById(R.id.register_button_register).performClick();
		// A new name reaches page 3 with the activation section shown.
		waitUntil(() -> page(reg) == 3);
		assertTrue(shown(reg.findViewById(R.id.register_ll_activate)));
		// Activate starts an intent for the mail site of this address, checked by its data string.
		// Back then finishes the screen.
		reg.findViewById(R.id.register_button_activate).performClick();
		assertEquals("http://mail.qq.com", nextStarted().getDataString());
		reg.findViewById(R.id.register_button_back).performClick();
		assertTrue(reg.isFinishing());
		// The new account logs in with the password it registered with and receives ID 1003.
		submit(loginDialog(open(Dictation.class)), "newbie", "secret1", true);
		waitUntil(() -> RegConst.isLogin);
		assertEquals("1003", RegConst.userId);
	}

	@Test
	public void registerByMobileVerifiesTheSmsCode() {
		// The mobile path shows the phone row. After submitting, it stops on page 2 to wait for
		// the SMS code.
		RegistrationActivity reg = fillForm(true, "phoneuser", "secret1", "secret1", "p@example.com", "13800000000", "ab12");
		assertTrue(shown(reg.findViewById(R.id.register_rl_phone)));
		reg.findViewById(R.id.register_button_register).performClick();
		waitUntil(() -> page(reg) == 2);
		// getSmsCode must return the code issued for the new user 1003.
		String code = server.getSmsCode("1003");
		assertNotNull(code);
		EditText sms = (EditText) reg.findViewById(R.id.register_edit_msgVerifyCode);
		// Putting a digit in front makes the code wrong, and the wrong code must be refused
		// without leaving page 2.
		sms.setText("1" + code);
		reg.findViewById(R.id.register_button_verify).performClick();
		waitUntil(() -> "验证码错误".equals(latestToast()));
		assertEquals(2, page(reg));
		sms.setText(code);
		reg.findViewById(R.id.register_button_verify).performClick();
		waitUntil(() -> page(reg) == 3);
	}

	@Test
	public void registrationFormRefusesMissingOrBadFields() {
		// Starts on the mobile form, so the phone field is checked as well.
		RegistrationActivity reg = fillForm(true, "", "secret1", "secret1", "a@b.cn", "138", "ab12");
		// Each row holds account, password, confirm, email, mobile, code and the expected toast. A
		// two-character account and a five-character password get the same messages as empty ones,
		// and the mismatch check comes only once every field is filled.
		String[][] cases = {
				{ "", "secret1", "secret1", "a@b.cn", "138", "ab12", str(R.string.accountIsEmpty) },
				{ "ab", "secret1", "secret1", "a@b.cn", "138", "ab12", str(R.string.accountIsEmpty) },
				{ "abc", "", "secret1", "a@b.cn", "138", "ab12", str(R.string.passwordIsEmpty) },
				{ "abc", "abcde", "abcde", "a@b.cn", "138", "ab12", str(R.string.passwordIsEmpty) },
				{ "abc", "secret1", "", "a@b.cn", "138", "ab12", str(R.string.confirmpswIsEmpty) },
				{ "abc", "secret1", "secret1", "", "138", "ab12", str(R.string.emailIsEmpty) },
				{ "abc", "secret1", "secret1", "a@b.cn", "", "ab12", str(R.string.phoneIsEmpty) },
				{ "abc", "secret1", "secret1", "a@b.cn", "138", "", str(R.string.verifyCodeIsEmpty) },
				{ "abc", "secret1", "secret2", "a@b.cn", "138", "ab12", str(R.string.passwordIsEqual) } };
		for (String[] c : cases) {
			fill(reg, c[0], c[1], c[2], c[3], c[4], c[5]);
			reg.findViewById(R.id.register_button_register).performClick();
			// The assertion message names the failing row. Every case must be stopped by the form
			// itself.
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[6], latestToast());
		}
		// The form stays on page 1 and no progress dialog appears, so no case sent a request.
		assertEquals(1, page(reg));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void myHistoryPagesTenAtATimeAndOpensARecord() {
		// Account 1001 has 12 history records, shown as a first page of 10 with a footer holding
		// the more button.
		logInAs("1001", "demo");
		open(Dictation.class);
		MyHistory history = open(MyHistory.class);
		ListView list = history.getListView();
		waitUntil(() -> history.getListAdapter() != null && history.getListAdapter().getCount() == 10);
		assertEquals(1, list.getFooterViewsCount());
		// Anything this tap started would be what nextStarted returns later, so the
		// DictationDetail check below also proves this tap started nothing.
		tapRow(list, 10); // beside the footer's button
		// With the network down, the more button adds nothing and the count stays at 10.
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		list.findViewById(R.id.btn_footview_getMoreData).performClick();
		awaitBackgroundTasks();
		assertEquals(10, history.getListAdapter().getCount());
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		list.findViewById(R.id.btn_footview_getMoreData).performClick();
		// Back online, the second page adds the last 2 records. A page shorter than 10 removes the
		// footer.
		waitUntil(() -> history.getListAdapter().getCount() == 12);
		assertEquals(0, list.getFooterViewsCount());
		History record = (History) history.getListAdapter().getItem(0);
		tapRow(list, 0);
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = nextStarted()) != null);
		assertEquals(DictationDetail.class.getName(), started[0].getComponent().getClassName());
		// The record is passed on as an ItemDetail whose ID is the record's ArticleID.
		ItemDetail item = (ItemDetail) started[0].getSerializableExtra(Const.BUNDLE_ITEM_DETAIL);
		assertEquals(record.getArticleId(), item.getId());
	}

	@Test
	public void shortFirstHistoryPageHasNoMoreButton() {
		// The first page holds a single record, and with fewer than 10 rows there is no footer
		// from the start.
		server.override("GetUserListenList", 200, "[{\"ID\":\"1\",\"ArticleID\":\"101\",\"ArticleTitle\":\"t\",\"Lang\":\"en\",\"Score\":\"90\"}]");
		logInAs("1001", "demo");
		MyHistory history = open(MyHistory.class);
		waitUntil(() -> history.getListAdapter() != null);
		assertEquals(1, history.getListAdapter().getCount());
		assertEquals(0, history.getListView().getFooterViewsCount());
	}

	@Test
	public void myHistoryWithoutRecordsShowsTheEmptyAlert() {
		// Account 1002 has no history, so the empty alert shows instead of the login text and the
		// retry button.
		logInAs("1002", "listener");
		MyHistory history = open(MyHistory.class);
		waitUntil(() -> shown(history.findViewById(R.id.ll_empty)));
		assertTrue(shown(history.findViewById(R.id.ll_empty_alert)));
		assertFalse(shown(history.findViewById(R.id.tv_empty)) || shown(history.findViewById(R.id.btn_list_retry)));
	}

	@Test
	public void myProgramListsSubscriptionsAndOpensOne() {
		// Account 1001 subscribes to programs 5 and 6 in that order. Tapping row 1 passes program
		// 6 to ProgramDetail.
		logInAs("1001", "demo");
		MyProgram programs = open(MyProgram.class);
		waitUntil(() -> programs.getListAdapter() != null);
		assertEquals(2, programs.getListAdapter().getCount());
		assertEquals("5", ((Program) programs.getListAdapter().getItem(0)).getId());
		tapRow(programs.getListView(), 1);
		Intent started = nextStarted();
		assertEquals(ProgramDetail.class.getName(), started.getComponent().getClassName());
		assertEquals("6", ((Program) started.getSerializableExtra(Const.BUNDLE_ITEM_DETAIL)).getId());
	}

	@Test
	public void myProgramWithoutSubscriptionsSaysSo() {
		// With no subscriptions, the empty text is user_no_program and no retry button is shown,
		// unlike the logged-out state.
		logInAs("1002", "listener");
		MyProgram programs = open(MyProgram.class);
		waitUntil(() -> shown(programs.findViewById(R.id.ll_empty)));
		assertEquals(str(R.string.user_no_program), text(programs, R.id.tv_empty));
		assertFalse(shown(programs.findViewById(R.id.btn_list_retry)));
	}
}
