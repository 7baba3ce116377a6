/*
 * Drives the mock exam through its real views under Robolectric. Each test taps from the start
 * screen through the trial-exam warning, then builds ExamActivity from the intent the start screen
 * fired. It answers, marks, moves, plays films and hands in, then checks the shared Theo state and
 * the screens. One replacement server serves the whole class for syncs and film downloads. Wi-Fi
 * and a media player are set before every test. An after-hook puts back the Theo statics that
 * survive between tests. The helpers space taps apart and run the main looper so that posted work
 * lands before each assertion.
 */
package com.lorvotro.theo2.presentation.learning.examination;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.ExamAttributes;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.presentation.learning.MediaOverlayActivity;
import com.lorvotro.theo2.presentation.main.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import server.ReplacementServer;

/** J5: the mock exam as a learner takes it, from the start screen's exam button. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS serves the replacement server in this JVM
public class ExamActivityTest {
	/**
	 * Shared by every test: started once before the class and stopped once after it.
	 */
	private static ReplacementServer server;
	/**
	 * Set by openExam and left null until then; it is kept so that tests can pause and resume the
	 * exam as the system would.
	 */
	private ActivityController<ExamActivity> examScreen;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server's files live in a fresh temporary folder, so no test sees another run's data.
		server = ReplacementServer.start(Files.createTempDirectory("exam-server").toFile());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The host's part: the phone is on Wi-Fi, and its media player plays the films. */
	@Before
	public void wifiAndPlayer() {
		// A connected, available Wi-Fi network with subtype 0, installed as the active network so
		// that network checks in the app see it as online.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// Every data source reports a 200 ms film with no preparation delay, so a film started in
		// the video test has ended by the following idle(300).
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/**
	 * Robolectric keeps app statics between the tests of a class: the next test is a new app process,
	 * with a DB checker not yet started and a fresh learner.
	 */
	@After
	public void newProcess() throws Exception {
		TestHost.newProcess();
		// The first test expects 5 at its start, and the warning text is built from this value.
		Theo.TrialTestLimit = 5;
		Theo.Activation = TheoCore.ActivationState.DEMO;
		Theo.TestHistory.clear();
		Theo.TestCount = 0;
		Theo.LastSynchronisationDate = new Date(); // as the class loads: no sync on the first resume
	}

	private static void idle(long millis) {
		// Advances the main looper's virtual clock by the given span and runs every task due
		// within it; idle(0) runs only the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A tap, a moment after the last one: the exam drops taps closer than 20 ms (wall clock). */
	private static void tap(View v) throws InterruptedException {
		// Real time, not looper time: 25 ms is more than the 20 ms the exam needs between taps, so
		// back-to-back taps in a loop are all accepted.
		Thread.sleep(25);
		idle(100);
		// performClick returns true only when a click listener is attached, so tapping a view that
		// reacts to nothing fails the test here.
		assertTrue(v.performClick());
		// Runs what the click posted, such as a dialog or a screen change, before the caller
		// looks.
		idle(0);
	}

	private static void tap(Activity a, int id) throws InterruptedException {
		tap(a.findViewById(id));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searching from the decor view finds ids anywhere in the window, not just in the content
		// area.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	private static Dialog dialog() {
		// Callers rely on the dialog they want being the newest one shown.
		return ShadowDialog.getLatestDialog();
	}

	private static MainActivity startScreen() {
		// setup() takes the activity through create, start and resume, so its screens are built
		// when this returns.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		return main;
	}

	/** Start screen → exam button → the trial-exam warning → its confirm button → ExamActivity. */
	private ExamActivity openExam(MainActivity main) throws Exception {
		tap(main, R.id.start_exam);
		// The warning states how many trial exams remain; with the limit reset to 5 it must
		// contain "noch 5 Probeprüfungen".
		assertTrue(text(dialog(), R.id.dlg_alert_message).contains("noch " + Theo.TrialTestLimit + " Probepr\u00fcfungen"));
		tap(dialog().findViewById(R.id.dlg_alert_btn3));
		// getNextStartedActivity removes the intent from the queue. The exam is built from that
		// very intent so that any extras the start screen set reach it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ExamActivity.class.getName(), intent.getComponent().getClassName());
		examScreen = Robolectric.buildActivity(ExamActivity.class, intent).setup();
		idle(0);
		return examScreen.get();
	}

	/** Answers the current multiple-choice question: all right boxes, or just the first wrong one. */
	private static void answer(ExamActivity exam, boolean right) throws Exception {
		ViewGroup options = exam.findViewById(R.id.question_ctrl_options);
		// Indexed by the same position as the option views, one entry per box.
		boolean[] isTrue = Theo.getQS().Current().isTrue;
		// With right set, every true box is ticked; otherwise only the first false box is ticked
		// and the loop stops. For isTrue {true,false,false}, a right answer ticks box 0 and a
		// wrong one ticks box 1 only.
		for (int b = 0; b < options.getChildCount(); b++)
			if (isTrue[b] == right) {
				tap(options.getChildAt(b).findViewById(R.id.learning_your_check));
				if (!right) break;
			}
	}

	private static void handIn(ExamActivity exam) throws Exception {
		// The release button asks for confirmation first; btn1 of that dialog hands the exam in.
		tap(exam, R.id.exam_release);
		tap(dialog().findViewById(R.id.dlg_alert_btn1));
	}

	private static int colour(View v) {
		// Holds only for a plain colour background; any other drawable fails the cast.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void trialExamLimitWarnsCountsDownAndBlocksAtZero() throws Exception {
		MainActivity main = startScreen();
		assertEquals(5, Theo.TrialTestLimit);
		ExamActivity exam = openExam(main);
		answer(exam, true);
		handIn(exam);
		// One handed-in exam uses up one trial: 5 becomes 4.
		assertEquals(4, Theo.TrialTestLimit);

		Theo.TrialTestLimit = 0; // the learner has used up the trial exams
		tap(main, R.id.start_exam);
		assertTrue(text(dialog(), R.id.dlg_alert_message).startsWith("Du kannst keine weiteren Probepr\u00fcfungen"));
		// The refusal starts no activity, so the queue of started intents is empty.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void opensWith30QuestionsReferenceNoteAndReferenceDialog() throws Exception {
		ExamActivity exam = openExam(startScreen());
		// 30 questions in total. Offset 20 means indexes 0–19 are base questions and 20–29 are
		// class questions.
		assertEquals(30, Theo.getQS().size());
		assertEquals(20, ExamAttributes.getOffset_extension()); // base questions first
		assertEquals("G", text(exam, R.id.exam_footer_base_txt));
		assertEquals("B", text(exam, R.id.exam_footer_ext_txt));

		assertEquals(View.VISIBLE, exam.findViewById(R.id.coach_referencescreen).getVisibility());
		assertTrue(text(exam, R.id.reference_preextension).contains("Klasse B"));
		tap(exam, R.id.coach_referencescreen_btn);
		assertEquals(View.GONE, exam.findViewById(R.id.coach_referencescreen).getVisibility());
		// Dismissing the note clears this static flag, which is read across the activity class
		// rather than per instance.
		assertFalse(ExamActivity.show_referenceNote);

		tap(exam, R.id.exam_reference);
		assertEquals("Hinweis zum Grundstoff", text(dialog(), R.id.dlg_reference_header));
		tap(dialog().findViewById(R.id.dlg_reference_OK));
		tap(exam, R.id.exam_footer_ext_txt); // the class tab jumps to the first class question
		assertEquals(20, Theo.getQS().getPosition());
		// The reference dialog follows the current position: at index 0 it shows the base header,
		// at index 20 the class header.
		tap(exam, R.id.exam_reference);
		assertEquals("Hinweis zur Klasse B", text(dialog(), R.id.dlg_reference_header));
	}

	@Test
	public void answerMarkNextAndOverviewTabs() throws Exception {
		ExamActivity exam = openExam(startScreen());
		answer(exam, true);
		// A right answer leaves the ticked boxes equal to the true ones, so the check and the
		// truth arrays match element by element.
		assertArrayEquals(Theo.getQS().get(0).isTrue, Theo.getQS().get(0).isChecked);
		// One question of 30 answered leaves 29 open.
		assertEquals("29 Fragen offen", text(exam, R.id.exam_footer_counter));
		tap(exam, R.id.exam_mark);
		assertTrue(Theo.getQS().get(0).isMarked);
		assertEquals("Markierung entfernen", text(exam, R.id.exam_mark));
		// The left compound drawable flags the tab that holds a marked question: question 0 is in
		// the base tab, so only that tab shows it.
		assertTrue(((TextView) exam.findViewById(R.id.exam_footer_base_txt)).getCompoundDrawables()[0] != null);
		assertNull(((TextView) exam.findViewById(R.id.exam_footer_ext_txt)).getCompoundDrawables()[0]);
		tap(exam, R.id.exam_next);
		assertEquals(1, Theo.getQS().getPosition());

		tap(exam, R.id.exam_footer_base_txt);
		GridView base = exam.findViewById(R.id.exam_footer_content_base);
		assertEquals(View.VISIBLE, base.getVisibility());
		// Lets the GridView lay out its tiles; getChildAt returns only tiles that have been laid
		// out.
		idle(0);
		// Tile 0 was answered and marked; tile 1 is untouched.
		View answered = base.getChildAt(0), open = base.getChildAt(1);
		assertEquals(exam.getColor(R.color.exam_correct_green), colour(answered.findViewById(R.id.exam_overview)));
		assertEquals(exam.getColor(R.color.exam_white), colour(open.findViewById(R.id.exam_overview)));
		assertTrue(answered.findViewById(R.id.exam_overview_mark).getBackground() != null);
		assertNull(open.findViewById(R.id.exam_overview_mark).getBackground());
		// Passes tile 0 as the view to reuse for position 1; the adapter must relabel it to the
		// 1-based "2" rather than keep the old text.
		assertEquals("2", text(base.getAdapter().getView(1, answered, base), R.id.exam_overview_txt)); // a tile recycled by scrolling
		base.performItemClick(base.getChildAt(5), 5, 0);
		assertEquals(5, Theo.getQS().getPosition());

		tap(exam, R.id.exam_footer_ext_txt);
		assertEquals(View.GONE, base.getVisibility());
		assertEquals(View.VISIBLE, exam.findViewById(R.id.exam_footer_content_ext).getVisibility());
		// Switching to the class tab also moves to the first class question, index 20.
		assertEquals(20, Theo.getQS().getPosition());
	}

	/** The overview's tab and tile: how a learner moves to a question further on. */
	private static void goTo(ExamActivity exam, int index) throws Exception {
		// Indexes below 20 live in the base grid and the rest in the class grid. For example,
		// index 23 becomes tile 3 of the class grid.
		boolean base = index < 20;
		tap(exam, base ? R.id.exam_footer_base_txt : R.id.exam_footer_ext_txt);
		idle(0);
		GridView grid = exam.findViewById(base ? R.id.exam_footer_content_base : R.id.exam_footer_content_ext);
		int tile = base ? index : index - 20;
		grid.performItemClick(grid.getChildAt(tile), tile, 0);
		assertEquals(index, Theo.getQS().getPosition());
	}

	/**
	 * Scans the pad row by row for a key with exactly this label, treating every row child as a
	 * TextView; an absent label fails with the label as the message.
	 */
	private static View key(ViewGroup pad, String label) {
		for (int r = 0; r < pad.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) pad.getChildAt(r);
			for (int k = 0; k < row.getChildCount(); k++)
				if (label.equals(((TextView) row.getChildAt(k)).getText().toString()))
					return row.getChildAt(k);
		}
		throw new AssertionError(label);
	}

	@Test
	public void numericAnswerWithExamKeypad() throws Exception {
		// In DEMO the exam is always the same set, with no numeric question in the sample catalogue.
		// In FULL it follows progress: two 5-point class questions just answered, it takes the numeric one.
		Theo.Activation = TheoCore.ActivationState.FULL;
		Theo.Index.get("2.1.01-004").updateHistory(false);
		Theo.Index.get("2.2.01-004").updateHistory(false);
		ExamActivity exam = openExam(startScreen());
		int n = 0;
		while (Theo.getQS().get(n).qType != TheoCore.QuestionType.Numeric) n++;
		goTo(exam, n);
		Question q = Theo.getQS().Current();
		// The pad is the container's first child, with rows of keys inside it.
		ViewGroup pad = (ViewGroup) ((ViewGroup) exam.findViewById(R.id.question_numpad_container)).getChildAt(0);
		// The keys build "12,5". C then drops the last character ("12,"), and the clear key
		// empties the input.
		for (String k : new String[] {"1", "2", ",", "5"})
			tap(key(pad, k));
		assertEquals("12,5", q.answerInput[0]);
		tap(key(pad, "C"));
		assertEquals("12,", q.answerInput[0]);
		tap(key(pad, "L\u00f6schen"));
		assertEquals("", q.answerInput[0]);
		tap(key(pad, "1"));
		tap(key(pad, "2"));
		assertTrue(text(exam, R.id.question_answer_text).contains("12"));
		handIn(exam);
		// The input "12" counts as right once the exam is evaluated on hand-in.
		assertTrue(q.isCorrect);
	}

	@Test
	public void videoQuestionIsWatchedAtMostFiveTimesThenTheQuestionOpens() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the media folder's storage
		ExamActivity exam = openExam(startScreen());
		int v = 0;
		while (!Theo.getQS().get(v).hasVideo()) v++;
		goTo(exam, v);
		Question q = Theo.getQS().Current();
		assertEquals(View.GONE, exam.findViewById(R.id.question_text).getVisibility());
		assertEquals(View.VISIBLE, exam.findViewById(R.id.exam_video_ctrl_container).getVisibility());
		// The counter starts at five plays left.
		assertEquals(" 5-", text(exam, R.id.exam_video_count));
		// the downloader found no storage at the start; it tries again after 30 s
		for (int wait = 0; !ContentManager.isMediaReady(q); wait++) {
			assertTrue("film not downloaded", wait < 400);
			Thread.sleep(100);
		}

		for (int play = 1; play <= 5; play++) {
			// Each play opens the full-screen overlay in the exam context, not the learning one.
			tap(exam, R.id.exam_video_start);
			Intent full = shadowOf(exam).getNextStartedActivity();
			assertEquals(MediaOverlayActivity.MEDIACONTEXT.TEST, full.getSerializableExtra(MediaOverlayActivity.MEDIACONTEXT_KEY));
			// Pauses the exam as the covering overlay would, so the resume further down runs the
			// exam's return path.
			examScreen.pause();
			MediaOverlayActivity overlay = Robolectric.buildActivity(MediaOverlayActivity.class, full).setup().get();
			idle(0);
			TextureView film = overlay.findViewById(R.id.media_video);
			// Handing the view a surface and calling its listener starts playback. The 200 ms film
			// then ends within idle(300), and the overlay finishes itself.
			SurfaceTexture surface = new SurfaceTexture(0); // the host: the window's surface is ready
			film.setSurfaceTexture(surface);
			film.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
			idle(300);
			assertTrue(overlay.isFinishing());
			// Each play counts once: after play n the count is n.
			assertEquals(play, q.videoPlayCount);
			examScreen.resume();
			idle(0);
		}
		// After five plays the zero-count note shows, and the start button is hidden but keeps its
		// space.
		assertEquals(View.VISIBLE, exam.findViewById(R.id.exam_video_zero_count).getVisibility());
		assertEquals(View.INVISIBLE, exam.findViewById(R.id.exam_video_start).getVisibility());

		tap(exam, R.id.exam_video_toquestion);
		tap(dialog().findViewById(R.id.dlg_alert_btn1));
		// Confirming the move to the question raises the count to 6, past the five plays, and the
		// question text replaces the film controls.
		assertEquals(6, q.videoPlayCount);
		assertEquals(View.VISIBLE, exam.findViewById(R.id.question_text).getVisibility());
		assertEquals(View.GONE, exam.findViewById(R.id.exam_video_ctrl_container).getVisibility());
	}

	@Test
	public void handInEvaluationReviewAndClose() throws Exception {
		// Question 0 is answered right, question 1 wrong, and question 2 is marked but left
		// unanswered.
		ExamActivity exam = openExam(startScreen());
		answer(exam, true);
		tap(exam, R.id.exam_next);
		answer(exam, false);
		tap(exam, R.id.exam_next);
		tap(exam, R.id.exam_mark);
		tap(exam, R.id.exam_release);
		String confirm = text(dialog(), R.id.dlg_alert_message);
		// Two answers out of 30 leave 28 unanswered.
		assertTrue(confirm.contains("28 von 30 Fragen sind noch nicht beantwortet."));
		assertTrue(confirm.contains("1 Frage ist noch markiert."));
		tap(dialog().findViewById(R.id.dlg_alert_btn1));

		assertEquals(View.VISIBLE, exam.findViewById(R.id.qs_summary).getVisibility());
		// Only question 0 is right, so every other question's points count as errors. For a total
		// of 100 with question 0 worth 3, that gives 97.
		int errorPoints = Theo.getQS().getCntPointsTotal() - Theo.getQS().get(0).errPoints;
		assertEquals(errorPoints, Theo.getQS().getCntErrorPoints());
		assertEquals("Klasse B: " + errorPoints + " Fehlerpunkte", text(exam, R.id.exam_eval_class));
		assertEquals("Nicht bestanden", text(exam, R.id.exam_eval_result_text));
		assertEquals(exam.getColor(R.color.exam_failure_red), colour(exam.findViewById(R.id.exam_eval_result_color)));
		int basePoints = 0;
		// Sums the error points of the wrong base questions 0–19; the class tile must show the
		// rest of the total.
		for (int i = 0; i < 20; i++)
			basePoints += Theo.getQS().get(i).isCorrect ? 0 : Theo.getQS().get(i).errPoints;
		assertEquals("Grundstoff: " + basePoints + " Fehlerpunkte", text(exam, R.id.exam_eval_tile_base));
		assertEquals("B: " + (errorPoints - basePoints) + " Fehlerpunkte", text(exam, R.id.exam_eval_tile_ext));
		ViewGroup bars = exam.findViewById(R.id.exam_eval_content_base);
		// The first bar belongs to topic 1, which holds questions 0 and 1.
		CTRL_TopicEvaluation topic1 = (CTRL_TopicEvaluation) bars.getChildAt(0);
		assertEquals(View.VISIBLE, topic1.getVisibility());
		assertTrue(text(topic1, R.id.exam_topic_eval_text).endsWith(" 2/5")); // answered / questions of topic 1
		ViewGroup slots = topic1.findViewById(R.id.exam_topic_eval_content);
		// Slot 0 (question 0, right) is green and slot 1 (question 1, wrong) is red.
		assertEquals(exam.getColor(R.color.exam_correct_green), colour(slots.getChildAt(0)));
		assertEquals(exam.getColor(R.color.exam_failure_red), colour(slots.getChildAt(1)));

		tap(slots.getChildAt(1)); // review: the wrong answer
		assertEquals(View.GONE, exam.findViewById(R.id.qs_summary).getVisibility());
		// Each slot's tag holds the exam position it opens.
		assertEquals(slots.getChildAt(1).getTag(), Theo.getQS().getPosition());
		// In review the solution is shown alongside the question.
		assertEquals(View.VISIBLE, exam.findViewById(R.id.exam_solution).getVisibility());
		tap(exam, R.id.exam_comment);
		assertEquals(View.VISIBLE, exam.findViewById(R.id.question_comment_container).getVisibility());
		assertTrue(text(exam, R.id.question_comment_text).startsWith("Kommentar zu " + Theo.getQS().Current().getKatalogNr()));

		tap(exam, R.id.exam_evaluation);
		assertEquals(View.VISIBLE, exam.findViewById(R.id.qs_summary).getVisibility());
		// Finishing from the summary closes the exam activity.
		tap(exam, R.id.exam_eval_finish);
		assertTrue(exam.isFinishing());
	}

	@Test
	public void handedInExamIsArchivedCountedSavedAndSentWithTheNextSync() throws Exception {
		ExamActivity exam = openExam(startScreen());
		answer(exam, true);
		handIn(exam);
		// Kept so the object can be compared with the archive and, after the restart, with what
		// was read back.
		QuestionSet handedIn = Theo.getQS();
		assertEquals(1, Theo.TestHistory.size());
		// The archive holds this very object, and the exam counter rises to 1.
		assertSame(handedIn, Theo.TestHistory.get(0));
		assertEquals(1, Theo.TestCount);

		Theo.TestHistory.clear(); // a new process starts without it
		// Taken just before the restart, so a sync date past it can only come from the restart's
		// sync.
		long restart = System.currentTimeMillis();
		TestHost.restart(); // reads theo.thp, then syncs
		// Polls every 100 ms for up to 20 s until the sync date moves past the restart.
		for (int wait = 0; Theo.LastSynchronisationDate.getTime() < restart; wait++) {
			assertTrue("no sync", wait < 200);
			Thread.sleep(100);
		}
		// The server received exactly one exam for this device, and its text has a line that
		// begins with the first question's ID followed by ";".
		List<String> posted = server.getTests(SYSTEM.get_deviceID());
		assertEquals(1, posted.size());
		assertTrue(posted.get(0).contains("\n" + handedIn.get(0).ID + ";"));
		assertEquals(1, Theo.TestHistory.size());
		// Compared in whole seconds, so a start time read back with coarser precision still
		// matches.
		assertEquals(handedIn.getStartTime().getTime() / 1000, Theo.TestHistory.get(0).getStartTime().getTime() / 1000);
		assertEquals(handedIn.getCntErrorPoints(), Theo.TestHistory.get(0).getCntErrorPoints());
	}

	/** The exam's time reaches the learner's total study time (it was evaluated before it was timed). */
	@Test
	public void examTimeCountsToTotalStudyTime() throws Exception {
		ExamActivity exam = openExam(startScreen());
		examScreen.pause(); // three seconds away from the exam do not count
		Thread.sleep(3000);
		examScreen.resume();
		// About 1.5 s spent in the exam, plus the short pauses between taps.
		Thread.sleep(1500);
		answer(exam, true);
		int before = Theo.cntTotalStudyTime;
		handIn(exam);
		// Paused time is left out: 1.5 s plus the tap pauses stays under 5, while counting the 3 s
		// away would give at least 4.5.
		assertTrue(Theo.getQS().studyTime >= 1 && Theo.getQS().studyTime < 5);
		// The total rises by exactly the exam's own time.
		assertEquals(before + Theo.getQS().studyTime, Theo.cntTotalStudyTime);
	}
}
