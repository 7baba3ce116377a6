/*
 * Helpers that drive the coach screens under Robolectric. Phone extends FreshProcess, so every app
 * start is also a new process, and it sets mounted storage and a connected Wi-Fi network before
 * super.onCreate, so the app start already sees them. click, swipe, tick and answer wait at least
 * 25 ms of wall-clock time before each input and then drain the main looper. This keeps inputs
 * apart by more than the coach's 20 ms tap filter and lets their posted effects run before the
 * next assertion. page, shown and find locate the current question page and the views on it.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import static org.junit.Assert.assertTrue;
import static com.lorvotro.theo2.TestHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.presentation.main.CTRL_TopicButton;
import com.lorvotro.theo2.presentation.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The host's part for the coach tests: a new app process on a phone with its storage mounted and
 * Wi-Fi on, so that the app's own media download runs.
 */
public final class CoachHost {
	private CoachHost() {
	}

	public static class Phone extends TestHost.FreshProcess {
		@Override
		public void onCreate() {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// The network is built as connected and available, with type TYPE_WIFI, which
			// NamedNetworkInfo turns into the name "WIFI".
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
			super.onCreate();
		}
	}

	/** A tap, a little later than the one before (the coach drops taps closer than 20 ms). */
	static void click(View v) throws InterruptedException {
		// performClick does not check visibility or enabled state itself, so the assert keeps a
		// test from tapping a view that a user could not reach.
		assertTrue("not clickable: " + v, v.isShown() && v.isEnabled());
		// 25 ms is more than the 20 ms limit even when two clicks follow each other directly.
		Thread.sleep(25);
		v.performClick();
		idle();
	}

	static void click(Activity a, int id) throws InterruptedException {
		click(a.findViewById(id));
	}

	/** The activity that a click in {@code from} started, set up by Robolectric. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		// Each call takes the next queued intent from the shadow, so every started activity is
		// consumed once; only its class name is compared.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(type + " not started by " + intent, intent.getComponent().getClassName().equals(type.getName()));
		// The same intent goes to buildActivity, so the new activity receives the extras that the
		// click put in.
		T a = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return a;
	}

	/** Waits out the second a wrong answer locks the coach (wall clock) and hides its OK button (looper). */
	static void waitOutLock() throws InterruptedException {
		// Both clocks must advance: the sleep for the lock's wall-clock check, idleFor for the
		// button's delayed post; either one alone leaves half of the lock in place.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A finger drawn across the pager, to the left (forward) or to the right (back). */
	static void swipe(CoachActivity c, boolean forward) throws InterruptedException {
		Thread.sleep(25);
		QuestionPager p = c.pager;
		// With a width of 1000, forward gives from 900 and to 100, back gives from 100 and to 900,
		// both at 80 % of the height.
		float y = p.getHeight() * 0.8f, from = p.getWidth() * (forward ? 0.9f : 0.1f), to = p.getWidth() - from;
		long t = SystemClock.uptimeMillis();
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Ten moves 10 ms apart, each a tenth of the way: forward on width 1000 runs 820, 740, …
		// 100, and the up event follows at 110 ms.
		for (int i = 1; i <= 10; i++)
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
		// One second of looper time lets work posted by the gesture run before the caller checks
		// the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static CoachContentFragment page(CoachActivity c) {
		return c.pager.currentQuestionFragment();
	}

	/** The question on the shown page (a page is tagged with its question). */
	static Question shown(CoachActivity c) {
		return (Question) page(c).getTag();
	}

	/** Taps the tick box of answer i on the shown question. */
	static void tick(CoachActivity c, int i) throws InterruptedException {
		ViewGroup options = page(c).findViewById(R.id.question_ctrl_options);
		click(options.getChildAt(i).findViewById(R.id.learning_your_check));
	}

	/** Ticks the right answers, or every answer (a wrong one among them). */
	static void answer(CoachActivity c, boolean right) throws InterruptedException {
		Question q = shown(c);
		// For isTrue {true, false, true}, right ticks 0 and 2 and wrong ticks 0, 1 and 2; the
		// wrong case only yields a wrong answer if some answer is false.
		for (int i = 0; i < q.isTrue.length; i++)
			if (q.isTrue[i] || !right)
				tick(c, i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Opens topic n on the start screen's topic page; the coach comes up with its unit. */
	static CoachActivity topic(MainActivity main, int n) throws InterruptedException {
		click(find(main.getWindow().getDecorView(), n));
		return started(main, CoachActivity.class);
	}

	/**
	 * Depth-first in child order, returning the first topic button with that number, or null if
	 * none exists.
	 */
	private static View find(View v, int topic) {
		if (v instanceof CTRL_TopicButton && ((CTRL_TopicButton) v).getTopic() == topic)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), topic);
			if (found != null)
				return found;
		}
		return null;
	}

}
