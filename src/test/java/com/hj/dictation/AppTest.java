/*
 * Gives every screen test a common starting point. Before each test it starts and resets the local
 * ListenServer, clears the static login, search and loading state and the cached DBOpenHelper
 * handles, and empties FileUtil's files, so no test depends on what an earlier one left. The
 * helpers drive Robolectric's main looper from the test thread: waitUntil polls a condition
 * between idles, awaitBackgroundTasks builds on it to drain the serial AsyncTask queue, and runFor
 * moves the paused clock on. The rest open activities, read started intents, toasts and view
 * texts, tap list rows and set network states.
 */
package com.hj.dictation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.dictation.db.DBOpenHelper;
import com.hj.dictation.view.DictationDetail;
import com.hj.stub.server.ListenServer;
import com.hj.utils.Const;
import com.hj.utils.FileUtil;
import com.quavivik.widget.registration.RegConst;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the phone is set up, the service stand-in answers from its data files,
 * and the app's process-wide state is as after a fresh install.
 */
@RunWith(PhoneRunner.class)
public abstract class AppTest {
	/**
	 * Set anew in setUpPhone before each test, so subclasses can check what the app sent during
	 * that test, such as its stat posts.
	 */
	protected ListenServer server;

	@Before
	public void setUpPhone() {
		server = Phone.setUp();
		// Robolectric keeps the app's static fields from one test to the next; a new install has none.
		RegConst.isLogin = false;
		RegConst.userId = "";
		RegConst.userName = "";
		Const.isLoading = false;
		Const.isRefresh = false;
		Const.SEARCH_LANG = -1;
		Const.SEARCH_LEVEL = "-1";
		DictationDetail.STATUS = Const.FLAG_DISENABLED;
		// The helper and its two cached databases are cleared, so the next use opens the database
		// again rather than reusing a handle from an earlier test.
		ReflectionHelpers.setStaticField(DBOpenHelper.class, "helper", null);
		ReflectionHelpers.setStaticField(DBOpenHelper.class, "sqLite_Wirte_Database", null);
		ReflectionHelpers.setStaticField(DBOpenHelper.class, "sqLite_Read_Database", null);
		// Each test starts with none of the files an earlier test wrote, such as downloaded mp3s.
		FileUtil.delAllFile();
	}

	/** Runs the main looper, while the app's background threads work, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// At most 1000 rounds of an idle plus a 10 ms sleep, which is about ten seconds of wall
		// time plus the idles' own time, before the test fails.
		for (int i = 0; i < 1000; i++) {
			// Idling before the check lets posted callbacks, such as an AsyncTask's result, run
			// first. The sleep gives background threads time, because they do not run on the
			// looper.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with an unchecked exception, so callers need no
				// throws clause.
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting");
	}

	/** Waits until every AsyncTask started so far has ended (they run one after another), and shows their results. */
	protected static void awaitBackgroundTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs its tasks one at a time in the order queued, so this marker runs
		// only after every task queued on it earlier has finished its background work.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitUntil(done::get);
		// The marker becomes true on a background thread, but the last task's result is posted to
		// the main looper. One more idle delivers that result.
		idle();
	}

	/** Runs what is due on the main looper, such as a dialog button's click. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the phone's clock run on, for players and delayed messages. */
	protected static void runFor(long ms) {
		// idleFor moves the paused looper's clock forward and runs each message as it falls due.
		// The shadow MediaPlayer's position and the app's delayed updates advance by ms with no
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views exist and are attached before the test reads them.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		// Opens cls with an explicit intent that carries no extras.
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** The next activity that the app asked Android to start, or null. */
	protected static Intent nextStarted() {
		// Each call takes the intent off the shadow application's queue, so the next call returns
		// the intent after it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps a list's row, as the user's finger would. */
	protected static void tapRow(ListView list, int position) {
		// The row view comes fresh from the adapter, not from the list's laid-out children, so a
		// row can be tapped before the list has laid out. The position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Sets a network of the phone (TYPE_MOBILE, TYPE_WIFI) to a state, or takes it away (null): a phone without that radio. */
	protected static void setNetwork(int type, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only CONNECTED maps to a connected detailed state. Any other state, for example
		// CONNECTING, is reported as DISCONNECTED in detail and keeps the given coarse state.
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		// Null network info removes that type from the shadow ConnectivityManager. Every network
		// that is set gets subtype 0 and is marked available.
		shadowOf(cm).setNetworkInfo(type, state == null ? null : ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
	}

	protected static String latestToast() {
		// Text of the most recently shown toast, from Robolectric's record of toasts.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		// Fails with a ClassCastException when the view with this id is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(View view) {
		// Checks only the view's own flag, so a VISIBLE view inside a hidden parent still counts
		// as shown. showsText, by contrast, uses isShown.
		return view.getVisibility() == View.VISIBLE;
	}

	/** Whether some shown TextView below root holds exactly this text. */
	protected static boolean showsText(View root, String text) {
		// isShown requires the view and all its ancestors to be visible, so a hidden subtree is
		// skipped as a whole.
		if (!root.isShown()) {
			return false;
		}
		// The whole text must match, not just a part. A Button showing "OK" matches "OK" but not
		// "O", because Button is a TextView.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		// The search goes depth first in child order, and the first match ends it.
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (showsText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
