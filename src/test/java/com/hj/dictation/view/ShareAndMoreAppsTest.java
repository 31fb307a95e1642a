/*
 * Drives the dictation screen's share menu and the recommended-apps screen under Robolectric, and
 * checks only what reaches the outside: started intents, dialogs, toasts and the lines logged
 * under the "share2sns" tag. Sharing to a network takes two passes through pickShareTarget:
 * without a saved token the pick shows a license dialog, and confirming it starts the network's
 * authorization activity, which authorizeAsAndroidWould opens so that it saves the token. The next
 * pick of the same position then shows the edit dialog, and confirming that sends the text. open,
 * nextStarted, idle, waitUntil, latestToast, shown, showsText and server are inherited from
 * AppTest.
 */
package com.hj.dictation.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hj.app.share2sns.share.Share2Kaixin;
import com.hj.app.share2sns.share.Share2QQWeibo;
import com.hj.app.share2sns.share.Share2Qzone;
import com.hj.app.share2sns.share.Share2RenRen;
import com.hj.app.share2sns.share.Share2Sina;
import com.hj.dictation.AppTest;
import com.hj.dictation_news.R;
import com.quavivik.widget.moreapp.RecommendMoreActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class ShareAndMoreAppsTest extends AppTest {
	/**
	 * MENU_SHARE is a menu item id passed to clickMenuItem, while SYSTEM_SHARE is a position in
	 * the share list dialog passed to clickOnItem. Positions 0–4 are the five networks and
	 * position 5 is the system share, so the two equal values are unrelated.
	 */
	private static final int MENU_SHARE = 5, MENU_MORE_APPS = 6, SYSTEM_SHARE = 5;

	@Test
	public void aNetworkWithoutATokenIsAuthorizedFirstThenGetsTheSharedText() {
		Dictation dictation = open(Dictation.class);
		String content = dictation.getString(R.string.share_content);
		// No sina token is saved yet, so position 0 shows the license dialog with the sina logo
		// instead of the edit dialog.
		AlertDialog license = pickShareTarget(dictation, 0);
		assertEquals(R.drawable.share_sinaweibo_logo, shadowOf(license).getIconId());
		assertEquals("确定", license.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		confirm(license);
		// After this call the token is saved, so the same pick below reaches the edit dialog.
		authorizeAsAndroidWould(Share2Sina.class);

		AlertDialog edit = pickShareTarget(dictation, 0);
		EditText text = (EditText) edit.findViewById(R.id.et_share_content);
		assertEquals(content, text.getText().toString());
		text.setText(content + "，一起来练听力吧");
		confirm(edit);
		// sharedTexts holds entries of the form "network: text", so this proves that the edited
		// text was sent and not the prefilled one.
		assertEquals(List.of("sina: " + content + "，一起来练听力吧"), sharedTexts());
		assertEquals("分享成功！", latestToast());
	}

	@Test
	public void eachNetworkHasItsOwnIconAuthorizationPageTokenAndHelper() {
		// Each row holds the expected dialog icon, the authorization activity and the prefix of
		// the logged text; the row index is also the position in the share list.
		Object[][] networks = { { R.drawable.share_sinaweibo_logo, Share2Sina.class, "sina" },
				{ R.drawable.share_qqweibo_logo, Share2QQWeibo.class, "qq" },
				{ R.drawable.share_qzone_logo, Share2Qzone.class, "qzone" },
				{ R.drawable.share_renren_logo, Share2RenRen.class, "renren" },
				{ R.drawable.share_kaixin_logo, Share2Kaixin.class, "kaixin" } };
		Dictation dictation = open(Dictation.class);
		String content = dictation.getString(R.string.share_content);
		for (int i = 0; i < networks.length; i++) {
			String name = (String) networks[i][2];
			// the networks authorized before this one don't count for it
			AlertDialog license = pickShareTarget(dictation, i);
			assertEquals(name, (int) networks[i][0], shadowOf(license).getIconId());
			confirm(license);
			authorizeAsAndroidWould((Class<? extends Activity>) networks[i][1]);

			confirm(pickShareTarget(dictation, i));
			List<String> sent = sharedTexts();
			// The log keeps every text from earlier iterations, so after network i it holds i + 1
			// entries and this network's text is the last one.
			assertEquals(name, name + ": " + content, sent.get(sent.size() - 1));
			assertEquals(name, i + 1, sent.size());
		}
	}

	@Test
	public void theSystemShareOffersAChooserForTheSharedText() {
		Dictation dictation = open(Dictation.class);
		shadowOf(dictation).clickMenuItem(MENU_SHARE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SYSTEM_SHARE);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real ACTION_SEND intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(dictation.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void moreAppsListsTheServicesAppsAndATapOpensTheFirstLink() {
		Dictation dictation = open(Dictation.class);
		shadowOf(dictation).clickMenuItem(MENU_MORE_APPS);
		Intent intent = nextStarted();
		assertEquals(RecommendMoreActivity.class.getName(), intent.getComponent().getClassName());
		RecommendMoreActivity more = open(RecommendMoreActivity.class, intent);
		ListView list = more.findViewById(R.id.recommend_listView);
		// The adapter is set only after the request is answered, so the test polls instead of
		// checking at once.
		waitUntil(() -> list.getAdapter() != null);
		assertFalse(shown(more.findViewById(R.id.recommend_progressBar)));
		ListAdapter adapter = list.getAdapter();
		// The three rows and texts below are what server answers by default.
		assertEquals(3, adapter.getCount());
		String[][] apps = { { "单词卡片", "随时随地背单词的卡片工具。" }, { "口语练习", "跟读打分，练习标准发音。" },
				{ "语法手册", "常用语法点速查手册。" } };
		// Lays out the rows; without this, getChildAt returns null.
		shadowOf(list).populateItems();
		for (int i = 0; i < apps.length; i++) {
			View row = list.getChildAt(i);
			assertTrue(apps[i][0], showsText(row, apps[i][0]) && showsText(row, apps[i][1]));
		}

		// Row index 1 is the second app, so the started ACTION_VIEW must carry that entry's link.
		list.getChildAt(1).performClick();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apps.listenapp.example/app/2", view.getDataString());
	}

	@Test
	public void moreAppsSaysTheRequestFailedWhenTheAnswerIsNotJson() {
		// Gives the endpoint a 200 answer whose body isn't JSON. The screen must then stop its
		// progress bar, show the failure toast and set no adapter.
		server.override("mobile_Utility.ashx", 200, "oops");
		RecommendMoreActivity more = open(RecommendMoreActivity.class);
		waitUntil(() -> "请求失败，请稍后重试".equals(latestToast()));
		assertFalse(shown(more.findViewById(R.id.recommend_progressBar)));
		assertNull(((ListView) more.findViewById(R.id.recommend_listView)).getAdapter());
	}

	/** Menu "share", then the list's item; returns the dialog that it opens. */
	private static AlertDialog pickShareTarget(Dictation dictation, int item) {
		shadowOf(dictation).clickMenuItem(MENU_SHARE);
		// After the menu click, the latest dialog is the share list.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(item);
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		// Requires a new dialog that is showing; if the pick opened nothing, the list would still
		// be the latest dialog.
		assertTrue(next != list && next.isShowing());
		return next;
	}

	/** Taps the dialog's positive button; the dialog hands the tap on through the main looper. */
	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click handler runs through the main looper, so idle() lets it run before the test
		// checks any effect.
		idle();
	}

	/** The license dialog asked for this authorization page; it is opened as Android would. */
	private static void authorizeAsAndroidWould(Class<? extends Activity> page) {
		Intent intent = nextStarted();
		assertEquals(page.getName(), intent.getComponent().getClassName());
		// The authorization activity saves its token in onCreate and finishes there, so
		// isFinishing must already be true.
		assertTrue(open(page, intent).isFinishing());
	}

	private static List<String> sharedTexts() {
		// Robolectric keeps every Log call, so this gives all texts sent so far, in the order they
		// were logged.
		return ShadowLog.getLogsForTag("share2sns").stream().map(l -> l.msg).toList();
	}
}
