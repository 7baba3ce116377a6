/*
 * Tests the start screen's pages: topics, learning progress, contact, sync and the help overlays.
 * Each test starts MainActivity in a fresh-process application and works through the Host helpers.
 * A replacement server runs from a temporary folder that holds a db subfolder, and the learner is
 * put back after each test. Most tests wait until the start-up sync has reached the server before
 * they act, because the pages show what the sync brings.
 */
package com.lorvotro.theo2.presentation.main;

import static com.lorvotro.theo2.presentation.main.Host.click;
import static com.lorvotro.theo2.presentation.main.Host.page;
import static com.lorvotro.theo2.presentation.main.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.presentation.learning.coach.CoachActivity;
import com.lorvotro.theo2.presentation.learning.examination.ExamActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.Date;
import java.util.function.Predicate;

import server.ReplacementServer;

/** J4 topics, J6 learning progress, J10 sync page, J12 contact, J17 help overlays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.FreshProcess.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PagesTest {
	/**
	 * The folder outlives all the tests of the class and is removed after them.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Created before the server starts on this root.
		new File(tmp.getRoot(), "db").mkdirs();
		server = ReplacementServer.start(tmp.getRoot());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void newLearner() {
		Host.newLearner();
	}

	/** The button starts a coach unit whose every question passes the test. */
	private static void startsUnit(MainActivity a, View button, Predicate<Question> of) {
		// The button must launch the coach. Every question of the unit it set up must pass the
		// test, and a failing question is named by its catalogue number.
		click(button);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CoachActivity.class.getName(), next.getComponent().getClassName());
		QuestionSet qs = Theo.getQS();
		assertFalse(qs.isEmpty());
		for (int i = 0; i < qs.size(); i++)
			assertTrue(qs.get(i).getKatalogNr(), of.test(qs.get(i)));
	}

	@Test
	public void topicButtonsStartUnitsOfTheirTopicAndLearnModeSwitches() throws Exception {
		Theo.Index.shortlist_add(Theo.Index.get("1.2.01-003")); // bookmarked in the coach
		MainActivity a = Host.start();
		click(page(a).findViewById(R.id.start_topics));
		TopicFragment t = (TopicFragment) page(a);

		ViewGroup topics = t.findViewById(R.id.topic_buttons);
		CTRL_TopicButton first = (CTRL_TopicButton) topics.getChildAt(0);
		// Topic 1 means the catalogue number's third character is '1'; in "2.1.01-004", for
		// example, that character is '1'.
		startsUnit(a, first, q -> q.getKatalogNr().charAt(2) == '1');
		ViewGroup more = t.findViewById(R.id.topic_bookmark_container);
		// The first extra button holds only the bookmarked question, the second only numeric ones
		// (with or without picture), and the third only videos.
		startsUnit(a, more.getChildAt(0), q -> q.getKatalogNr().equals("1.2.01-003"));
		startsUnit(a, more.getChildAt(1), q -> q.qType == TheoCore.QuestionType.Numeric
				|| q.qType == TheoCore.QuestionType.NumericPic);
		startsUnit(a, more.getChildAt(2), q -> q.qType == TheoCore.QuestionType.Video);

		// The two mode buttons set the learn mode that later units follow.
		click(t.findViewById(R.id.topic_repeat_mistakes));
		assertEquals(TheoCore.LearnMode.ErrorsFirst, Theo.LearnMode);
		click(t.findViewById(R.id.topic_learning_progress));
		assertEquals(TheoCore.LearnMode.Automatic, Theo.LearnMode);
	}

	@Test
	public void learningProgressStatisticsHistoryAndFitForTest() throws Exception {
		TestHost.waitUntil(TestHost::serverIdle); // the start-up sync brings the server's test history
		Theo.createTestUnit(); // a mock exam taken and handed in
		QuestionSet exam = Theo.getQS();
		int i = 0;
		while (exam.get(i).isChecked == null) // a numeric question has no boxes
			i++;
		exam.get(i).isChecked[0] = true; // one box ticked
		// Evaluated before it is archived. The current set is then cleared, so the start screen
		// does not hold the exam; repeating the exam later must bring back this very object.
		exam.evaluate();
		Theo.archiveTest(exam);
		Theo.setQS(null);

		MainActivity a = Host.start();
		click(page(a).findViewById(R.id.start_stats));
		LearningProgressFragment p = (LearningProgressFragment) page(a);
		// The first statistic of the selected class is the question count the page must show.
		int total = Theo.Index.computeStats(Theo.getFSSelected())[0][0];
		assertEquals("Klasse B: " + total + " Fragen", text(p, R.id.progress_questioncount));
		// The first stats tile opens the overlay titled with topic 1's name.
		click(((ViewGroup) p.findViewById(R.id.statistic_topcontainer)).getChildAt(0));
		View overlay = a.findViewById(R.id.overlay_container);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("1. " + a.getResources().getStringArray(R.array.topic_names)[0], text(overlay, R.id.stats_detail_title));
		click(a, R.id.overlay_close);

		click(p.findViewById(R.id.progress_testhistory_tab));
		click(p.findViewById(R.id.progress_repeattest));
		assertEquals(ExamActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Repeating from the history reuses the archived object rather than a copy.
		assertSame(exam, Theo.getQS());

		click(p.findViewById(R.id.progress_fitfortest_tab));
		assertFalse(text(p, R.id.progress_fitfortest_text).isEmpty());
		click(p.findViewById(R.id.progress_fitfortest_info));
		assertEquals(View.VISIBLE, overlay.getVisibility());
		click(overlay.findViewById(R.id.gzg_accept));
		// The date is written to storage when the terms are accepted: it is cleared here, read
		// back and compared in whole seconds.
		Date accepted = Theo.GZGAcceptDate;
		assertEquals("Bedingungen akzeptiert am " + SYSTEM.formatDatetoGZGDate(accepted), text(overlay, R.id.gzg_accept));
		Theo.GZGAcceptDate = null;
		Theo.deserialize(Persistenz.read_theo());
		assertEquals(accepted.getTime() / 1000, Theo.GZGAcceptDate.getTime() / 1000);
	}

	@Test
	public void contactShowsSupportDataSendsMailAndWhatsAppAndUploadsTheLog() throws Exception {
		// A package under this name gives the messenger button an app to send to.
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
		SYSTEM.helplink = "Hilfe zur App<url>https://www.driving-theory.example/hilfe"; // as a sync answer sets it
		Theo.setUsername("Erika Mustermann");
		MainActivity a = Host.start();
		TestHost.waitUntil(TestHost::serverIdle);
		ContactFragment c = (ContactFragment) Host.fromDrawer(a, R.id.mni_contact);
		assertEquals("Erika Mustermann", text(c, R.id.contact_name));
		assertEquals("4.7.0", text(c, R.id.contact_app));
		assertEquals(SYSTEM.getAndroidVersion(), text(c, R.id.contact_os));
		assertEquals(ContentManager.getDBVersion() + ":" + Theo.getContentSelection(), text(c, R.id.contact_db));
		assertEquals("Hilfe zur App", text(c, R.id.contact_helplink));

		// Counts the log uploads made so far, so the wait below knows when the mail button has
		// sent one more.
		long logs = server.getRequests().stream().filter(r -> r.endsWith("client_log.php")).count();
		click(c.findViewById(R.id.contact_mail));
		// The mail intent arrives wrapped in a chooser and is read from EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@driving-theory.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Android-Nutzer-Feedback von Erika Mustermann", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with the name, code, app and OS lines, with the code empty for this
		// learner.
		assertTrue(body, body.startsWith("Name : Erika Mustermann\nCode : \nAPP  : 4.7.0\nOS   : " + SYSTEM.getAndroidVersion()));
		TestHost.waitUntil(() -> server.getRequests().stream().filter(r -> r.endsWith("client_log.php")).count() > logs);

		click(c.findViewById(R.id.contact_whatsapp));
		Intent wa = shadowOf(a).getNextStartedActivity();
		assertEquals("com.whatsapp", wa.getPackage());
		// The messenger gets the same body text as the mail.
		assertEquals(body, wa.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("4900012345678@s.whatsapp.net", wa.getStringExtra("jid"));
	}

	@Test
	public void syncPageRefusesInDemoAndShowsTheLastSync() throws Exception {
		MainActivity a = Host.start();
		TestHost.waitUntil(TestHost::serverIdle);
		SyncFragment s = (SyncFragment) Host.fromDrawer(a, R.id.mni_sync);
		assertEquals("Letzte Synchronisation: " + SYSTEM.formatDatetoLongReadable(Theo.LastSynchronisationDate),
				text(s, R.id.sync_lastsync));
		// Counts sync requests before the tap; in DEMO the refusal dialog shows and the count
		// stays the same.
		long syncs = server.getRequests().stream().filter(r -> r.endsWith("sync.php")).count();
		click(s.findViewById(R.id.sync_syncnow));
		assertEquals(a.getString(R.string.sync_nosync), text(Host.dialog(), R.id.dlg_alert_message));
		assertEquals(syncs, server.getRequests().stream().filter(r -> r.endsWith("sync.php")).count());
	}

	@Test
	public void helpOverlaysOfSettingsAndTopics() throws Exception {
		MainActivity a = Host.start();
		click(Host.fromDrawer(a, R.id.mni_setting).findViewById(R.id.tutorial_button));
		assertEquals(a.getString(R.string.help_settings), help(a));
		a.onBackPressed(); // closes the overlay
		a.onBackPressed(); // back to the start screen
		click(page(a).findViewById(R.id.start_topics));
		click(page(a).findViewById(R.id.tutorial_button));
		assertEquals(a.getString(R.string.help_topic), help(a));
	}

	private static String help(MainActivity a) {
		assertEquals(View.VISIBLE, a.findViewById(R.id.overlay_container).getVisibility());
		// The help text is taken from the WebView's last loadDataWithBaseURL call.
		return shadowOf((WebView) a.findViewById(R.id.help_text)).getLastLoadDataWithBaseURL().data;
	}
}
