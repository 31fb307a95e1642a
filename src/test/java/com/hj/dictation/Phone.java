/*
 * Sets up Robolectric as the phone the app expects. It starts and resets the ListenServer, marks
 * external storage as mounted, makes every MediaPlayer source report MEDIA_MS of audio, and turns
 * off one sandbox flag so that embedded activities can run. AppTest calls setUp before each test,
 * and StartApp calls it once at its start.
 */
package com.hj.dictation;

import android.os.Environment;

import com.hj.stub.server.ListenServer;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * The phone that the app runs on here: Robolectric, set up as a phone that the app expects (SD
 * card mounted, audio that MediaPlayer can play), with the service stand-in running on this
 * machine. The start (StartApp) and the tests both use it.
 */
public class Phone {
	/** Length that every audio source plays for. */
	public static final int MEDIA_MS = 120000;

	public static ListenServer setUp() {
		ListenServer server = ListenServer.start();
		server.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source gets the same info: 120 000 ms long with a 100 ms preparation delay. For
		// this reason the tests run the clock 200 ms before they expect playback, and their times,
		// such as 5 s of play giving progress 5 of 120, follow from this one length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 100));
		allowEmbeddedActivities();
		return server;
	}

	/**
	 * LocalActivityManager (the pages of Dictation, the tabs of MyDictation) fails on SDK 35 while
	 * the platform flag sandboxActivitySdkBasedContext is on; this phone has it off.
	 */
	private static void allowEmbeddedActivities() {
		try {
			Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
			Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
			Object earlier = ReflectionHelpers.getStaticField(flags, "FEATURE_FLAGS");
			// A proxy installed by an earlier call is left in place, so repeated setUp calls never
			// wrap one proxy in another.
			if (earlier != null && Proxy.isProxyClass(earlier.getClass())) {
				return;
			}
			// Every flag method other than sandboxActivitySdkBasedContext is passed on to the
			// earlier FEATURE_FLAGS object, so only that one flag changes.
			Object off = Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
					(proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext") ? false
							: method.invoke(earlier, args));
			ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", off);
		} catch (ClassNotFoundException e) {
			// If either flag class is absent, setup fails instead of running on a phone with the
			// flag unchanged.
			throw new IllegalStateException(e);
		}
	}
}
