/*
 * Models process boundaries that Robolectric does not. newProcess waits for the app's in-flight
 * requests to drain, stops its DB checker and media downloader threads, and puts a fresh,
 * unstarted DBChecker into its static instance field through reflection. restart and FreshProcess
 * call newProcess before the application's onCreate, so each app start sees that new state.
 * waitUntil and idle pump the main looper for background work that posts back to it.
 */
package com.lorvotro.theo2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorvotro.theo2.ContentManager.DBChecker;
import com.lorvotro.theo2.ContentManager.MediaDownloader;
import com.lorvotro.theo2.HTTPClient.Http_Connection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric does not do for a test: a new app process, in which the DB
 * checker thread is new and not yet started, and a restart of the app in the same data folder.
 */
public final class TestHost {
	private TestHost() {
	}

	/**
	 * The old app process ends: its requests finish (here: are waited for), its DB checker and
	 * media downloader threads stop. The new process has a DB checker thread not yet started.
	 */
	public static void newProcess() throws Exception {
		// 400 rounds of 50 ms give at most 20 s; if requests are still open after that, shutdown
		// goes on regardless.
		for (int i = 0; i < 400 && !serverIdle(); i++)
			Thread.sleep(50);
		MediaDownloader.stopit();
		// All live threads are scanned because the test holds no reference to them; the join is
		// bounded at 10 s so that a thread ignoring the interrupt cannot hang the test.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof DBChecker || t instanceof MediaDownloader) {
				t.interrupt();
				t.join(10000);
			}
		// The declared no-argument constructor is used through reflection so that the static
		// instance field holds a new object in place of the interrupted thread.
		Constructor<DBChecker> ctor = DBChecker.class.getDeclaredConstructor();
		ctor.setAccessible(true);
		Field instance = DBChecker.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, ctor.newInstance());
	}

	/** The app starts again in a new process with the same data folder. */
	public static void restart() throws Exception {
		newProcess();
		// onCreate runs again on the same application object, so the data folder stays the same.
		RuntimeEnvironment.getApplication().onCreate();
	}

	/**
	 * For classes with several tests: Robolectric creates the application anew for each test in one
	 * JVM, and each such start is a new process.
	 */
	public static class FreshProcess extends Theo_APP {
		@Override
		public void onCreate() {
			try {
				newProcess();
			} catch (Exception e) {
				// onCreate cannot throw checked exceptions, so failures are wrapped.
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 20 s for a background job, idling the main looper, where the app's handlers post. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 s bound; the idle and the check after the loop catch a
		// job that finished during the last sleep.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** True while no request of the app to its servers is in flight. */
	public static boolean serverIdle() {
		try {
			Field connections = Http_Connection.class.getDeclaredField("connections");
			connections.setAccessible(true);
			// The field is static, so it is read with a null receiver; a missing field surfaces as
			// IllegalStateException.
			return ((Set<?>) connections.get(null)).isEmpty();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A device names its network ("MOBILE", "WIFI"), which the app sends with each request;
	 * Robolectric's has no name. Registered for all tests in robolectric.properties.
	 */
	@Implements(NetworkInfo.class)
	public static class NamedNetworkInfo extends ShadowNetworkInfo {
		@Implementation
		protected String getTypeName() {
			// The name is derived from the type, so TYPE_WIFI yields "WIFI".
			return ConnectivityManager.getNetworkTypeName(getType());
		}
	}
}
