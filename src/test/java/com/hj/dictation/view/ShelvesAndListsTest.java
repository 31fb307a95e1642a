/*
 * Tests the home shelves, the HotList and ProgramActivity paged lists and JsonProvider against
 * AppTest's server. Login is faked by setting RegConst's static fields, and screen contents are
 * read back through the adapters as IDs by shelves and ids. Paging is driven by the footer button
 * through more. addToService adds ten entries by reflection so that one level spans two pages of
 * ten. awaitBackgroundTasks and ShadowPausedAsyncTask.overrideExecutor control when the AsyncTasks
 * run, which lets tests order failing, stale and current page requests.
 */
package com.hj.dictation.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.hj.dictation.AppTest;
import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.bean.Program;
import com.hj.dictation.bean.Shelf;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.HttpUtil;
import com.hj.utils.PrefsUtil;
import com.quavivik.widget.registration.RegConst;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Home shelves, the "latest" and "programs" lists, and the service rules under them. */
public class ShelvesAndListsTest extends AppTest {

	// ---- home shelves ----

	@Test
	public void shelvesShowSystemProgramsThenTheUsersThenAddTile() {
		// The screens read the static login fields when they open, so these must be set before
		// open.
		loginAsDemo();
		ShelvesActivity home = open(ShelvesActivity.class);
		GridView system = home.findViewById(R.id.gv_shelves_system), user = home.findViewById(R.id.gv_shelves_user);
		// The user grid fills after its request is answered; the three cells are programs 5 and 6
		// plus the add tile.
		waitUntil(() -> shelves(user).size() == 3);
		// shelves() writes each system shelf as "ID locked".
		assertEquals(List.of("1 locked", "2 locked", "3 locked", "4 locked"), shelves(system));
		assertEquals(List.of("5", "6", "add"), shelves(user));
		assertTrue(showsText(system, "每日英语听力") && showsText(user, "英语短篇故事") && showsText(user, "添加节目"));
	}

