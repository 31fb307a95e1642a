/*
 * Tests SearchableActivity: searches started from the title bar's search box, query trimming, the
 * language and level filters, paging on scroll, a superseded search, and a language carried over
 * from an item's detail screen. SearchService shadows SearchManager so the platform search dialog
 * can find the searchable activity from the manifest. The form fields of each search request are
 * read from HttpClient's wire log by a logging handler that is attached before each test and
 * removed after it. sent holds one map per request, in send order.
 */
package com.hj.dictation.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.hj.dictation.AppTest;
import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@Config(shadows = SearchTest.SearchService.class)
public class SearchTest extends AppTest {
	/**
	 * The phone's search service. Robolectric's finds no searchable for any activity; this one
	 * resolves as Android's Searchables does: the asking activity if it takes SEARCH, else the
	 * default_searchable named in its own or its application's meta-data, among the activities that
	 * take SEARCH, with the searchable info of their android.app.searchable meta-data.
	 */
	@Implements(SearchManager.class)
	public static class SearchService extends ShadowSearchManager {
		/**
		 * The meta-data key naming the activity that handles searches for another.
		 */
		private static final String DEFAULT = "android.app.default_searchable";

		@Implementation
		@Override
		protected SearchableInfo getSearchableInfo(ComponentName asking) {
			Context app = RuntimeEnvironment.getApplication();
			PackageManager pm = app.getPackageManager();
			try {
				ActivityInfo info = pm.getActivityInfo(asking, PackageManager.GET_META_DATA);
				// The activity's own meta-data is used only when it holds the key; otherwise the
				// application's meta-data is used.
				Bundle meta = info.metaData != null && info.metaData.containsKey(DEFAULT) ? info.metaData : info.applicationInfo.metaData;
				String name = meta == null ? null : meta.getString(DEFAULT);
				// A name starting with a dot is relative to the package, as in the manifest.
				name = name != null && name.startsWith(".") ? asking.getPackageName() + name : name;
				// Candidates are this package's activities that take ACTION_SEARCH. The first one
				// matching the asking activity or the named default is used.
				for (ResolveInfo taker : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(asking.getPackageName()),
						PackageManager.GET_META_DATA)) {
					if (taker.activityInfo.name.equals(asking.getClassName()) || taker.activityInfo.name.equals(name)) {
						// SearchableInfo's hidden static getActivityMetaData reads the
						// android.app.searchable meta-data of the chosen activity, here for user
						// 0.
						return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
								ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, taker.activityInfo),
								ClassParameter.from(int.class, 0));
					}
				}
				// Null means no searchable activity, so the search box cannot open.
				return null;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
	}

	/** HttpClient's wire log: the form of every search the app sends goes through it. */
	private static final Logger WIRE = Logger.getLogger("org.apache.http.wire");
	/**
	 * Requests are logged from AsyncTask threads while the test reads the list, hence the
	 * copy-on-write list.
	 */
	private final List<Map<String, String>> sent = new CopyOnWriteArrayList<Map<String, String>>();
	private final Handler wireHandler = new Handler() {
		@Override
		public void publish(LogRecord r) {
			String m = r.getMessage();
			// Only lines carrying a keyword field are search forms; all other wire lines are
			// ignored.
			if (m.contains("keyword=")) {
				Map<String, String> form = new HashMap<String, String>();
				// The body sits between the first and last quote. It is split on ampersands, and
				// each pair at its first equals sign, with the value URL-decoded as UTF-8. For
				// example, keyword=News&page=1 gives keyword News and page 1.
				for (String kv : m.substring(m.indexOf('"') + 1, m.lastIndexOf('"')).split("&")) {
					form.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
				}
				sent.add(form);
			}
		}

		@Override
		public void flush() {}

		@Override
		public void close() {}
	};

	@Before
	public void listenToTheWire() {
		// Wire messages are logged at fine levels, so FINEST is needed for them to reach the
		// handler.
		WIRE.setLevel(Level.FINEST);
		WIRE.addHandler(wireHandler);
	}

	@After
	public void stopListening() {
		WIRE.removeHandler(wireHandler);
		// A null level makes the logger inherit its parent's level again.
		WIRE.setLevel(null);
	}

	/** The intent that Android sends to the searchable activity for a query. */
	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class)
				.putExtra(SearchManager.QUERY, query);
	}

	private static SearchableActivity searchFor(String query) {
		return results(search(query));
	}

	private static SearchableActivity results(Intent search) {
		SearchableActivity a = open(SearchableActivity.class, search);
		// The spinner hides once the first search has answered.
		waitUntil(() -> !shown(a.findViewById(R.id.pb_search_getResult)));
		return a;
	}

	/** Taps the title bar's search button, types the query in the search box and sends it. */
	private static Intent searchFrom(Activity screen, String query) {
		screen.findViewById(R.id.ibtn_ab_search).performClick();
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue("the search box opens", box != null && box.isShowing());
		// search_view is the platform's id for the query field inside the search dialog.
		SearchView field = (SearchView) box.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
		assertEquals("搜索听写材料", String.valueOf(field.getQueryHint()));
		// Submitting the query starts SearchableActivity; nextStarted returns that intent.
		field.setQuery(query, true);
		Intent sent = nextStarted();
		assertEquals(Intent.ACTION_SEARCH, sent.getAction());
		assertEquals(SearchableActivity.class.getName(), sent.getComponent().getClassName());
		return sent;
	}

	private static List<String> ids(SearchableActivity a) {
		List<String> ids = new ArrayList<String>();
		ListAdapter adapter = a.getListAdapter();
		// Before any result arrives the adapter is null, and the list of ids is empty.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			ids.add(((ItemDetail) adapter.getItem(i)).getId());
		}
		return ids;
	}

	private static void pick(SearchableActivity a, int label, int item) {
		a.findViewById(label).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !dialog.isShowing());
	}

	/** Scrolls the list to its end, and lets it lay out as the phone's frames would. */
	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		// runFor advances time by 100 ms so the list lays out and its scroll listener sees the
		// end.
		runFor(100);
	}

	@Test
	public void aWordInSeveralTitlesSearchedFromDictationListsItsMatchesInAnyLevelAndATapOpensOne() {
		SearchableActivity a = results(searchFrom(open(Dictation.class), "Weather"));
		assertEquals("Weather", text(a, R.id.tv_search_keywords));
		assertEquals("全部语种", text(a, R.id.tv_search_changeLang));
		assertEquals("全部难度", text(a, R.id.tv_search_changeDiff));
		// Results keep the service's order, whatever each item's level.
		assertEquals(List.of("109", "124", "104"), ids(a));

		ListView list = a.getListView();
		shadowOf(list).populateItems();
		// populateItems creates the row views; position 1 is item 124.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = nextStarted();
		assertEquals(DictationDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("124", ((ItemDetail) detail.getSerializableExtra(Const.BUNDLE_ITEM_DETAIL)).getId());
	}

	@Test
	public void aWordThatMatchesNothingShowsTheEmptyView() {
		SearchableActivity a = searchFor("Tornado");
		assertTrue(showsText(a.findViewById(R.id.ll_search_empty), "没有找到相关内容"));
		assertFalse(shown(a.getListView()));
	}

	@Test
	public void aQueryIsTrimmedForTheTitleAndTheService() {
		SearchableActivity a = searchFor("  Weather ");
		assertEquals("Weather", text(a, R.id.tv_search_keywords));
		// sent.get(0) is the first search's form, so the trimmed word reached the service.
		assertEquals("Weather", sent.get(0).get("keyword"));
		assertEquals(3, ids(a).size());
	}

	@Test
	public void aLanguageAndALevelPickedInTheirDialogsRelabelAndTheFilterSearchesWithThem() {
		SearchableActivity a = searchFor("News");
		pick(a, R.id.tv_search_changeLang, 1);
		pick(a, R.id.tv_search_changeDiff, 3);
		assertEquals("日语", text(a, R.id.tv_search_changeLang));
		assertEquals("三级", text(a, R.id.tv_search_changeDiff));
		// Picking in the dialogs only relabels; the list still shows the first ten "News" results
		// until the filter runs.
		assertEquals(10, ids(a).size());

		a.findViewById(R.id.btn_search_filter).performClick();
		waitUntil(() -> shown(a.getListView()));
		assertEquals(List.of("116"), ids(a));
		// sent.get(1) is the request made by the filter button.
		assertEquals("jp", sent.get(1).get("Lang"));
		assertEquals("3", sent.get(1).get("level"));
	}

	@Test
	public void aFilterChangeWhileASearchRunsShowsOnlyTheNewSearch() {
		// The searches wait until the filter has changed: the first one ("News" at all levels, 12 items) is still running.
		List<Runnable> waiting = new ArrayList<Runnable>();
		// Tasks are queued instead of run, so the first search is still pending when the filter
		// changes.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, search("News")).create().get();
		pick(a, R.id.tv_search_changeDiff, 2);
		a.findViewById(R.id.btn_search_filter).performClick();
		// Both queued searches run now, the first before the second, and the first's twelve
		// results must be dropped.
		waiting.forEach(Runnable::run);
		// No News item is of level 2: the new search finds nothing, and the first one's list never shows.
		waitUntil(() -> shown(a.findViewById(R.id.ll_search_empty)));
		assertFalse(shown(a.getListView()));
		assertEquals(List.of(), ids(a));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilAPageHasLessThanTen() {
		SearchableActivity a = searchFor("News");
		ListView list = a.getListView();
		assertEquals(10, ids(a).size());
		scrollToEnd(list);
		// Page 2 adds the last two items, for 12 in all.
		waitUntil(() -> ids(a).size() == 12);
		assertEquals(List.of("114", "101"), ids(a).subList(10, 12));

		View spinner = list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.pb_footview_progress);
		scrollToEnd(list);
		// The page-2 request returned only two items, so scrolling again requests no more, and the
		// footer spinner hides.
		waitUntil(() -> !shown(spinner));
		assertEquals(12, ids(a).size());
		// Exactly two requests were sent, pages 1 and 2.
		assertEquals(List.of("1", "2"), sent.stream().map(f -> f.get("page")).toList());
	}

	@Test
	public void theResultsScreenTakesTheDeviceSearchKeyWhileOtherListsPassItOn() {
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH);
		assertTrue(searchFor("Weather").onKeyDown(KeyEvent.KEYCODE_SEARCH, key));
		// HotList returns false so the key is passed on to default handling.
		assertFalse(open(HotList.class).onKeyDown(KeyEvent.KEYCODE_SEARCH, key));
	}

	@Test
	public void aSearchFromAnItemsDetailStartsInItsLanguageUntilTheDetailCloses() {
		// Item 114 is in language "jp", so the detail screen's searches start with that language.
		ItemDetail jp = JsonProvider.getItemData("http://app.dictation.example/listen/api/Mobile.ashx/?op=GetListen",
				Map.of("ID", "114")).get(0);
		Bundle extras = new Bundle();
		extras.putSerializable(Const.BUNDLE_ITEM_DETAIL, jp);
		ActivityController<DictationDetail> detail = Robolectric
				.buildActivity(DictationDetail.class, new Intent().putExtras(extras)).setup();
		SearchableActivity a = results(searchFrom(detail.get(), "News"));
		assertEquals("日语", text(a, R.id.tv_search_changeLang));
		assertEquals(List.of("131", "116", "114"), ids(a));

		// Destroying the detail screen resets Const.SEARCH_LANG to -1, and the next search opens
		// with the default language label.
		detail.pause().stop().destroy();
		assertEquals(-1, Const.SEARCH_LANG);
		assertEquals("全部语种", text(searchFor("News"), R.id.tv_search_changeLang));
	}
}
