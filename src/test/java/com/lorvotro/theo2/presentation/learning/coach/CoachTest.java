/*
 * Drives whole coach units on a Phone app start against the replacement server. The first test
 * runs the 30-question unit from the start screen: a wrong answer with its lock, beep and
 * vibration, right answers, swipes, deferring, bookmarking, help, and the summary. It then checks
 * that the answers reach the index, the unit list and theo.thp, and ends with the error repeat and
 * the demo warning. The second test uses a tablet in landscape for answer variants and the numeric
 * keypad; the third checks read-aloud through the text-to-speech shadow.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import static com.lorvotro.theo2.TestHost.idle;
import static com.lorvotro.theo2.TestHost.waitUntil;
import static com.lorvotro.theo2.presentation.learning.coach.CoachHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.presentation.main.MainActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

/** J3 the coach: a unit from the start screen's coach button, and units from the topics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoachHost.Phone.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoachTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		new File(tmp.getRoot(), "db").mkdirs(); // offers no newer content DB
		server = ReplacementServer.start(tmp.getRoot());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void coachUnitFromStartScreen() throws Exception {
		List<DataSource> beeps = new ArrayList<>();
		// Each beep adds its data source; the 200 ms media info lets the shadow player play it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			beeps.add(ds);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		click(main, R.id.start_coach);
		CoachActivity c = started(main, CoachActivity.class);
		// The start-screen coach unit holds 30 questions.
		assertEquals("1/30", text(c, R.id.coach_index));

		// wrong: the check is locked for a second, the phone beeps and vibrates, the explanation shows
		Question q0 = shown(c);
		answer(c, false);
		click(c, R.id.answerbar_ok);
		// During the lock the OK button is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, c.findViewById(R.id.answerbar_ok).getVisibility());
		assertEquals(1, beeps.size());
		// The vibrator shadow reports the duration of the last vibration.
		assertEquals(500, shadowOf((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(View.VISIBLE, page(c).findViewById(R.id.question_comment_container).getVisibility());
		assertEquals(q0.getExplainText(), text(page(c), R.id.question_comment_text));
		// The history strip gains one entry per checked question.
		assertEquals(1, ((ViewGroup) c.findViewById(R.id.coach_history)).getChildCount());
		// A swipe during the lock leaves the pager on item 0.
		swipe(c, true); // the lock holds the page too, and only for its second
		assertEquals(0, c.pager.getCurrentItem());
		waitOutLock();
		assertEquals(View.VISIBLE, c.findViewById(R.id.answerbar_ok).getVisibility());
		assertEquals("Weiter", text(c, R.id.answerbar_ok));
		swipe(c, true);
		// Once the lock has passed, the swipe moves on to question 2.
		assertEquals("2/30", text(c, R.id.coach_index));

		// right: "next" instead of a lock
		answer(c, true);
		click(c, R.id.answerbar_ok);
		assertEquals(View.VISIBLE, c.findViewById(R.id.answerbar_ok).getVisibility());
		assertEquals("Weiter", text(c, R.id.answerbar_ok));
		click(c, R.id.answerbar_ok);
		assertEquals("3/30", text(c, R.id.coach_index));

		// a swipe forward is held back while the question is open, then checks it and moves on; back returns
		Question q2 = shown(c);
		// The first swipe comes while the question is unanswered and leaves it in place; after
		// answering, the next swipe checks it and moves on.
		swipe(c, true);
		assertSame(q2, shown(c));
		answer(c, true);
		swipe(c, true);
		// "R" records the right answer.
		assertEquals("R", q2.history);
		assertEquals("4/30", text(c, R.id.coach_index));
		swipe(c, false);
		assertSame(q2, shown(c));
		swipe(c, true);

		// "later" puts the question last; the bookmark counts the shortlist
		Question later = shown(c);
		click(c, R.id.answerbar_later);
		assertNotSame(later, shown(c));
		// Deferring moves the question to index 29, the last of the 30 positions.
		assertSame(later, Theo.getQS().get(29));
		assertEquals(c.getString(R.string.coach_defer), text(c, R.id.coach_toast));
		click(c, R.id.answerbar_bookmark);
		assertEquals(1, Theo.Index.shortlist_getSize());
		assertTrue(shown(c).isShortlisted());
		assertEquals("Frage gemerkt. Auf Deiner Merkliste stehen jetzt 1 Frage.", text(c, R.id.coach_toast));

		// help
		click(page(c).findViewById(R.id.coach_tutorial));
		assertEquals(View.VISIBLE, c.findViewById(R.id.coach_help_overlay).getVisibility());
		assertEquals(c.getString(R.string.help_coach), text(c, R.id.coach_help_text));
		click(c, R.id.overlay_help_close);
		assertEquals(View.GONE, c.findViewById(R.id.coach_help_overlay).getVisibility());

		// to the end of the unit: the summary with its bars and the error trend
		View summary = c.findViewById(R.id.qs_summary);
		// Each round answers right, checks and goes next until the summary shows; the deferred
		// question comes up again on the way.
		while (summary.getVisibility() != View.VISIBLE) {
			answer(c, true);
			click(c, R.id.answerbar_ok);
			click(c, R.id.answerbar_ok);
		}
		// Only q0 was answered wrong, so there is 1 error in 30 questions.
		assertEquals("1 Fehler bei 30 Fragen", text(summary, R.id.summary_coach_head));
		ViewGroup bars = c.findViewById(R.id.summary_coach_progressView);
		assertTrue(bars.getChildCount() >= 2 && bars.getChildAt(0) instanceof CTRL_SummaryProgressView);
		TrendView trend = c.findViewById(R.id.summary_coach_trendgraph);
		assertEquals(View.VISIBLE, trend.getVisibility());
		assertTrue(text(summary, R.id.summary_coach_subhead).startsWith("Fehlerquote zuletzt: " + Theo.ErrorTrend.Last() + " %"));
		// The trend graph is drawn onto a bitmap of its laid-out size; the step passes if drawing
		// does not throw.
		trend.draw(new Canvas(Bitmap.createBitmap(trend.getWidth(), trend.getHeight(), Bitmap.Config.ARGB_8888)));
		click(c, R.id.coach_summary_tutorial);
		assertEquals(c.getString(R.string.help_coach_summary), text(c, R.id.coach_help_text));
		click(c, R.id.overlay_help_close);

		// the answers reach the index, the learning unit list and theo.thp
		assertTrue(Theo.Index.get(q0.ID).toString().startsWith(q0.ID + ";F;"));
		assertEquals(1, LearningUnit.getUnitList().size());
		// The unit's question list writes the ID without dots and dashes followed by F, so
		// "1.2.01-002" would become "1201002F".
		assertTrue(LearningUnit.getUnitList().get(0).questionlist.startsWith(q0.ID.replaceAll("[.-]", "") + "F"));
		assertTrue(Persistenz.read_theo().contains("\n" + q0.ID + ";F;"));

		// repeat errors shows the wrong one again; the next unit brings the DEMO warning (20 answers reached)
		Dialog shown = ShadowDialog.getLatestDialog(); // the start screen's, no warning so far
		click(c, R.id.summary_coach_toerrors);
		// The error repeat holds only the one wrong question.
		assertEquals("1/1", text(c, R.id.coach_index));
		assertSame(q0, shown(c));
		click(c, R.id.answerbar_ok);
		assertEquals(View.VISIBLE, summary.getVisibility());
		click(c, R.id.summary_coach_nextle);
		// A dialog newer than the remembered one shows that starting the next unit raised the demo
		// warning.
		assertNotSame(shown, ShadowDialog.getLatestDialog());
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dlg_alert_message).contains("DEMO-MODUS"));
		assertEquals(View.GONE, summary.getVisibility());
		// The next unit starts again at 1 of 30.
		assertEquals("1/30", text(c, R.id.coach_index));
		click(c, R.id.coach_back);
		click(c, R.id.summary_coach_back);
		assertTrue(c.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp-land") // a tablet on its side shows the question header (and its variant info) always
	public void topicUnitsWithVariantsAndNumbers() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		click(main, R.id.start_topics);
		CoachActivity c = topic(main, 1);
		// Topic 1 has 5 questions; two right rounds lead to the third, which has two variants.
		assertEquals("1/5", text(c, R.id.coach_index));
		for (int i = 0; i < 2; i++) {
			answer(c, true);
			click(c, R.id.answerbar_ok);
			click(c, R.id.answerbar_ok);
		}

		// variant B can be looked at, not answered; the info explains the variants
		Question q = shown(c);
		assertEquals(2, q.variantCount);
		// Tab 1 shows variant B's text; a tick there leaves isChecked unchanged and a toast points
		// to variant A.
		click(page(c).findViewById(R.id.variant_tabbar_1));
		assertEquals(q.getQuestionText(), text(page(c), R.id.question_text));
		assertTrue(q.getQuestionText().contains("Variante 1"));
		tick(c, 0);
		assertFalse(q.isChecked[0]);
		assertEquals(c.getString(R.string.coach_wrongvariant, "A"), text(c, R.id.coach_toast));
		click(page(c).findViewById(R.id.variant_tabbar_0));
		tick(c, 0);
		assertTrue(q.isChecked[0]);
		click(page(c).findViewById(R.id.variant_show_info));
		assertTrue(text(c, R.id.variantinfo_text).contains("nur im Bild"));
		click(c, R.id.varianinfo_close);
		assertEquals(View.GONE, c.findViewById(R.id.variantinfo_overlay).getVisibility());
		click(c, R.id.coach_back);
		click(c, R.id.summary_coach_back);

		// numbers: the keypad fills the input slot of "* m"; backspace and the decimal comma
		c = topic(main, 11);
		View pad = ((ViewGroup) page(c).findViewById(R.id.question_numpad_container)).getChildAt(0);
		// Backspace is the third child in the fourth row of the pad; the other keys are found by
		// their tags.
		View backspace = ((ViewGroup) ((ViewGroup) pad).getChildAt(3)).getChildAt(2);
		Question numeric = shown(c);
		// The keys 3, backspace, 1, 2, comma, 0: the 3 is erased, which leaves "12,0".
		for (String key : new String[] {"3", null, "1", "2", ",", "0"})
			click(key == null ? backspace : pad.findViewWithTag(key));
		assertEquals("12,0", numeric.answerInput[0]);
		assertTrue(text(page(c), R.id.question_answer_text).contains(" 12,0  m"));
		// A numeric question hides its answer-button container.
		assertEquals(View.GONE, page(c).findViewById(R.id.question_btn_container).getVisibility());
		click(c, R.id.answerbar_ok);
		assertEquals("Weiter", text(c, R.id.answerbar_ok));
		assertEquals("R", numeric.history);
	}

	/** J13: with read-aloud on, a tap on the question, an answer or the explanation speaks it. */
	@Test
	public void readAloud() throws Exception {
		Theo.Audio = true; // the learner's setting
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		click(main, R.id.start_coach);
		CoachActivity c = started(main, CoachActivity.class);
		Question q = shown(c);
		click(page(c).findViewById(R.id.question_text));
		// The shadow of the last TextToSpeech the app created records what it spoke.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(q.getQuestionText(), tts.getLastSpokenText());
		View row = ((ViewGroup) page(c).findViewById(R.id.question_ctrl_options)).getChildAt(1);
		click(row.findViewById(R.id.learning_check_txt));
		// An answer is spoken with its prefix in front of the text.
		assertEquals(q.getAnswerPrefix() + q.getAnswerText(1), tts.getLastSpokenText());
		assertFalse(q.isChecked[1]); // reading aloud does not tick
		answer(c, true);
		click(c, R.id.answerbar_ok);
		click(page(c).findViewById(R.id.question_comment_text));
		// The explanation is HTML and is spoken as its plain text from Html.fromHtml.
		assertEquals(Html.fromHtml(q.getExplainText()).toString(), tts.getLastSpokenText());
	}
}