	@Test
	public void tappingAProgramOpensItsDetailAndTheAddTileOrEnterOpensDictation() {
		ShelvesActivity home = open(ShelvesActivity.class);
		GridView system = home.findViewById(R.id.gv_shelves_system), user = home.findViewById(R.id.gv_shelves_user);
		tap(system, 1, false);
		Intent detail = nextStarted();
		assertEquals(ProgramDetail.class.getName(), detail.getComponent().getClassName());
		// The program is passed as a Serializable extra together with show index 0.
		assertEquals("2", ((Program) detail.getSerializableExtra(Const.BUNDLE_ITEM_DETAIL)).ID);
		assertEquals(0, detail.getIntExtra(Const.BUNDLE_ITEM_SHOWINDEX, -1));
		// While logged out, tapping position 0 of the user grid starts Dictation, just as the
		// enter button does.
		tap(user, 0, false);
		assertEquals(Dictation.class.getName(), nextStarted().getComponent().getClassName());
		home.findViewById(R.id.ibtn_shelves_entercenter).performClick();
		assertEquals(Dictation.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void longPressOnAUserShelfUnsubscribesAndRefreshes() {
		loginAsDemo();
		ShelvesActivity home = open(ShelvesActivity.class);
		GridView user = home.findViewById(R.id.gv_shelves_user);
		waitUntil(() -> shelves(user).size() == 3);
		// Long-press program 5 and pick item 0 of the menu; the server must then hold only 6 for
		// user 1001.
		tap(user, 0, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> shelves(user).equals(List.of("6", "add")));
		assertEquals(List.of("6"), server.getSubscriptions("1001"));
		assertEquals(home.getString(R.string.unsubscriptions_success), latestToast());
	}

	@Test
	public void longPressOnASystemShelfOrLoggedOutUnsubscribesNothing() {
		ShelvesActivity home = open(ShelvesActivity.class);
		GridView system = home.findViewById(R.id.gv_shelves_system);
		// While logged out, the long-press menu on a system shelf gives the login-needed toast.
		tap(system, 0, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(home.getString(R.string.need_login_to_subscripts), latestToast());

		loginAsDemo();
		// Subscribes user 1001 to system program 1 directly on the server. If the app sent an
		// unsubscribe for it, "1" would disappear from the list checked below.
		Map<String, String> sub = new HashMap<String, String>(Map.of("userID", "1001", "menuID", "1", "UserName", "demo"));
		assertEquals("true", HttpUtil.getStringUsePost(Const.SUB_PRO, sub));
		tap(system, 0, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(home.getString(R.string.system_pro_cant_unsub), latestToast());
		// whatever the app had sent would have been answered before a task queued after it runs
		awaitBackgroundTasks();
		// "1" is still there, so the app sent no unsubscribe.
		assertEquals(List.of("1", "5", "6"), server.getSubscriptions("1001"));
		assertEquals(home.getString(R.string.system_pro_cant_unsub), latestToast());
	}

	// ---- "latest" (HotList) and "programs" (ProgramActivity) ----

	@Test
	public void hotListShowsSavedLanguageAtChosenLevelAndPagesOn() {
		addToService("items", "Lang", "en", "ListenLevel", "2"); // en level 2: 112, 107, 102, then 810 … 801
		// Saved before open so that the list reads index 0 when it starts.
		PrefsUtil.saveLangIndex(RuntimeEnvironment.getApplication(), 0);
		HotList hot = open(HotList.class);
		waitUntil(() -> ids(hot).size() == 4);
		// These four entries are shown before any level button is tapped.
		assertEquals(List.of("111", "130", "106", "101"), ids(hot));
		assertTrue(showsText(hot.getListView(), "国际新闻：海洋清洁志愿者"));
		hot.findViewById(R.id.rbtn_contentlist_level2).performClick();
		// Level 2 holds 3 entries plus the 10 added ones, 13 in all. The first page shows 10, and
		// the footer signals that more exist.
		waitUntil(() -> ids(hot).size() == 10);
		assertEquals(List.of("112", "107", "102", "810"), ids(hot).subList(0, 4));
		assertEquals(1, hot.getListView().getFooterViewsCount());
		more(hot);
		waitUntil(() -> ids(hot).size() == 13);
		// The second page adds the remaining 3, giving 10 + 3 = 13, and the footer is removed
		// because nothing is left.
		assertEquals(List.of("803", "802", "801"), ids(hot).subList(10, 13));
		assertEquals(0, hot.getListView().getFooterViewsCount());
	}

	@Test
	public void hotListTellsAnEmptyAnswerFromNoAnswerAndRetries() {
		// An empty JSON array is a valid answer, so the list shows the no-data-from-net text with
		// no retry button.
		server.override("GetListenList", 200, "[]");
		HotList hot = open(HotList.class);
		waitUntil(() -> shown(hot.findViewById(R.id.ll_empty)));
		assertEquals(hot.getString(R.string.no_data_from_net), text(hot, R.id.tv_empty));
		assertFalse(shown(hot.findViewById(R.id.btn_list_retry)));

		// A 500 gives no answer at all, which shows the other text along with a working retry
		// button.
		server.override("GetListenList", 500, "");
		hot.findViewById(R.id.rbtn_contentlist_level2).performClick();
		waitUntil(() -> shown(hot.findViewById(R.id.ll_empty)));
		assertEquals(hot.getString(R.string.no_data), text(hot, R.id.tv_empty));
		// Drops the overrides so that the retry gets a normal answer.
		server.reset();
		hot.findViewById(R.id.btn_list_retry).performClick();
		waitUntil(() -> ids(hot).size() == 7); // all languages at level 2
		assertTrue(shown(hot.getListView()) && !shown(hot.findViewById(R.id.ll_empty)));
	}

	@Test
	public void programsShowSavedLanguageAtChosenLevelAndPageOn() {
		addToService("programs", "Lang", "en", "Level", "3"); // en: 1, 5, 7, then 801 … 810
		PrefsUtil.saveLangIndex(RuntimeEnvironment.getApplication(), 0);
		ProgramActivity pros = open(ProgramActivity.class);
		waitUntil(() -> ids(pros).size() == 10);
		// The three original entries come first, then the added ones, starting with 810.
		assertEquals(List.of("1", "5", "7", "801"), ids(pros).subList(0, 4));
		assertEquals(1, pros.getListView().getFooterViewsCount());
		more(pros);
		waitUntil(() -> ids(pros).size() == 13);
		assertEquals(0, pros.getListView().getFooterViewsCount());
		// Level 5 holds only program 5, fewer than a page, so no footer is shown.
		pros.findViewById(R.id.rbtn_contentlist_level5).performClick();
		waitUntil(() -> ids(pros).size() == 1);
		assertEquals(List.of("5"), ids(pros));
		assertEquals(0, pros.getListView().getFooterViewsCount());
	}

	@Test
	public void programsShowEmptyOrNoAnswerAndRetry() {
		server.override("GetMenuList", 200, "[]");
		ProgramActivity pros = open(ProgramActivity.class);
		waitUntil(() -> shown(pros.findViewById(R.id.ll_empty)));
		// While the empty view shows, the list itself is hidden.
		assertFalse(shown(pros.getListView()));
		assertEquals(pros.getString(R.string.no_data_from_net), text(pros, R.id.tv_empty));
		assertFalse(shown(pros.findViewById(R.id.btn_list_retry)));

		server.override("GetMenuList", 500, "");
		pros.findViewById(R.id.rbtn_contentlist_level2).performClick();
		waitUntil(() -> shown(pros.findViewById(R.id.ll_empty)));
		assertEquals(pros.getString(R.string.no_data), text(pros, R.id.tv_empty));
		assertTrue(shown(pros.findViewById(R.id.btn_list_retry)));
		server.reset();
		pros.findViewById(R.id.btn_list_retry).performClick();
		waitUntil(() -> ids(pros).size() == 2); // all languages at level 2: 1, 6
		assertTrue(shown(pros.getListView()) && !shown(pros.findViewById(R.id.ll_empty)));
	}

	@Test
	public void hotListAsksAgainForAFailedPageAndDropsAPageThatALevelChangeOvertook() {
		addToService("items", "Lang", "en", "ListenLevel", "2");
		PrefsUtil.saveLangIndex(RuntimeEnvironment.getApplication(), 0);
		// Level 2 has 13 entries; its second page is the last three added ones, and level 4 is the
		// other level to switch to.
		pagesOnThroughFailuresAndLevelChanges(open(HotList.class), 2, 4, List.of("803", "802", "801"));
	}

	@Test
	public void programsAskAgainForAFailedPageAndDropAPageThatALevelChangeOvertook() {
		addToService("programs", "Lang", "en", "Level", "3");
		PrefsUtil.saveLangIndex(RuntimeEnvironment.getApplication(), 0);
		// Level 3 has 13 entries, of which only 810 falls on page two; level 5 is the other level.
		pagesOnThroughFailuresAndLevelChanges(open(ProgramActivity.class), 3, 5, List.of("810"));
	}

	/** At a level of more than ten entries: a tap beside the footer's button, a next page that fails, and one that a change to another level overtakes. */
	private static void pagesOnThroughFailuresAndLevelChanges(ListActivity list, int level, int other, List<String> page2) {
		level(list, level);
		waitUntil(() -> ids(list).size() == 10);
		// Position 10 is the footer row past the ten entries. A tap on the row outside its button
		// must start nothing.
		tapRow(list.getListView(), 10);
		assertNull(nextStarted());
		// With the network down, the next-page request fails. awaitBackgroundTasks lets it finish
		// before the network comes back.
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		more(list);
		awaitBackgroundTasks();
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		// After a failure, the next tap must ask for the same page again. If the failed page had
		// been skipped, page2 would not come next.
		more(list);
		waitUntil(() -> ids(list).size() == 10 + page2.size());
		assertEquals(page2, ids(list).subList(10, ids(list).size()));

		// Leaving the level and coming back reloads it from the first page, so the list is back to
		// ten entries.
		level(list, other);
		level(list, level);
		waitUntil(() -> ids(list).size() == 10);
		List<Runnable> waiting = new ArrayList<Runnable>();
		// From here on, tasks are queued instead of run: waiting[0] is the next-page request and
		// waiting[1] is the load for the new level.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		more(list);
		level(list, other);
		// The stale next-page task finishes first. After idle() the list must still be empty with
		// its progress bar showing, so the page was dropped.
		waiting.get(0).run();
		idle();
		assertTrue(shown(list.findViewById(R.id.pb_listpb)));
		assertEquals(List.of(), ids(list));
		// Only the new level's load fills the list, and page2's first ID must not appear in it.
		waiting.get(1).run();
		waitUntil(() -> !ids(list).isEmpty());
		assertFalse(ids(list).contains(page2.get(0)));
	}

	private static void level(ListActivity list, int level) {
		// Levels 1–5 map to the five buttons; any other level throws
		// ArrayIndexOutOfBoundsException.
		list.findViewById(new int[] { R.id.rbtn_contentlist_level1, R.id.rbtn_contentlist_level2, R.id.rbtn_contentlist_level3,
				R.id.rbtn_contentlist_level4, R.id.rbtn_contentlist_level5 }[level - 1]).performClick();
	}

	// ---- what the lists read ----

	@Test
	public void jsonProviderGivesNullForNoOrMalformedAnswerAndEmptyListForEmptyOne() {
		// A null, empty, HTML or single-object answer each give null; only a JSON array is
		// accepted.
		for (String bad : new String[] { null, "", "<html>error</html>", "{\"ID\":\"1\"}" })
			assertNull(JsonProvider.getProgramDataFromJson(bad));
		// An empty array gives an empty list, not null, and that difference separates the two
		// empty-view texts.
		assertEquals(0, JsonProvider.getProgramDataFromJson("[]").size());
		Program pro = JsonProvider.getProgramDataFromJson("[{\"ID\":9,\"Name\":null}]").get(0);
		// A numeric ID 9 reads as "9". The null Name and the missing Logo and Lang come out as
		// empty strings; had they been null, the join would contain "null".
		assertEquals("9|||", pro.ID + "|" + pro.Name + "|" + pro.Logo + "|" + pro.Lang);
		server.override("GetListenList", 500, "");
		// A 500 answer gives null, while the 200 "[]" below gives an empty list.
		assertNull(JsonProvider.getItemData(Const.GET_LATEST_LISTEN_LIST, params("page", "1")));
		server.override("GetListenList", 200, "[]");
		assertEquals(0, JsonProvider.getItemData(Const.GET_LATEST_LISTEN_LIST, params("page", "1")).size());
		server.override("GetUserListenList", 200, "not json");
		// getHistData also gives null for an answer that isn't JSON.
		assertNull(JsonProvider.getHistData(Const.GET_USER_LISTEN_LIST, params("UserID", "1001")));
	}

	// ---- helpers ----

	private static void loginAsDemo() {
		RegConst.isLogin = true;
		RegConst.userId = "1001";
		RegConst.userName = "demo";
	}

	/** Each shelf of a grid: the program's ID ("locked" for system shelves), or "add" for the add tile. */
	private static List<String> shelves(GridView grid) {
		List<String> l = new ArrayList<String>();
		Adapter a = grid.getAdapter();
		// A grid with no adapter yet gives an empty list, which lets waitUntil poll before data
		// arrives.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Shelf s = (Shelf) a.getItem(i);
			// A shelf with no program is the add tile.
			l.add(s.pro == null ? "add" : s.pro.ID + (s.isLocked ? " locked" : ""));
		}
		return l;
	}

	private static void tap(GridView grid, int position, boolean longPress) {
		// Builds the cell from the adapter, so no layout pass is needed. A long press calls the
		// registered listener directly, and a short tap goes through performItemClick; the
		// position doubles as the id.
		View cell = grid.getAdapter().getView(position, null, grid);
		if (longPress)
			grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position);
		else
			grid.performItemClick(cell, position, position);
	}

	private static List<String> ids(ListActivity list) {
		List<String> l = new ArrayList<String>();
		Adapter a = list.getListAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// HotList holds ItemDetail items and ProgramActivity holds Program items; any other
			// item type throws ClassCastException.
			l.add(o instanceof Program ? ((Program) o).ID : ((ItemDetail) o).getId());
		}
		return l;
	}

	private static void more(ListActivity list) {
		ListView lv = list.getListView();
		// Lays out the rows so that the footer and its button exist to be found and clicked.
		shadowOf(lv).populateItems();
		lv.findViewById(R.id.btn_footview_getMoreData).performClick();
	}

	/** Adds ten entries (IDs 801–810, released before all others) to the service stand-in's data until its next reset. */
	private void addToService(String data, String... keysAndValues) {
		// Reads the server's field named by data ("items" or "programs") and adds to that same
		// list, so the entries last until the server resets.
		List<Map<String, Object>> list = ReflectionHelpers.getField(server, data);
		for (int i = 1; i <= 10; i++) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (int k = 0; k < keysAndValues.length; k += 2)
				m.put(keysAndValues[k], keysAndValues[k + 1]);
			// Entries get IDs 801–810, each carrying the given key/value pairs such as Lang and
			// level.
			m.put("ID", "" + (800 + i));
			m.put("Name", "T" + i);
			m.put("cTitle", "T" + i);
			// Timestamps rise with i, so 810 is the newest of the ten; that is why the lists show
			// 810 first and 801 last.
			m.put("ReleaseDate", "/Date(" + (1000000000000L + i) + ")/");
			list.add(m);
		}
	}

	/**
	 * Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> m = new HashMap<String, String>();
		for (int k = 0; k < keysAndValues.length; k += 2)
			m.put(keysAndValues[k], keysAndValues[k + 1]);
		return m;
	}
}
