/*
 * Runs pictures and videos through the app's real download against the replacement server. A
 * custom default ProxySelector holds every connection to host media.example until the shared gate
 * latch is counted down. SlowMediaPhone creates a closed gate at each app start, so a test first
 * sees media in progress and then opens the gate itself; the After method opens it in any case and
 * waits until no download runs. The picture test follows a question's picture from loading through
 * full screen, pinch zoom and panning, and again through the error repeat. The video test supplies
 * the surface and the media timing that Robolectric lacks.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import static com.lorvotro.theo2.TestHost.idle;
import static com.lorvotro.theo2.TestHost.waitUntil;
import static com.lorvotro.theo2.presentation.learning.coach.CoachHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.presentation.learning.MediaOverlayActivity;
import com.lorvotro.theo2.presentation.main.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.ReplacementServer;

/** J7 media in the coach: pictures and videos come from the replacement server through the app's own download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoachMediaTest.SlowMediaPhone.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures for real
public class CoachMediaTest {
	/**
	 * Serves as the server's data folder and is deleted after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static ReplacementServer server;
	/** A slow network: the media host answers only once the test opens the gate. */
	private static volatile CountDownLatch gate;
	/**
	 * Kept so that the JVM-wide default can be restored, since setDefault affects every later test
	 * in the same JVM.
	 */
	private static ProxySelector direct;

	/** Each app start finds the media host on hold. */
	public static class SlowMediaPhone extends CoachHost.Phone {
		@Override
		public void onCreate() {
			// Created before super.onCreate, so the gate already exists for any download that the
			// start begins.
			gate = new CountDownLatch(1);
			super.onCreate();
		}
	}

	@After
	public void openGate() throws InterruptedException {
		// countDown on a latch that is already open does nothing, so tests that opened the gate
		// themselves are not affected.
		gate.countDown();
		waitUntil(() -> !ContentManager.isMediaDownloadRunning()); // no download runs on into the next test
	}

	@BeforeClass
	public static void startServer() throws Exception {
		new File(tmp.getRoot(), "db").mkdirs(); // offers no newer content DB
		server = ReplacementServer.start(tmp.getRoot());
		direct = ProxySelector.getDefault();
		// Only media.example waits at the gate; every other host connects directly through
		// Proxy.NO_PROXY.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				try {
					if (uri.getHost().equals("media.example"))
						gate.await();
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the connection goes ahead without
					// waiting, so a stopped download thread is not left blocked on the latch.
					Thread.currentThread().interrupt();
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		ProxySelector.setDefault(direct);
		server.stop();
	}

	@Test
	public void pictureArrivesAndOpensFullScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		click(main, R.id.start_topics);
		// In topic 2, a right answer followed by OK twice (check, then next) reaches the second
		// question, whose picture is still held at the gate.
		CoachActivity c = topic(main, 2);
		answer(c, true);
		click(c, R.id.answerbar_ok);
		click(c, R.id.answerbar_ok);

		// the picture is still on its way: the progress shows, then the picture fills in
		Question q = shown(c);
		assertEquals("1.2.01-002", q.ID);
		View media = page(c).findViewById(R.id.media_container);
		assertEquals(View.VISIBLE, media.findViewById(R.id.coach_media_progress).getVisibility());
		gate.countDown();
		waitUntil(() -> media.findViewById(R.id.coach_media_progress).getVisibility() == View.GONE);
		// Native graphics mode decodes the real image, so 640 is the downloaded picture's pixel
		// width.
		assertEquals(640, picture(media).getWidth());

		// a double tap opens it full screen
		doubleTap(media);
		MediaOverlayActivity full = started(c, MediaOverlayActivity.class);
		assertEquals(640, picture(full.findViewById(R.id.overlay_image)).getWidth());
		assertEquals(View.GONE, full.findViewById(R.id.media_resize).getVisibility());

		// two fingers spread to zoom in, then one finger moves the picture just as far as it moves
		View zoom = full.findViewById(R.id.overlay_image);
		float m = zoom.getWidth() / 2f;
		touch(zoom, MotionEvent.ACTION_DOWN, m - 120);
		// The second finger is pointer index 1, encoded into the action by
		// ACTION_POINTER_INDEX_SHIFT.
		touch(zoom, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, m - 120, m + 120);
		// The fingers spread from 240 apart to 480 apart around the centre; with a width of 1000
		// they go from 380/620 to 260/740, doubling their distance.
		touch(zoom, MotionEvent.ACTION_MOVE, m - 140, m + 140);
		touch(zoom, MotionEvent.ACTION_MOVE, m - 240, m + 240);
		touch(zoom, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, m - 240, m + 240);
		touch(zoom, MotionEvent.ACTION_UP, m - 240);
		// The translation after the zoom is the baseline; a one-finger drag of 30 px must then add
		// 30, within 0.5.
		float zoomed = shift(full);
		touch(zoom, MotionEvent.ACTION_DOWN, m);
		touch(zoom, MotionEvent.ACTION_MOVE, m + 30);
		touch(zoom, MotionEvent.ACTION_UP, m + 30);
		assertEquals(zoomed + 30, shift(full), 0.5f);
		click(full, R.id.overlay_close);
		assertTrue(full.isFinishing());

		// also for the same question when the coach repeats the errors
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the beep
		answer(c, false);
		click(c, R.id.answerbar_ok);
		waitOutLock();
		click(c, R.id.answerbar_ok);
		click(c, R.id.answerbar_close);
		click(c, R.id.summary_coach_toerrors);
		// The error repeat shows the very same Question object, so its downloaded picture is
		// reused.
		assertSame(q, shown(c));
		// Full screen opens here through the resize control instead of a double tap.
		click(page(c).findViewById(R.id.media_resize));
		full = started(c, MediaOverlayActivity.class);
		assertEquals(640, picture(full.findViewById(R.id.overlay_image)).getWidth());
	}

	@Test
	public void videoPlaysWithStartAndStopPictures() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// Records every data source that a player opens and gives each one a length of 200 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(200, 0); // a 0.2 s video
		});
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		click(main, R.id.start_topics);
		CoachActivity c = topic(main, 12);
		// The gate opens at once; this test only waits for the progress view to disappear.
		gate.countDown();
		View media = page(c).findViewById(R.id.media_container);
		waitUntil(() -> media.findViewById(R.id.coach_media_progress).getVisibility() == View.GONE);
		assertEquals(TheoCore.QuestionType.Video, shown(c).qType);
		assertEquals(View.VISIBLE, media.findViewById(R.id.media_start).getVisibility());
		assertEquals(View.VISIBLE, page(c).findViewById(R.id.videocontrol_container).getVisibility());
		// The pixel at (5, 5) of the shown image serves as a fingerprint of the start picture.
		int start = picture(media).getPixel(5, 5);

		// the device's compositor hands the video view its surface; Robolectric has none, so the test does
		TextureView video = media.findViewById(R.id.media_video);
		// Texture name 0; passing the surface to the view and its listener stands in for the
		// compositor's call.
		SurfaceTexture surface = new SurfaceTexture(0);
		video.setSurfaceTexture(surface);
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, video.getWidth(), video.getHeight());
		idle();
		// The player opens the video only once its surface is available, so exactly one data
		// source is recorded.
		assertEquals(1, played.size());

		// a tap plays it; at its end the stop picture shows
		Thread.sleep(25);
		long t = SystemClock.uptimeMillis();
		media.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		media.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Down and up 50 ms apart, then 400 ms of looper time, longer than the double-tap timeout,
		// so the tap counts as a single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the tap is no double tap
		assertEquals(View.GONE, media.findViewById(R.id.media_start).getVisibility());
		// Another 400 ms runs past the 200 ms video, so playback has ended and the bar reads 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		SeekBar progress = page(c).findViewById(R.id.videocontrol_progress);
		assertEquals(1000, progress.getProgress());
		int stop = picture(media).getPixel(5, 5);
		assertNotEquals(start, stop);

		// the controls jump to the start and the stop picture
		click(page(c).findViewById(R.id.videocontrol_start));
		assertEquals(start, picture(media).getPixel(5, 5));
		assertEquals(0, progress.getProgress());
		click(page(c).findViewById(R.id.videocontrol_end));
		assertEquals(stop, picture(media).getPixel(5, 5));
	}

	private static Bitmap picture(View media) {
		// Assumes the image view holds a BitmapDrawable, which the cast requires.
		return ((BitmapDrawable) ((ImageView) media.findViewById(R.id.media_image)).getDrawable()).getBitmap();
	}

	/** A touch event at mid height of v, a finger at each x. */
	private static void touch(View v, int action, float... x) {
		// Pointer ids run 0..n-1 in array order, so each finger's index and id are the same.
		MotionEvent.PointerProperties[] id = new MotionEvent.PointerProperties[x.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[x.length];
		for (int k = 0; k < x.length; k++) {
			id[k] = new MotionEvent.PointerProperties();
			id[k].id = k;
			at[k] = new MotionEvent.PointerCoords();
			at[k].x = x[k];
			at[k].y = v.getHeight() / 2f;
		}
		long t = SystemClock.uptimeMillis();
		// The full form of obtain: meta and button state 0, precision 1 in x and y, device 0, no
		// edge flags, source touchscreen, no flags; all fingers share one timestamp.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x.length, id, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** How far the shown picture is moved to the right. */
	private static float shift(MediaOverlayActivity full) {
		// The image matrix holds its x translation at MTRANS_X.
		float[] values = new float[9];
		((ImageView) full.findViewById(R.id.media_image)).getImageMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Down, up, down, up at 0, 60, 120 and 180 ms, all at the centre, inside the double-tap
		// window.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], x, y, 0));
		idle();
	}
}
