/*
 * Checks the start page and drawer navigation, installing a newer question database found in
 * TEMPDB, the money-back guarantee overlay with its accept date, and the rate-app reminder, all
 * against a local ReplacementServer. As in SettingsTest, the server runs once per class on a
 * temporary folder with an empty db directory, and newLearner resets the learner after each test.
 * Tests set up files, database rows, preferences or static Theo fields before Host.start, so the
 * activity opens with them. openDrawer, menu and label are small helpers for the drawer and the
 * icon buttons.
 */
package com.lorvotro.theo2.presentation.main;

import static com.lorvotro.theo2.presentation.main.Host.click;
import static com.lorvotro.theo2.presentation.main.Host.page;
import static com.lorvotro.theo2.presentation.main.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.GZG;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Reminder.Remind;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.presentation.Dialogs.Connection_Selektor;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Evaluation;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipInputStream;

import server.ReplacementServer;

/** J1 start screen and drawer (and the screen opening of issue 3), J11 DB update prompt, J14, J16. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.FreshProcess.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartScreenTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		new File(tmp.getRoot(), "db").mkdirs(); // offers no newer DB in the background
		server = ReplacementServer.start(tmp.getRoot());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void startScreenDrawerPagesAndBack() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ContentManager.getDBPath().getPath(), null, 0);
		// Writes a size into every catalogue row in both resolutions, so the download estimate
		// becomes large.
		db.execSQL("UPDATE FSKatalog SET lores = ?, hires = ?", new Object[] {350_000_000, 350_000_000}); // six media files, 2.1 billion bytes in all
		db.close();
		MainActivity a = Host.start();
		// 2 100 000 000 bytes divided by 1024³ gives 1.96, shown as "2,0 GB" with a decimal comma;
		// the spaces around it stop a longer number from matching.
		assertTrue(text(Host.dialog(Connection_Selektor.class), R.id.connection_selektor_msg).contains(" 2,0 GB "));
		assertTrue(page(a) instanceof StartFragment);
		assertEquals("B – Ersterwerb", text(a.getWindow().getDecorView(), R.id.main_header_fsk));
		TestHost.waitUntil(TestHost::serverIdle); // the start-up sync
		// A stored sync date above 0 proves that the start-up sync finished.
		assertTrue(Theo.LastSynchronisationDate.getTime() > 0);
		View start = page(a);
		assertEquals(View.VISIBLE, start.findViewById(R.id.start_demo_disturb).getVisibility());
		assertEquals(a.getString(R.string.start_just_demo), text(start, R.id.start_modus_info));
		assertEquals("Alle Fragen zu Klasse B lernen", label(start, R.id.start_coach));
		assertEquals("Probeprüfung Klasse B (5)", label(start, R.id.start_exam));

		View decor = a.getWindow().getDecorView();
		openDrawer(a);
		assertEquals(View.GONE, a.findViewById(R.id.mn_expirydate).getVisibility());
		assertEquals("Version 4.7.0", text(decor, R.id.mn_swversion));
		assertEquals("Letzte Synchronisation: " + SYSTEM.formatDatetoLongReadable(Theo.LastSynchronisationDate),
				text(decor, R.id.mn_synchronization_date));

		menu(a, R.id.mni_setting);
		assertTrue(page(a) instanceof SettingsFragment);
		assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
		// On a sub-page the menu button is hidden and the back button takes its place.
		assertEquals(View.GONE, a.findViewById(R.id.main_header_menu).getVisibility());
		click(a, R.id.main_header_back);
		assertTrue(page(a) instanceof StartFragment);
		openDrawer(a);
		menu(a, R.id.mni_sync);
		assertTrue(page(a) instanceof SyncFragment);
		a.onBackPressed();
		openDrawer(a);
		menu(a, R.id.mni_contact);
		assertTrue(page(a) instanceof ContactFragment);
		a.onBackPressed();
		// Back from a drawer page returns to the start page; only Back on the start page itself
		// finishes the activity.
		assertTrue(page(a) instanceof StartFragment);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void newerDbInTempDbIsInstalledAndRestartPrompted() throws Exception {
		// An unpacked database file is placed in TEMPDB under the data folder before the activity
		// starts.
		File tempdb = new File(ContentManager.getDataFolder(), "TEMPDB");
		tempdb.mkdirs();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream("stubs/db/DB_20250101.zip"))) {
			zip.getNextEntry();
			Files.copy(zip, new File(tempdb, "DB_20250101").toPath());
		}
		MainActivity a = Host.start();
		// The file is installed during start, so its name becomes the database version.
		assertEquals("DB_20250101", ContentManager.getDBVersion());
		Dialog prompt = Host.dialog(Custom_Alert.class);
		assertEquals("Der Fragenkatalog wurde aktualisiert.\n\nDie App startet jetzt neu.",
				text(prompt, R.id.dlg_alert_message).trim());
		SYSTEM.getSharedPreferences().edit().putInt("KEY_RESTART", 10).commit(); // no System.exit in the test
		click(prompt.findViewById(R.id.dlg_alert_btn1));
		assertEquals(11, SYSTEM.getSharedPreferences().getInt("KEY_RESTART", 0)); // SYSTEM.restart was asked
		// The first button asks for the restart and closes the prompt.
		assertFalse(prompt.isShowing());
	}

	@Test
	@Config(qualifiers = "xhdpi") // a screen of density 2
	public void moneyBackGuaranteeClockInfoAcceptAndNextSteps() throws Exception {
		MainActivity a = Host.start();
		View start = page(a);
		// The icon is the first child of the button's second child; at density 2 its width must
		// match the dimension in pixels.
		View icon = ((ViewGroup) ((ViewGroup) start.findViewById(R.id.start_coach)).getChildAt(1)).getChildAt(0);
		assertEquals(a.getResources().getDimensionPixelSize(R.dimen.start_main_icon), icon.getLayoutParams().width);
		String feedback = new GZG(Theo.getFSSelected()).getUser_Feedback_HTML();
		String html = shadowOf((WebView) start.findViewById(R.id.start_nextsteps)).getLastLoadDataWithBaseURL().data;
		// Only the part from <body> on must match, so the feedback page's head may differ from the
		// one in the WebView.
		assertTrue(html, html.contains("IcoMoon-Free.ttf") && html.contains(feedback.substring(feedback.indexOf("<body>"))));

		click(start.findViewById(R.id.start_gzgclock));
		View overlay = a.findViewById(R.id.overlay_container);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		click(a, R.id.gzg_back);
		assertEquals(View.GONE, overlay.getVisibility());
		click(start.findViewById(R.id.gzg_icon_info));
		assertEquals(View.VISIBLE, overlay.getVisibility());
		click(a, R.id.gzg_accept);
		Date accepted = Theo.GZGAcceptDate;
		assertTrue(accepted.getTime() > 0);
		// Accepting stamps the date and shows it on the accept button itself.
		assertEquals("Bedingungen akzeptiert am " + SYSTEM.formatDatetoGZGDate(accepted), text(overlay, R.id.gzg_accept));
		// Clearing the field and reading the stored learner back proves the date was saved;
		// seconds are compared, so lost milliseconds do not matter.
		Theo.GZGAcceptDate = null;
		Theo.deserialize(Persistenz.read_theo());
		assertEquals(accepted.getTime() / 1000, Theo.GZGAcceptDate.getTime() / 1000);
	}

	@Test
	public void rateAppReminderStoresLaterAndNever() throws Exception {
		TestHost.waitUntil(TestHost::serverIdle); // the start-up sync
		// FULL with 350 questions answered since the last reminder: the state only a licence gives
		Theo.Activation = TheoCore.ActivationState.FULL;
		Theo.cntTotalQuestions = Theo.LastSynchronisationQuestionCount = 400;
		Theo.LastSynchronisationDate = new Date();
		SYSTEM.getSharedPreferences().edit().putInt("REMINDER_EVALUATION", 50).commit();

		MainActivity a = Host.start();
		Dialog reminder = Host.dialog(DLG_Evaluation.class);
		click(reminder.findViewById(R.id.dlg_evaluation_later));
		// "Later" stores the current count, 400, as the new base.
		assertEquals(400, SYSTEM.getSharedPreferences().getInt("REMINDER_EVALUATION", 0));
		// 400 - 400 = 0 answers since the base, below the step of 300.
		assertFalse(Remind.remind(a, Remind.Reminder.EVALUATION)); // not again before 300 more

		Theo.cntTotalQuestions = 700;
		// 700 - 400 = 300 reaches the step, so the reminder shows again.
		assertTrue(Remind.remind(a, Remind.Reminder.EVALUATION));
		TestHost.idle();
		click(Host.dialog().findViewById(R.id.dlg_evaluation_never));
		// "Never" stores -1, after which even 5000 answers bring no reminder.
		assertEquals(-1, SYSTEM.getSharedPreferences().getInt("REMINDER_EVALUATION", 0));
		Theo.cntTotalQuestions = 5000;
		assertFalse(Remind.remind(a, Remind.Reminder.EVALUATION));
	}

	@After
	public void newLearner() {
		Host.newLearner();
	}

	private static void openDrawer(MainActivity a) {
		menu(a, R.id.main_header_menu);
		// The header's menu button must leave the left drawer open once its animation is done.
		assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
	}

	/** A click in the drawer or on its button, then the drawer's animation. */
	private static void menu(MainActivity a, int id) {
		click(a, id);
		Host.settle(a);
	}

	private static String label(View page, int id) {
		// Child 2 of the icon button holds its label text.
		return ((TextView) ((MainFragment_IconButton) page.findViewById(id)).getChildAt(2)).getText().toString();
	}
}
