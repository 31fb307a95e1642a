/*
 * Tests ProgramDetail, which is opened with a Program and a tab index and shows either the item
 * list or the summary area. The tests cover paged items, sort order, the three newest items, item
 * taps, and subscribing. openDetail fetches the program list through JsonProvider, as the app
 * does, and passes the matching Program in the intent. Loads run as AsyncTasks, so most steps are
 * followed by awaitBackgroundTasks. Subscription tests set the RegConst login fields directly and
 * read user 1001's subscriptions back from the server.
 */
package com.hj.dictation.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.dictation.AppTest;
import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.bean.Program;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.quavivik.widget.registration.RegConst;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 5: a program's detail screen — its items, the newest three, order, summary and subscription. */
public class ProgramDetailTest extends AppTest {

	@Test
	public void opensOnTheAskedTabWithNameLevelAndLogo() {
		// Tab 1 shows the summary area and hides the list area; tab 0 does the reverse.
		ProgramDetail summary = openDetail("1", 1);
		assertTrue(shown(summary.findViewById(R.id.rl_proDetail_detailArea)));
		assertFalse(shown(summary.findViewById(R.id.rl_proDetail_listArea)));
		assertEquals("每日英语听力", text(summary, R.id.tv_proDetail_proName));
		assertEquals("难度：二级", text(summary, R.id.tv_proDetail_proDiff));
		assertEquals("每天一段简短的英语广播，适合日常练耳。", text(summary, R.id.tv_proDetail_summaryDetail));
		ImageView logo = summary.findViewById(R.id.iv_proDetail_logo);
		// The logo starts as the default resource and is replaced once the image loads, so the
		// check is polled.
		waitUntil(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.logo_default);

		ProgramDetail list = openDetail("1", 0);
		assertTrue(shown(list.findViewById(R.id.rl_proDetail_listArea)));
		assertFalse(shown(list.findViewById(R.id.rl_proDetail_detailArea)));
	}

