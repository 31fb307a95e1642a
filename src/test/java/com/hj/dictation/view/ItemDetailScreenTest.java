/*
 * Tests the item detail screens with items from JsonProvider's listen-detail data. It covers the
 * shown titles and tabs, tabs that need a login, the StreamingMediaPlayer's play, seek and A-B
 * repeat, download and delete of an item's mp3, the MyDownload list with its long-press delete,
 * the DictationDetailTest screen's switch to a downloaded file, pausing on a call, and DBManager
 * reading back stored items. The helpers build an intent carrying an ItemDetail, tap views by id,
 * place small mp3 files where the app looks for them, and reach a screen's player through its
 * streamPlayer field.
 */
package com.hj.dictation.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.dictation.AppTest;
import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.db.DBConst;
import com.hj.dictation.db.DBManager;
import com.hj.dictation.db.DBOpenHelper;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation.media.StreamingMediaPlayer;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.FileUtil;
import com.hj.utils.Utils;
import com.quavivik.widget.registration.RegConst;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The item detail screen (DictationDetail), its player, download and delete, and the local audio list. */
public class ItemDetailScreenTest extends AppTest {
	/**
	 * The three tab labels and their three line views. All six are shown for item 101 and hidden
	 * for item 102.
	 */
	private static final int[] TABS = { R.id.tv_dictationDetail_source, R.id.tv_dictationDetail_trans,
			R.id.tv_dictationDetail_zhujie, R.id.line_dictationDetail_source, R.id.line_dictationDetail_trans,
			R.id.line_dictationDetail_zhujie };

	private static ItemDetail item(String id) {
		// Fetches with the ID as the only parameter and takes the first item, so an empty result
		// fails here at get(0).
		return JsonProvider.getItemData(Const.GET_LISTEN_DETAIL, Collections.singletonMap("ID", id)).get(0);
	}

