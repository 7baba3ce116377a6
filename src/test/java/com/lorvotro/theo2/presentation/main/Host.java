/*
 * Helpers for the main-window tests. They start MainActivity, click only visible and enabled views
 * and then idle, open drawer entries, find the page on top and the dialogs shown, and read their
 * texts. settle draws a second of frames so animations finish, and newLearner puts back the Theo
 * statics after each test.
 */
package com.lorvotro.theo2.presentation.main;

import static org.junit.Assert.assertTrue;
import static com.lorvotro.theo2.TestHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Language;
import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


/**
 * The host's part for the main-window tests: what a user does on the screens, and the learner a
 * new process starts with.
 */
final class Host {
	/**
	 * Static helpers only; the class has no instances.
	 */
	private Host() {
	}

	/**
	 * App statics outlive a test in one JVM; called after each test, this puts back the learner a
	 * new process starts with.
	 */
	static void newLearner() {
		// DEMO activation, an empty name, no extension, the second class slot empty and the first
		// set to the default class, and the default language.
		Theo.Activation = TheoCore.ActivationState.DEMO;
		Theo.setUsername("");
		Theo.setFSExtension(false);
		Theo.setFSK(1, LicenseClass.EMPTY);
		Theo.setFSK(0, LicenseClass.getdefault());
		Theo.setLanguage(Language.getDefaultLanguage());
		Theo.setReferenceDates();
	}

	static MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}


	/**
	 * Lets an animation such as the drawer's run to its end: the host draws one second of frames
	 * (Robolectric's window has no surface that would draw them).
	 */
	static void settle(Activity a) {
		View decor = a.getWindow().getDecorView();
		// The bitmap matches the decor's size, so the window must already be laid out with a
		// nonzero width and height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms, about one second of animation, each followed by a draw so that
		// draw-driven animations move on.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	static void click(View v) {
		// performClick alone would also click a hidden or disabled view; this fails instead and
		// names the view.
		assertTrue("not clickable: " + v, v.isShown() && v.isEnabled());
		v.performClick();
		idle();
	}

	static void click(MainActivity a, int id) {
		click(a.findViewById(id));
	}

	/** Opens the drawer on the start screen and picks one of its entries. */
	static View fromDrawer(MainActivity a, int item) {
		click(a, R.id.main_header_menu);
		settle(a);
		// The drawer is settled after opening and again after the pick, so its closing animation
		// does not hide the new page.
		click(a, item);
		settle(a);
		return page(a);
	}



	/** The page shown in the activity's content area. */
	static View page(MainActivity a) {
		ViewGroup content = a.findViewById(R.id.mn_content);
		// The last child is the one drawn on top, so a page added over another is the one
		// returned.
		return content.getChildAt(content.getChildCount() - 1);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The last shown dialog of that type (start-up shows several at once). */
	static Dialog dialog(Class<? extends Dialog> type) {
		Dialog found = null;
		// Walks every dialog shown so far and keeps the last one of the type; returns null when
		// none matches.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (type.isInstance(d))
				found = d;
		return found;
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
