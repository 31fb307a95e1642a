/*
 * Checks the app's start. The splash screen must start ShelvesActivity, finish, end its skip
 * thread and post exactly one stat record. The shelves opened from that intent must list the
 * server's system shelves and the add entry among the user shelves. A second test checks that a
 * remembered login is restored without network only once a user id is saved along with the name
 * and password.
 */
package com.hj.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.hj.dictation.view.ShelvesActivity;
import com.hj.dictation.view.SplashScreen;
import com.hj.dictation_news.R;
import com.quavivik.widget.registration.Login;
import com.quavivik.widget.registration.RegConst;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

	@Test
	public void splashHandsOverToTheShelvesOfDataJson() {
		SplashScreen splash = open(SplashScreen.class);
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda, which can capture only
		// effectively final locals.
		waitUntil(() -> (next[0] = nextStarted()) != null);
		assertEquals(ShelvesActivity.class.getName(), next[0].getComponent().getClassName());
		waitUntil(splash::isFinishing);
		// The thread is found by its class name among all live threads. The test goes on only when
		// no thread of that nested class is still alive.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("SplashScreen$SkipThread")));
		waitUntil(() -> server.getStatPosts().size() == 1);
		assertEquals("a_txk_news", server.getStatPosts().get(0).get("source"));

		// The shelves are opened with the same intent the splash screen started, so they get the
		// extras Android would have passed.
		ShelvesActivity shelves = open(ShelvesActivity.class, next[0]);
		View system = shelves.findViewById(R.id.gv_shelves_system);
		for (String name : new String[] { "每日英语听力", "日语新闻听写", "法语生活对话", "韩语入门听力" }) {
			assertTrue(name, showsText(system, name));
		}
		assertTrue(showsText(shelves.findViewById(R.id.gv_shelves_user), shelves.getString(R.string.add_pro)));
	}

	@Test
	public void aRememberedLoginIsRestoredOnlyWhenNamePasswordAndIdAreAllSaved() {
		Context app = RuntimeEnvironment.getApplication();
		// At first only the remember flag, the name and the password are saved, with no user id,
		// so the login must stay off.
		app.getSharedPreferences(RegConst.APP_FLAG, Context.MODE_PRIVATE).edit()
				.putBoolean(RegConst.PREFS_IS_REMEMBER, true).putString(RegConst.PREFS_USERNAME, "demo")
				.putString(RegConst.PREFS_PASSWORD, "demo123").commit();
		new Login(app).autoLoginWithoutNetwork();
		assertFalse(RegConst.isLogin);

		// The id is added to the same preferences file on top of the earlier entries. With all
		// three saved, the restore sets the login, id and name.
		app.getSharedPreferences(RegConst.APP_FLAG, Context.MODE_PRIVATE).edit()
				.putString(RegConst.PREFS_USERID, "1001").commit();
		new Login(app).autoLoginWithoutNetwork();
		assertTrue(RegConst.isLogin);
		assertEquals("1001", RegConst.userId);
		assertEquals("demo", RegConst.userName);
	}
}
