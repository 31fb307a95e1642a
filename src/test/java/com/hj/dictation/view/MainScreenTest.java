/*
 * Drives the main Dictation screen under Robolectric with the AppTest helpers and checks its three
 * pages, title bar, options menu and update check. Most tests open the screen through
 * openDictation, which waits for background tasks and for every update-check thread to end, so
 * assertions see a settled screen and no leftover dialog. Pages hosted by the screen are reached
 * through its LocalActivityManager by reflection. List contents are polled until each row carries
 * the expected language code. Several tests change static state read by the app, such as
 * Const.isRefresh, RegConst.isLogin and the saved language index.
 */
package com.hj.dictation.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.hj.dictation.AppTest;
import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.bean.Program;
import com.hj.dictation.db.DBManager;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.PrefsUtil;
import com.quavivik.widget.registration.RegConst;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTest {

	@Test
	public void opensOnProgramsAndThePagesFollowHeadersAndSwipes() {
		Dictation d = openDictation();
		ViewPager pager = (ViewPager) d.findViewById(R.id.vPager);
		TextView lang = (TextView) d.findViewById(R.id.tv_ab_changeLang);
		// With the default network set up by AppTest, the pager starts on its middle page, index
		// 1.
		assertEquals(1, pager.getCurrentItem());
		// The cursor strip spans three tabs, so one tab is a third of its width. For a 300-pixel
		// strip that is 100, and the cursor target for page 2 is 200.
		int width = d.findViewById(R.id.cursor).getWidth() / 3;

		d.findViewById(R.id.tv_launch_tab_featured).performClick();
		assertEquals(0, pager.getCurrentItem());
		// cursorTarget reads the end x of the cursor's latest animation, so this checks that the
		// cursor slides to the first tab at x 0.
		assertEquals(0f, cursorTarget(d), 0.5f);
		pager.setCurrentItem(2); // a swipe to "personal"
		// The 1.5 tolerance allows for the integer division that produced width.
		assertEquals(2f * width, cursorTarget(d), 1.5f);
		// The personal page clears the language label, and returning to the programs page restores
		// the default label.
		assertEquals("", lang.getText().toString());
		d.findViewById(R.id.tv_launch_tab_program).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(width, cursorTarget(d), 1.5f);
		assertEquals("全部语种", lang.getText().toString());
	}

	@Test
	public void withoutNetworkItOpensOnPersonalAndLocalAudio() {
		// With mobile data disconnected, the screen opens on page 2, and its inner TabHost opens
		// on the local-media tab.
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		Dictation d = openDictation();
		assertEquals(2, ((ViewPager) d.findViewById(R.id.vPager)).getCurrentItem());
		MyDictation mine = page(d, "mydictation");
		assertEquals(2, ((TabHost) mine.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(Color.WHITE, ((RadioButton) mine.findViewById(R.id.rbtn_mydictation_localMedia)).getCurrentTextColor());
	}

	@Test
	public void onAWifiOnlyTabletItOpensOnProgramsAndLoadsTheLists() {
		// A null state for mobile, with Wi-Fi connected, must still count as online, so the
		// programs page opens and loads.
		setNetwork(ConnectivityManager.TYPE_MOBILE, null);
		setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		// Index 2 is saved before opening, so the first loads must already use its code "fr".
		PrefsUtil.saveLangIndex(RuntimeEnvironment.getApplication(), 2);
		Dictation d = openDictation();
		assertEquals(1, ((ViewPager) d.findViewById(R.id.vPager)).getCurrentItem());
		assertListsIn(d, "fr");
	}

	@Test
	public void choosingALanguageSavesItAndReloadsBothLists() {
		Dictation d = openDictation();
		d.findViewById(R.id.tv_ab_changeLang).performClick();
		// Confirming without picking an item must keep the label and start no reload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no pick
		idle();
		assertEquals("全部语种", text(d, R.id.tv_ab_changeLang));
		// Const.isRefresh is the flag assertListsIn waits to see cleared; false here means no
		// reload began.
		assertFalse(Const.isRefresh);
		d.findViewById(R.id.tv_ab_changeLang).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 maps to saved index 1 and to language code "jp".
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, PrefsUtil.getLangIndex(d));
		assertEquals("日语", text(d, R.id.tv_ab_changeLang));
		assertListsIn(d, "jp");
	}

	@Test
	public void refreshReloadsBothLists() {
		Dictation d = openDictation();
		// The index is saved after the screen opened, so the refresh button must read the saved
		// preference at click time.
		PrefsUtil.saveLangIndex(d, 3);
		d.findViewById(R.id.ibtn_ab_refresh).performClick();
		assertListsIn(d, "kr");
	}

	@Test
	public void myDictationButtonsSwitchTabsAndWhitenTheChosenOne() {
		MyDictation mine = open(MyDictation.class);
		TabHost tabs = (TabHost) mine.findViewById(android.R.id.tabhost);
		int[] buttons = { R.id.rbtn_mydictation_mine, R.id.rbtn_mydictation_favorite, R.id.rbtn_mydictation_localMedia };
		assertEquals(0, tabs.getCurrentTab());
		// Visiting tabs in the order 1, 2, 0 switches to each tab from a different one and ends
		// back on the first.
		for (int tab : new int[] { 1, 2, 0 }) {
			mine.findViewById(buttons[tab]).performClick();
			assertEquals(tab, tabs.getCurrentTab());
			for (int i = 0; i < 3; i++) {
				int color = ((RadioButton) mine.findViewById(buttons[i])).getCurrentTextColor();
				assertEquals(i == tab ? Color.WHITE : Color.BLACK, color);
			}
		}
		// Back on tab 0, the shown page of the tab host displays its retry button.
		assertTrue(tabs.getCurrentView().findViewById(R.id.btn_list_retry).isShown());
	}

	@Test
	public void menuTitlesFollowTheLoginState() {
		Dictation d = openDictation();
		RoboMenu menu = new RoboMenu(d);
		d.onCreateOptionsMenu(menu);
		// Item id 2 is the login entry; onCreateOptionsMenu titles it, and onPrepareOptionsMenu
		// retitles it from RegConst.isLogin.
		assertEquals(d.getString(R.string.menu_login), menu.findItem(2).getTitle().toString());
		RegConst.isLogin = true;
		d.onPrepareOptionsMenu(menu);
		assertEquals(d.getString(R.string.menu_logout), menu.findItem(2).getTitle().toString());
	}

	@Test
	public void clearCacheAsksThenEmptiesTheAppFolderAndLocalAudio() throws Exception {
		// The DB row and the mp3 file exist before the screen opens, so the local-media list finds
		// exactly one item.
		File mp3 = downloaded("101");
		Dictation d = openDictation();
		MyDictation mine = page(d, "mydictation");
		mine.findViewById(R.id.rbtn_mydictation_localMedia).performClick();
		MyDownload local = (MyDownload) mine.getLocalActivityManager().getActivity("MyDownload");
		// MyDownload fills its adapter off the main thread, so the count is polled.
		waitUntil(() -> local.getListView().getAdapter() != null && local.getListView().getAdapter().getCount() == 1);

		shadowOf(d).clickMenuItem(Const.MENU_CLEAR);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.clear_verify), shadowOf(ask).getMessage().toString());
		// Cancelling must delete nothing. The sleep gives any stray background delete time to run
		// before the file is checked.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Thread.sleep(100);
		assertTrue(mp3.exists());

		shadowOf(d).clickMenuItem(Const.MENU_CLEAR);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clearing runs in the background, so its success toast is polled before the file is
		// checked.
		waitUntil(() -> d.getString(R.string.clear_success).equals(latestToast()));
		assertFalse(mp3.exists());
		// Once cleared, the local-media page must switch to its empty view.
		waitUntil(() -> local.findViewById(R.id.ll_empty).isShown());
		assertEquals(d.getString(R.string.no_local_media), text(local, R.id.tv_empty));
	}

	@Test
	public void feedbackOpensTheBrowserAndAboutShowsTheVersion() {
		Dictation d = openDictation();
		shadowOf(d).clickMenuItem(Const.MENU_FEEDBACK);
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://m.feedback.example/feedback/?alias=a_txk_news", browser.getDataString());

		shadowOf(d).clickMenuItem(Const.MENU_ABOUT);
		// AboutActivity is built from the very intent the menu started.
		AboutActivity about = open(AboutActivity.class, nextStarted());
		assertEquals("版本：1.0.0", text(about, R.id.tv_about_version));
	}

	@Test
	public void aHigherVersionOffersAnUpdateEachTimeTheMainScreenOpensAndListsStillLoadAfterIt() throws Exception {
		// One pool thread runs every AsyncTask, so a task always lands where an earlier one ran.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		// Every AsyncTask runs on the one pool thread. Throwables are collected because an
		// exception there would not fail the test; the end of the test requires the list to be
		// empty.
		ShadowPausedAsyncTask.overrideExecutor(task -> pool.execute(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				thrown.add(t);
			}
		}));
		// The server now reports a version above the app's, so every open of the main screen must
		// offer an update.
		server.setUpdateVersion(2);
		// The screen is opened with open, not openDictation, so the offer can be answered before
		// update-check threads are awaited.
		Dictation d = open(Dictation.class);
		AlertDialog offer = nextOffer(null);
		assertTrue(shadowOf(offer).getMessage().toString().contains("新版本"));
		// The dialog was built on the update check's thread, so the tap is posted to that thread's
		// handler rather than run on the test thread.
		onItsThread(offer, offer.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
		// A one-element array lets the polling lambda store the intent it finds.
		Intent[] download = new Intent[1];
		waitUntil(() -> (download[0] = nextStarted()) != null);
		assertEquals(Intent.ACTION_VIEW, download[0].getAction());
		assertEquals("https://apps.listenapp.example/download/dictation.apk", download[0].getDataString());
		// Three more opens each show a fresh offer. The second is dismissed with back and the
		// others are declined, so declining never stops later offers.
		for (int i = 0; i < 3; i++) {
			d = open(Dictation.class);
			AlertDialog again = offer = nextOffer(offer);
			onItsThread(again, i == 1 ? again::onBackPressed : again.getButton(AlertDialog.BUTTON_NEGATIVE)::performClick);
		}
		// After all the offers, a refresh must still load both lists in language "kr".
		PrefsUtil.saveLangIndex(d, 3);
		d.findViewById(R.id.ibtn_ab_refresh).performClick();
		assertListsIn(d, "kr");
		// Waiting for the update threads and draining the pool makes sure every queued task has
		// run before thrown is checked.
		awaitUpdateChecks();
		pool.shutdown();
		assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
		assertEquals(List.of(), thrown);
	}

	@Test
	public void noUpdateDialogForTheSameVersionOrAnAnswerThatIsNotJson() {
		openDictation();
		// With the same version, and then an answer that does not parse as JSON, neither open may
		// show any dialog.
		server.override("mobile_Update.ashx", 200, "not json");
		openDictation();
		assertNull(ShadowDialog.getLatestDialog());
	}

	private Dictation openDictation() {
		Dictation d = open(Dictation.class);
		awaitBackgroundTasks();
		awaitUpdateChecks();
		return d;
	}

	/** Waits for an update offer other than the last one, as the main screen's update check shows it. */
	private static AlertDialog nextOffer(AlertDialog last) {
		// All three conditions are needed: the latest dialog must be an AlertDialog, must differ
		// from the previous offer and must be on screen.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != last
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The offer runs on the update check's thread; a tap or key reaches it there. */
	private static void onItsThread(AlertDialog offer, Runnable action) {
		// mHandler is the Dialog's private handler, bound to the looper of the thread that built
		// the dialog.
		Handler dialogThread = ReflectionHelpers.getField(offer, "mHandler");
		dialogThread.post(action);
	}

	private static void awaitUpdateChecks() {
		// Polls all live threads until none is an instance of Dictation.WorkTheard, the class that
		// runs the update checks.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof Dictation.WorkTheard));
	}

	@SuppressWarnings("unchecked")
	private static <T> T page(Dictation d, String id) {
		// The screen's manager field hosts its pages under the ids "hotlist", "program" and
		// "mydictation".
		LocalActivityManager manager = ReflectionHelpers.getField(d, "manager");
		return (T) manager.getActivity(id);
	}

	private static float cursorTarget(Dictation d) {
		// mToXValue is the end x of the translate animation last set on the cursor.
		return ReflectionHelpers.getField(d.findViewById(R.id.cursor).getAnimation(), "mToXValue");
	}

	private static void assertListsIn(Dictation d, String lang) {
		HotList hot = page(d, "hotlist");
		ProgramActivity programs = page(d, "program");
		// Each list's first row must already be in lang before the loops below check every row.
		// This keeps the check from passing on lists left over from the previous language.
		waitUntil(() -> !Const.isRefresh && hot.getListAdapter() != null && hot.getListAdapter().getCount() > 0
				&& programs.getListAdapter() != null && programs.getListAdapter().getCount() > 0
				&& lang.equals(((ItemDetail) hot.getListAdapter().getItem(0)).getLang())
				&& lang.equals(((Program) programs.getListAdapter().getItem(0)).Lang));
		ListAdapter items = hot.getListAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			assertEquals(lang, ((ItemDetail) items.getItem(i)).getLang());
		}
		ListAdapter pros = programs.getListAdapter();
		for (int i = 0; i < pros.getCount(); i++) {
			assertEquals(lang, ((Program) pros.getItem(i)).Lang);
		}
	}

	/** An item as the detail screen leaves it after a download: its row stored, its mp3 saved. */
	private static File downloaded(String id) throws Exception {
		// JsonProvider fetches the item from the detail endpoint, and DBManager stores it the way
		// a finished download would.
		Map<String, String> params = new HashMap<String, String>();
		params.put("ID", id);
		List<ItemDetail> items = JsonProvider.getItemData(Const.GET_LISTEN_DETAIL, params);
		new DBManager(RuntimeEnvironment.getApplication()).insertItems(items);
		File dir = new File(Const.APP_ROOT_PATH + Const.APP_MEDIA_DIRNAME);
		dir.mkdirs();
		File mp3 = new File(dir, id + ".mp3");
		// A zero-byte file is enough, since only its presence is checked.
		new FileOutputStream(mp3).close();
		return mp3;
	}
}