	@Test
	public void listIsNewestFirstTenAPageAndMoreAppendsUntilAShortPage() {
		ProgramDetail detail = openDetail("1", 0);
		awaitBackgroundTasks();
		ListView list = detail.getListView();
		// Program 1 has items 101 to 113. The first page holds the ten newest, 113 down to 104,
		// and the footer stays because that page was full.
		assertEquals(ids(113, 104), ids(list));
		assertEquals(1, list.getFooterViewsCount());

		clickMore(list);
		// The second page brings only 103 to 101. Fewer than ten items removes the more footer.
		assertEquals(ids(113, 101), ids(list));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void ascReloadsOldestFirstFromPageOneAndDescNewestFirst() {
		ProgramDetail detail = openDetail("1", 0);
		awaitBackgroundTasks();
		ListView list = detail.getListView();
		// Loading a second page first shows that switching order reloads from page one rather than
		// appending.
		clickMore(list);

		detail.findViewById(R.id.rbtn_proDetail_asc).performClick();
		awaitBackgroundTasks();
		// Oldest first, page one is 101 to 110, full, so the footer returns.
		assertEquals(ids(101, 110), ids(list));
		assertEquals(1, list.getFooterViewsCount());

		detail.findViewById(R.id.rbtn_proDetail_desc).performClick();
		awaitBackgroundTasks();
		assertEquals(ids(113, 104), ids(list));
	}

	@Test
	public void latestAreaShowsThreeNewestAndItsMoreSwitchesToTheList() {
		ProgramDetail detail = openDetail("1", 1);
		awaitBackgroundTasks();
		View latestArea = detail.findViewById(R.id.ll_proDetail_latestListAre);
		assertTrue(shown(latestArea));
		// The latest list holds exactly the three newest items, 113, 112 and 111.
		assertEquals(ids(113, 111), ids(detail.findViewById(R.id.lv_proDetail_latest)));

		// The latest area reuses the footer layout for its more button.
		TextView more = latestArea.findViewById(R.id.btn_footview_getMoreData);
		assertEquals("查看更多", more.getText().toString());
		more.performClick();
		assertTrue(shown(detail.findViewById(R.id.rl_proDetail_listArea)));
		assertFalse(shown(detail.findViewById(R.id.rl_proDetail_detailArea)));
	}

	@Test
	public void tappingAnItemInEitherListOpensDictationDetail() {
		ProgramDetail detail = openDetail("1", 0);
		awaitBackgroundTasks();
		// In the newest-first list, row 2 is item 111 (after 113 and 112).
		tapRow(detail.getListView(), 2);
		assertEquals("111", openedItem());
		tapRow(detail.findViewById(R.id.lv_proDetail_latest), 0);
		assertEquals("113", openedItem());
	}

	@Test
	public void loggedOutSubscribeAsksToLogInThenOpensTheLoginDialog() {
		// User 1001 already subscribes to program 5, but while logged out the button shows the
		// subscribe label.
		ProgramDetail detail = openDetail("5", 1);
		awaitBackgroundTasks();
		assertEquals("订阅", text(detail, R.id.btn_proDetail_subscriptions));

		detail.findViewById(R.id.btn_proDetail_subscriptions).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("订阅节目需要登录", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The login dialog appears after the prompt closes, so the test polls until a different
		// dialog is the latest.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(login.isShowing() && login.findViewById(R.id.login_userid) != null);

		// logging in there shows the program's subscription state
		((EditText) login.findViewById(R.id.login_userid)).setText("demo");
		((EditText) login.findViewById(R.id.login_password)).setText("demo123");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Once logged in, the button reflects the existing subscription to program 5.
		waitUntil(() -> "取消订阅".equals(text(detail, R.id.btn_proDetail_subscriptions)));
	}

	@Test
	public void loggedInSubscribeAndUnsubscribeToggleTheLabelAndRefreshMySubscriptions() {
		logInAsDemo();
		MyProgram mine = open(MyProgram.class);
		// MyProgram starts with two subscriptions, 5 and 6. Each successful toggle must update its
		// count through the reload broadcast.
		waitUntil(() -> mine.getListView().getCount() == 2);
		ProgramDetail detail = openDetail("5", 1);
		View button = detail.findViewById(R.id.btn_proDetail_subscriptions);
		waitUntil(() -> "取消订阅".equals(text(detail, R.id.btn_proDetail_subscriptions)));

		button.performClick();
		waitUntil(() -> "订阅".equals(text(detail, R.id.btn_proDetail_subscriptions)));
		assertEquals("已取消订阅", latestToast());
		assertEquals(Arrays.asList("6"), server.getSubscriptions("1001"));
		waitUntil(() -> mine.getListView().getCount() == 1);

		button.performClick();
		waitUntil(() -> "取消订阅".equals(text(detail, R.id.btn_proDetail_subscriptions)));
		assertEquals("订阅成功", latestToast());
		assertEquals(Arrays.asList("5", "6"), server.getSubscriptions("1001"));
		waitUntil(() -> mine.getListView().getCount() == 2);
		assertTrue(shown(button));
		// Two successful toggles send exactly two ACTION_RELOAD broadcasts.
		assertEquals(2, reloadBroadcasts());
	}

	@Test
	public void aFailedSubscribeAnswerKeepsTheLabel() {
		logInAsDemo();
		// A "false" answer from SubMenu is a failure: the label stays, no toast or broadcast is
		// sent, and the server list is unchanged.
		server.override("SubMenu", 200, "false");
		ProgramDetail detail = openDetail("1", 1);
		awaitBackgroundTasks();
		detail.findViewById(R.id.btn_proDetail_subscriptions).performClick();
		awaitBackgroundTasks();
		assertEquals("订阅", text(detail, R.id.btn_proDetail_subscriptions));
		assertTrue(shown(detail.findViewById(R.id.btn_proDetail_subscriptions)));
		assertNull(latestToast());
		assertEquals(Arrays.asList("5", "6"), server.getSubscriptions("1001"));
		assertEquals(0, reloadBroadcasts());
	}

	@Test
	public void anEmptyListShowsTheEmptyViewAndRetryReloads() {
		// Program 7 has no items, so the list is hidden and the empty view shows.
		ProgramDetail detail = openDetail("7", 0);
		awaitBackgroundTasks();
		View empty = detail.findViewById(R.id.ll_proDetail_empty);
		assertTrue(shown(empty));
		assertFalse(shown(detail.getListView()));

		detail.findViewById(R.id.btn_proDetail_retry).performClick();
		// Retry hides the empty view and shows the spinner before the load runs, and the empty
		// view returns once it finishes.
		assertFalse(shown(empty));
		assertTrue(shown(detail.findViewById(R.id.pb_proDetail_loadingList)));
		awaitBackgroundTasks();
		assertTrue(shown(empty));
		assertFalse(shown(detail.findViewById(R.id.pb_proDetail_loadingList)));
	}

	/** Opens the detail of a program as the stand-in lists it, on tab 0 (list) or 1 (summary). */
	private static ProgramDetail openDetail(String id, int tab) {
		// program stays null if no listed program has the id, and the intent then carries null.
		Program program = null;
		Map<String, String> all = new HashMap<String, String>();
		all.put("page", "1");
		// Only page 1 is requested. The loop keeps the last program whose id matches.
		for (Program p : JsonProvider.getProgramData("http://api.dictation.example/listen/api/Mobile.ashx/?op=GetMenuList", all)) {
			if (p.getId().equals(id)) {
				program = p;
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramDetail.class);
		intent.putExtra(Const.BUNDLE_ITEM_DETAIL, program);
		intent.putExtra(Const.BUNDLE_ITEM_SHOWINDEX, tab);
		return open(ProgramDetail.class, intent);
	}

	private static void logInAsDemo() {
		RegConst.isLogin = true;
		RegConst.userId = "1001";
		RegConst.userName = "demo";
	}

	private static void clickMore(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The last position is the footer. HeaderViewListAdapter returns the footer view itself,
		// so this click reaches the button the screen set up.
		adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.btn_footview_getMoreData).performClick();
		awaitBackgroundTasks();
	}

	private static String openedItem() {
		Intent started = nextStarted();
		assertEquals(DictationDetail.class.getName(), started.getComponent().getClassName());
		// Returns the id of the ItemDetail the tap passed to DictationDetail.
		return ((ItemDetail) started.getSerializableExtra(Const.BUNDLE_ITEM_DETAIL)).getId();
	}

	/** Ids of the items a list shows, in order. */
	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The footer row is not an ItemDetail, so it is skipped.
			if (list.getAdapter().getItem(i) instanceof ItemDetail) {
				ids.add(((ItemDetail) list.getAdapter().getItem(i)).getId());
			}
		}
		return ids;
	}

	/** Item ids from first to last, counting up or down. */
	private static List<String> ids(int first, int last) {
		List<String> ids = new ArrayList<String>();
		// The step is the sign of last minus first, and the loop stops one step past last.
		// ids(113, 104) yields 113 down to 104, ten ids; equal ends give signum 0 and an empty
		// list.
		for (int id = first; id != last + Integer.signum(last - first); id += Integer.signum(last - first)) {
			ids.add(Integer.toString(id));
		}
		return ids;
	}

	private static long reloadBroadcasts() {
		// Counts every ACTION_RELOAD broadcast the application has sent so far in the test.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Const.ACTION_RELOAD.equals(i.getAction())).count();
	}
}
