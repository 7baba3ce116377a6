/*
 * Starts the replacement server once for the class and builds MainActivity under Robolectric with
 * native graphics. It then drains the main looper so that posted work has run, draws the window's
 * decor view into a bitmap, writes the bitmap as a PNG, and prints the header text. The server is
 * up before the activity exists because JUnit runs the class setup before the test.
 */
package com.lorvotro.theo2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorvotro.theo2.presentation.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the host's part of a start. The server replacement comes up first,
 * then Robolectric creates Theo_APP from the manifest and launches MainActivity; the window is
 * saved as target/screenshots/start.png and the header text printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Static because JUnit's class-level setup and teardown methods are static and share this
	 * reference.
	 */
	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start(new File("target/stubs-data"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so setup() and the looper drain must
		// come first; Bitmap.createBitmap rejects a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		// Creates the folder first, since FileOutputStream cannot create missing parent folders.
		dir.mkdirs();
		// try-with-resources closes the file even when compress throws.
		try (OutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("header: " + ((TextView) activity.findViewById(R.id.main_header_fsk)).getText());
	}
}
