package com.lorvotro.theo2;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvotro.theo2.ContentManager.DBChecker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The host's part that Robolectric does not do for a test: a restart of the app process in the
 * same data folder. A new process has a new, not yet started DB checker thread; then the host
 * creates the application again.
 */
public final class TestHost {
	private TestHost() {
	}

	public static void restart() throws Exception {
		Constructor<DBChecker> ctor = DBChecker.class.getDeclaredConstructor();
		ctor.setAccessible(true);
		Field instance = DBChecker.class.getDeclaredField("instance");
		instance.setAccessible(true);
		((Thread) instance.get(null)).interrupt();
		instance.set(null, ctor.newInstance());
		RuntimeEnvironment.getApplication().onCreate();
	}

	/**
	 * A device names its network ("MOBILE", "WIFI"), which the app sends with each request;
	 * Robolectric's has no name. Registered for all tests in robolectric.properties.
	 */
	@Implements(NetworkInfo.class)
	public static class NamedNetworkInfo extends ShadowNetworkInfo {
		@Implementation
		protected String getTypeName() {
			return ConnectivityManager.getNetworkTypeName(getType());
		}
	}
}