	private static <T extends Activity> T detail(Class<T> cls, ItemDetail item) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// The ItemDetail travels as an extra under BUNDLE_ITEM_DETAIL, the key the screens' shown
		// titles come from.
		intent.putExtra(Const.BUNDLE_ITEM_DETAIL, item);
		return open(cls, intent);
	}

	private static DictationDetail detail(String id) {
		return detail(DictationDetail.class, item(id));
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static File mediaFile(String id) {
		// Where the tests expect the audio of item id: id.mp3 in the media folder under
		// APP_ROOT_PATH.
		return new File(Const.APP_ROOT_PATH + Const.APP_MEDIA_DIRNAME + File.separator + id + ".mp3");
	}

	private static void putMediaFile(String id) throws IOException {
		mediaFile(id).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(mediaFile(id))) {
			// Three bytes are enough, because the tests only check that the file exists, and the
			// shadow MediaPlayer gives every source the same length.
			out.write(new byte[] { 1, 2, 3 });
		}
	}

	private static MediaPlayer player(Activity a) {
		// The screen may swap the MediaPlayer inside streamPlayer, as it does after a download, so
		// tests fetch the player again to see the current one.
		StreamingMediaPlayer p = ReflectionHelpers.getField(a, "streamPlayer");
		return p.getMediaPlayer();
	}

	private static int background(Activity a, int id) {
		// Backgrounds are compared by the drawable resource they were made from, so the button's
		// states can be told apart without looking at pixels.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Taps play and lets the stream prepare. */
	private static MediaPlayer play(Activity a) {
		tap(a, R.id.ibtn_dictationDetail_control);
		// Tapping play sets Const.isLoading at once. 200 ms of clock then outlasts the 100 ms
		// preparation delay set in Phone, after which the player must be playing.
		assertTrue(Const.isLoading);
		runFor(200);
		assertTrue(player(a).isPlaying());
		return player(a);
	}

	@Test
	public void showsTitlesSummaryAndTotalTime() {
		DictationDetail a = detail("101");
		assertEquals("早间新闻：城市图书馆延长开放时间", text(a, R.id.tv_dictationDetail_cTitle));
		assertEquals("Morning News: City Library Extends Opening Hours", text(a, R.id.tv_dictationDetail_sTitle));
		assertEquals("听写人数：953\n城市图书馆从下周起延长晚间开放时间。", text(a, R.id.tv_dictationDetail_summaryDetail));
		assertTrue(shown(a.findViewById(R.id.tv_dictationDetail_summaryDetail)));
		assertEquals("3:17", text(a, R.id.tv_dictationDetail_totalTime));
	}

	@Test
	public void tabsShowOnlyWhatTheItemHas() {
		DictationDetail full = detail("101");
		DictationDetail bare = detail("102");
		for (int id : TABS) {
			// Item 101 has all three tabs and item 102 has none, so each of the six views must be
			// shown on one screen and hidden on the other.
			assertTrue(shown(full.findViewById(id)));
			assertFalse(shown(bare.findViewById(id)));
		}
	}

	@Test
	public void loggedOutTabsAskForLoginUntilLoginBroadcast() {
		DictationDetail a = detail("101");
		// While logged out, the trans tab shows the need_login text and a login button instead of
		// the item's text.
		tap(a, R.id.tv_dictationDetail_trans);
		assertEquals(a.getString(R.string.need_login), text(a, R.id.tv_dictationDetail_transDetail));
		assertTrue(shown(a.findViewById(R.id.btn_dictationDetail_login)));
		RegConst.isLogin = true;
		// The screen learns of the login from the broadcast. waitUntil lets it take effect on the
		// looper before the text is checked.
		Utils.sendLoginBroadcast(a);
		waitUntil(() -> !shown(a.findViewById(R.id.btn_dictationDetail_login)));
		assertEquals("从下周一起，城市图书馆将开放到晚上十点。", text(a, R.id.tv_dictationDetail_transDetail));
		tap(a, R.id.tv_dictationDetail_zhujie);
		assertTrue(showsText(a.getWindow().getDecorView(), "stay open：保持开放；starting next Monday：从下周一开始"));
	}

	@Test
	public void playStreamsAudioUrlAndPauses() {
		DictationDetail a = detail("101");
		MediaPlayer mp = play(a);
		// The stream plays straight from the item's AudioUrl, because no local mp3 of item 101 was
		// placed.
		assertEquals(DataSource.toDataSource("http://api.listenapp.example/media/101.mp3"),
				shadowOf(mp).getDataSource());
		assertEquals(R.drawable.play_button_bg, background(a, R.id.ibtn_dictationDetail_control));
		tap(a, R.id.ibtn_dictationDetail_control);
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.pause_button_bg, background(a, R.id.ibtn_dictationDetail_control));
	}

	@Test
	public void seekBarFollowsPlaybackAndDraggingSeeks() {
		DictationDetail a = detail("101");
		MediaPlayer mp = play(a);
		SeekBar bar = a.findViewById(R.id.sb_dictationDetail_progress);
		runFor(5000);
		// The bar counts whole seconds. 120 000 ms of audio gives a max of 120, and 5 000 ms of
		// play gives progress 5, shown as 0:05.
		assertEquals(120, bar.getMax());
		assertEquals(5, bar.getProgress());
		assertEquals("0:05", text(a, R.id.tv_dictationDetail_playTime));
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener is driven in the order a drag produces: start tracking, a user change to
		// 60, stop tracking.
		l.onStartTrackingTouch(bar);
		l.onProgressChanged(bar, 60, true);
		l.onStopTrackingTouch(bar);
		runFor(1000);
		// 60 s from the drag plus 1 000 ms of play gives 61 000 ms, while the bar and the time
		// still show second 60.
		assertEquals(61000, mp.getCurrentPosition());
		// last updated 100 ms before
		assertEquals(60, bar.getProgress());
		assertEquals("1:00", text(a, R.id.tv_dictationDetail_playTime));
	}

	@Test
	public void repeaterCyclesFlagsAndLoopsBetweenThem() {
		DictationDetail a = detail("101");
		MediaPlayer mp = play(a);
		runFor(30000);
		// The first tap, after 30 s of play, sets flag A near 30 000 ms. The second tap, 30 s
		// later, sets B near 60 000 ms.
		tap(a, R.id.ibtn_dictationDetail_repeater);
		assertTrue(shown(a.findViewById(R.id.ibtn_dictationDetail_flagA)));
		assertEquals(R.drawable.player_repeater_a, background(a, R.id.ibtn_dictationDetail_repeater));
		runFor(30000);
		tap(a, R.id.ibtn_dictationDetail_repeater);
		assertTrue(shown(a.findViewById(R.id.ibtn_dictationDetail_flagB)));
		assertEquals(R.drawable.player_repeater_a_b, background(a, R.id.ibtn_dictationDetail_repeater));
		runFor(1000);
		int at = mp.getCurrentPosition();
		// From then on, reaching B jumps back to A. The 28 000 to 35 000 ms window allows for the
		// looper steps around the jump.
		assertTrue("back at A: " + at, at > 28000 && at < 35000);
		runFor(40000);
		// Without the loop, 40 s more would pass B. Staying below 61 000 ms shows that play jumped
		// back.
		assertTrue("between A and B: " + mp.getCurrentPosition(), mp.getCurrentPosition() < 61000);
		// A third tap clears both flags and sets the none background. After that, play runs on
		// past the old B.
		tap(a, R.id.ibtn_dictationDetail_repeater);
		assertFalse(shown(a.findViewById(R.id.ibtn_dictationDetail_flagA)));
		assertFalse(shown(a.findViewById(R.id.ibtn_dictationDetail_flagB)));
		assertEquals(R.drawable.player_repeater_none, background(a, R.id.ibtn_dictationDetail_repeater));
		runFor(40000);
		assertTrue(mp.getCurrentPosition() > 61000);
	}

	@Test
	public void abFlagsAreFractionsOfTheLengthAndLoopUntilCleared() throws IOException {
		Context ctx = RuntimeEnvironment.getApplication();
		TextView time = new TextView(ctx);
		// Built on its own, outside any activity, with a bare SeekBar and a TextView that shows
		// the played time. The listener does nothing.
		StreamingMediaPlayer p = new StreamingMediaPlayer(ctx, new SeekBar(ctx), time, "101");
		p.setActionListener(new StreamingMediaPlayer.ActionListener() {
			public void mediaStart() {
			}

			public void mediaPause() {
			}

			public void downloadMedia() {
			}
		});
		// No MediaPlayer exists until playStreamMedia is called.
		assertNull(p.getMediaPlayer());
		p.playStreamMedia("http://api.listenapp.example/media/101.mp3", 197);
		runFor(200);
		// The setters take fractions of the played length: a quarter and a half of 120 000 ms.
		p.setStartMillisecond(0.25f);
		p.setEndMillisecond(0.5f);
		// The jump lands at second 59, one second before B, so 1 500 ms of play reaches B and
		// loops back.
		p.setCurrentPos(59);
		runFor(1500);
		// B at 60 000 ms of the 120 000 ms played, back to A at 30 000 ms
		int at = p.getMediaPlayer().getCurrentPosition();
		assertTrue("at " + at, at >= 30000 && at < 31000);
		assertEquals("0:30", time.getText().toString());
		// After clearFlag, the same jump to second 59 plays through B, and 2 000 ms later the
		// position is past 60 000 ms.
		p.clearFlag();
		p.setCurrentPos(59);
		runFor(2000);
		assertTrue(p.getMediaPlayer().getCurrentPosition() > 60000);
	}

	@Test
	public void downloadStoresItemSavesMp3AndSwapsToDelete() {
		DictationDetail a = detail("101");
		tap(a, R.id.ibtn_dictationDetail_download);
		// The download runs in the background, and its success toast marks the end. By then the
		// item is in the database and the mp3 is on storage.
		waitUntil(() -> a.getString(R.string.download_success).equals(latestToast()));
		assertEquals("早间新闻：城市图书馆延长开放时间",
				new DBManager(a).getItemsByIds(Arrays.asList("101")).get(0).getcTitle());
		assertTrue(mediaFile("101").length() > 0);
		assertFalse(shown(a.findViewById(R.id.ibtn_dictationDetail_download)));
		assertTrue(shown(a.findViewById(R.id.ibtn_dictationDetail_delete)));
	}

	@Test
	public void downloadSaysWhyItCannot() {
		ItemDetail item = item("102");
		// The AudioUrl points to a path the download cannot fetch, so it fails and leaves no file
		// behind.
		item.set("AudioUrl", "http://api.listenapp.example/media/none");
		DictationDetail a = detail(DictationDetail.class, item);
		tap(a, R.id.ibtn_dictationDetail_download);
		waitUntil(() -> a.getString(R.string.download_failed).equals(latestToast()));
		assertTrue(shown(a.findViewById(R.id.ibtn_dictationDetail_download)));
		assertFalse(mediaFile("102").exists());

		// The next two toasts are read right after the tap with no wait, so these checks happen
		// before any background work begins.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(a, R.id.ibtn_dictationDetail_download);
		assertEquals(a.getString(R.string.no_sdcard), latestToast());

		// Storage stays removed in this case, yet no_network appears, so the network check comes
		// before the storage check.
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		tap(a, R.id.ibtn_dictationDetail_download);
		assertEquals(a.getString(R.string.no_network), latestToast());
	}

	@Test
	public void deleteRemovesTheFileAndSwapsBack() throws IOException {
		// A file placed before the screen opens makes the screen start in the downloaded state,
		// with delete shown.
		putMediaFile("101");
		DictationDetail a = detail("101");
		assertTrue(shown(a.findViewById(R.id.ibtn_dictationDetail_delete)));
		tap(a, R.id.ibtn_dictationDetail_delete);
		// Delete takes effect at once, with no background wait.
		assertFalse(mediaFile("101").exists());
		assertEquals(a.getString(R.string.clear_success), latestToast());
		assertTrue(shown(a.findViewById(R.id.ibtn_dictationDetail_download)));
		assertFalse(shown(a.findViewById(R.id.ibtn_dictationDetail_delete)));
	}

	private static int rows(MyDownload d) {
		ListView list = d.getListView();
		// A hidden list, or one with no adapter yet, counts as zero rows.
		return shown(list) && list.getAdapter() != null ? list.getAdapter().getCount() : 0;
	}

	@Test
	public void localAudioListsDownloadsReloadsAndDeletesOnLongPress() throws IOException {
		// Item 102 is stored and its file placed before MyDownload opens, so the list starts with
		// one row.
		new DBManager(RuntimeEnvironment.getApplication()).insertItems(Arrays.asList(item("102")));
		putMediaFile("102");
		Dictation home = open(Dictation.class);
		MyDownload d = open(MyDownload.class);
		waitUntil(() -> rows(d) == 1);
		DictationDetail a = detail("101");
		// A download from a detail screen reaches the list that is already open, which grows to
		// two rows without being reopened.
		tap(a, R.id.ibtn_dictationDetail_download);
		waitUntil(() -> rows(d) == 2);

		ListView list = d.getListView();
		// populateItems lays out the rows, so getChildAt returns a row view carrying its
		// ItemDetail tag.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		String id = ((ItemDetail) row.getTag(R.id.tagkey_itemDetail)).getId();
		// The long press is sent straight to the listener. The dialog's first item deletes the
		// row's download, after which one row remains and that row's file is gone.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getResources().getStringArray(R.array.array_progress_item)[0],
				shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		waitUntil(() -> rows(d) == 1);
		assertFalse(mediaFile(id).exists());
	}

	@Test
	public void localAudioListsADownloadAfterAnUpgradeThatChangedTheItemsTable() throws IOException {
		// Builds the database an older install would have left: the current schema from onCreate,
		// then the items table replaced by one with four columns and three indexes, at version 9.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(DBConst.DB_NAME, 0, null);
		new DBOpenHelper(RuntimeEnvironment.getApplication()).onCreate(old);
		old.execSQL("DROP TABLE " + DBConst.TABLE_ITEMS); // the items table of an older version, and its indexes
		old.execSQL("CREATE TABLE " + DBConst.TABLE_ITEMS + "(ID INTEGER PRIMARY KEY, Lang VARCHAR(4), ListenLevel INTEGER, cTitle TEXT)");
		for (String column : new String[] { "ID", "Lang", "ListenLevel" })
			old.execSQL("CREATE INDEX item_" + column + "_index ON " + DBConst.TABLE_ITEMS + "(" + column + ")");
		old.setVersion(9);
		// Closed, so the app's own helper opens the file itself.
		old.close();
		// Storing and listing must then work against this older table, and a single row shows that
		// item 102 is found.
		new DBManager(RuntimeEnvironment.getApplication()).insertItems(Arrays.asList(item("102")));
		putMediaFile("102");
		MyDownload d = open(MyDownload.class);
		waitUntil(() -> rows(d) == 1);
	}

	@Test
	public void aDownloadCutOffMidwayLeavesNoFile() {
		// The stream gives 10 000 bytes and then fails, as a connection reset midway would.
		InputStream cut = new InputStream() {
			private int sent;

			@Override
			public int read() throws IOException {
				if (sent++ < 10000)
					return 1;
				throw new IOException("connection reset");
			}
		};
		// write2SDFromInput returns null on the failure, and no partial 101.mp3 may remain.
		assertNull(FileUtil.write2SDFromInput(Const.APP_MEDIA_DIRNAME, "101.mp3", cut));
		assertFalse(mediaFile("101").exists());
	}

	@Test
	public void localAudioSaysWhenFolderIsEmpty() {
		MyDownload d = open(MyDownload.class);
		// The media folder is empty at this point, so the screen shows ll_empty with the
		// no_local_media text.
		waitUntil(() -> shown(d.findViewById(R.id.ll_empty)));
		assertEquals(d.getString(R.string.no_local_media), text(d, R.id.tv_empty));
	}

	@Test
	public void appsDetailTestScreenPlaysAndAfterADownloadGoesOnWithTheLocalFile() {
		// DictationDetailTest is opened with the same extra. Its player is followed from the
		// stream of 101's URL to the local file once that is downloaded.
		DictationDetailTest a = detail(DictationDetailTest.class, item("101"));
		MediaPlayer stream = play(a);
		assertEquals(DataSource.toDataSource("http://api.listenapp.example/media/101.mp3"),
				shadowOf(stream).getDataSource());
		runFor(3000);
		// another item's download, and its delete, leave this player as it is
		DictationDetail other = detail("102");
		tap(other, R.id.ibtn_dictationDetail_download);
		// Waits for the download task and its result on the looper, so the delete tap that follows
		// sees the downloaded state.
		awaitBackgroundTasks();
		tap(other, R.id.ibtn_dictationDetail_delete);
		idle();
		// The same MediaPlayer object, still playing, shows that another item's download and
		// delete did not touch this player.
		assertSame(stream, player(a));
		assertTrue(stream.isPlaying());

		// Downloading this screen's own item swaps in a player that reads the local file and
		// carries on from at least the 3 000 ms already played.
		tap(a, R.id.ibtn_dictationDetail_download);
		awaitBackgroundTasks();
		assertTrue(mediaFile("101").length() > 0);
		MediaPlayer local = player(a);
		assertEquals(DataSource.toDataSource(mediaFile("101").getAbsolutePath()), shadowOf(local).getDataSource());
		assertTrue(local.isPlaying());
		assertTrue(local.getCurrentPosition() >= 3000);

		// a download that ends while the stream still prepares plays the file from the start
		DictationDetailTest b = detail(DictationDetailTest.class, item("102"));
		// No clock runs between the two taps or during the wait, so the stream's 100 ms
		// preparation has not ended when the download completes. isLoading must end false.
		tap(b, R.id.ibtn_dictationDetail_control);
		tap(b, R.id.ibtn_dictationDetail_download);
		awaitBackgroundTasks();
		assertFalse(Const.isLoading);
		assertEquals(DataSource.toDataSource(mediaFile("102").getAbsolutePath()), shadowOf(player(b)).getDataSource());
		assertTrue(player(b).isPlaying());
		assertEquals(0, player(b).getCurrentPosition());
	}

	@Test
	public void incomingCallPausesAndIdleResumesUntilTheScreenCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DictationDetail.class).putExtra(Const.BUNDLE_ITEM_DETAIL, item("101"));
		// The controller is kept, so the test can destroy the activity later.
		ActivityController<DictationDetail> screen = Robolectric.buildActivity(DictationDetail.class, intent).setup();
		MediaPlayer mp = play(screen.get());
		TelephonyManager tm = (TelephonyManager) screen.get().getSystemService(Context.TELEPHONY_SERVICE);
		// setCallState notifies the registered listeners at once, so ringing pauses playback and
		// idle resumes it right after each call.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(mp.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(mp.isPlaying());
		screen.destroy();
		// After destroy, no listener for LISTEN_CALL_STATE may remain. getListenersForFlags is
		// reached on the shadow by reflection.
		Iterable<?> listening = ReflectionHelpers.callInstanceMethod(shadowOf(tm), "getListenersForFlags",
				ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
		assertFalse(listening.iterator().hasNext());
	}

	@Test
	public void storedItemsAreReadBackByIdSkippingUnknownOnes() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		ItemDetail item = item("101");
		db.insertItems(Arrays.asList(item, item("102")));
		item.set("ListenCount", "954");
		// Storing 101 again, now with ListenCount 954, replaces the earlier row: the read returns
		// one item with the new count.
		db.insertItems(Arrays.asList(item));
		// The unknown ID 999 is skipped rather than returned. Asking only for unknown IDs gives an
		// empty list.
		List<ItemDetail> read = db.getItemsByIds(Arrays.asList("101", "999"));
		assertEquals(1, read.size());
		assertEquals("954", read.get(0).getListenCount());
		// The annotation comes back from the database unchanged.
		assertEquals(item.getAnnotation(), read.get(0).getAnnotation());
		assertTrue(db.getItemsByIds(Arrays.asList("999")).isEmpty());
	}
}
