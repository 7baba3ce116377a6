/*
 * Shows the current question's picture or video full-screen in landscape, and decides how taps,
 * back and playback end close it, based on a MEDIACONTEXT passed in the intent extras. onCreate
 * reads that context and switches to PICTURE when the current question has no video. It then loads
 * the media into the CTRL_Media view and registers this activity as its listener, and every
 * callback switches on the same field. In TEST the video starts at once, no close button is shown,
 * and taps and back do nothing; only playback completion counts the play and closes. Pause and
 * resume are passed on to the media view, and finish also finishes it.
 */
package com.lorvotro.theo2.presentation.learning;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.CTRL_Media;
import com.lorvotro.theo2.presentation.CustomView.OnMediaListener;

public class MediaOverlayActivity extends AppCompatActivity implements OnMediaListener {
	public static final String MEDIACONTEXT_KEY = "MEDIACONTEXT_KEY";

	public enum MEDIACONTEXT {
		TEST, EXERCISE, PICTURE
	}

	private MEDIACONTEXT mediacontext;
	private CTRL_Media ctrl_media_overlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Callers store a MEDIACONTEXT value under MEDIACONTEXT_KEY; it comes back as a
		// Serializable and is cast to the enum.
		mediacontext = (MEDIACONTEXT) getIntent().getExtras().getSerializable(MEDIACONTEXT_KEY);
		TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mediacontext = " + mediacontext);

		Question question = Theo.getQS().Current();
		// A question without video is always shown as a still picture, whatever context the caller
		// asked for, so the TEST and EXERCISE video handling never applies to it.
		if (!question.hasVideo()) {
			mediacontext = MEDIACONTEXT.PICTURE;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.fragment_media_overlay);
		ctrl_media_overlay = (CTRL_Media) findViewById(R.id.overlay_image);
		ctrl_media_overlay.setOnVideoClickListener(this);
		// The second argument is true only in EXERCISE, the one context that also attaches video
		// controls below.
		ctrl_media_overlay.setMedia(question, mediacontext == MEDIACONTEXT.EXERCISE);
		findViewById(R.id.media_resize).setVisibility(View.GONE);

		switch (mediacontext) {
			case TEST:
				findViewById(R.id.overlay_close).setVisibility(View.GONE);
				ctrl_media_overlay.startVideo();
				break;
			case EXERCISE:
				// There is no break here, so EXERCISE attaches the video controls and then runs
				// the PICTURE case, which shows the close button and wires it to finish.
				ctrl_media_overlay.setVideoControl((ViewGroup) findViewById(R.id.videocontrol_container), true);
			case PICTURE:
				findViewById(R.id.overlay_close).setVisibility(View.VISIBLE);
				findViewById(R.id.overlay_close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				break;
		}

		TheoLog.debug(Log_Channel.CONTROL_MEDIA, "ctrl_media_overlay = " + ctrl_media_overlay);
	}

	@Override
	public void onMediaStart(boolean started) {

	}

	/**
	 * Reaktion auf Video-Click
	 */
	@Override
	public void onVideoClicked(CTRL_Media sender) {
		switch (mediacontext) {
			case TEST:
				break;
			case EXERCISE:
				// In EXERCISE a tap replays the video. The exception is an unevaluated question
				// whose play count has reached Theo.MaxVideoPlay: with a maximum of 2 and two
				// plays counted, the tap closes the overlay instead.
				if (Theo.getQS().Current().videoPlayCount >= Theo.MaxVideoPlay &&
						!Theo.getQS().Current().isEvaluated) {
					finish();
					break;
				} else {
					ctrl_media_overlay.startVideo();
					break;
				}
			case PICTURE:
				finish();
				break;
		}
	}

	@Override
	public void onVideoDoubleClicked(CTRL_Media sender) {
		switch (mediacontext) {
			case TEST:
				break;
			case EXERCISE:
				finish();
				break;
			case PICTURE:
				finish();
				break;
		}
	}

	@Override
	public void onMediaCompletion(CTRL_Media sender) {
		switch (mediacontext) {
			case TEST:
				// Only a TEST playback that runs to the end adds to videoPlayCount, and that is
				// the count the EXERCISE tap limit checks.
				Theo.getQS().Current().videoPlayCount++;
				finish();
				break;
			case EXERCISE:
				break;
			case PICTURE:
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TheoLog.debug(Log_Channel.CONTROL_MEDIA, "ctrl_media_overlay = " + ctrl_media_overlay);
		if (ctrl_media_overlay != null) {
			TheoLog.debug(Log_Channel.CONTROL_MEDIA, "ctrl_media_overlay = " + ctrl_media_overlay);
			ctrl_media_overlay.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TheoLog.debug(Log_Channel.CONTROL_MEDIA, "ctrl_media_overlay = " + ctrl_media_overlay);
		if (ctrl_media_overlay != null) {
			ctrl_media_overlay.resume();
		}

		// The fullscreen flag is set again on every resume, not just once in onCreate.
		MediaOverlayActivity.this.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

	}

	@Override
	public void finish() {
		TheoLog.debug(Log_Channel.CONTROL_MEDIA, "");
		super.finish();
		// The media view is finished after the activity's own finish; the null check covers a
		// finish that comes before the view was looked up.
		if (ctrl_media_overlay != null) {
			ctrl_media_overlay.finish();
		}
		findViewById(R.id.media_resize).setVisibility(View.VISIBLE);
		findViewById(R.id.media_resize).bringToFront();
	}

	@Override
	public void onBackPressed() {
		// In TEST, back is ignored, so the overlay closes only when playback completes.
		switch (mediacontext) {
			case TEST:
				break;
			case EXERCISE:
				finish();
				break;
			case PICTURE:
				finish();
			default:
				break;
		}
	}
}
