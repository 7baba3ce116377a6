/*
 * Exercises the settings page against a local ReplacementServer: the name limits and saving on
 * leave, the language, extension, licence class and catalogue choices that get queued for sync,
 * the resolution, connection, read-aloud, vibration and beeper switches, the hidden data wipe, and
 * an activation code the server refuses. The server starts once per class on a temporary folder
 * and stops after all tests, while newLearner resets the learner after each test. openSettings and
 * choose are shared with RulesTest: the first waits for the server to go idle before opening
 * Settings from the drawer, and the second imitates a user's pick on a spinner.
 */
package com.lorvotro.theo2.presentation.main;

import static com.lorvotro.theo2.presentation.main.Host.click;
import static com.lorvotro.theo2.presentation.main.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.Language;
import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.HTTPClient.Synchronisation;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Theo_APP;
import com.lorvotro.theo2.presentation.Dialogs.Content_Selektor;
import com.lorvotro.theo2.presentation.Dialogs.DLG_PleaseWait;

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
import java.util.Date;

import server.ReplacementServer;

/** J8 settings and J9 activation with a code, from the drawer's Settings entry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.FreshProcess.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {
	/**
	 * A class rule, so one folder serves every test in the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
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

	/** The start screen, then Settings from the drawer (after the start-up sync). */
	static SettingsFragment openSettings(MainActivity a) throws Exception {
		// Settings opens only once the server is idle, so a late sync reply does not land while a
		// test is changing values.
		TestHost.waitUntil(TestHost::serverIdle);
		return (SettingsFragment) Host.fromDrawer(a, R.id.mni_setting);
	}

	/** A touch opens the list, then the user picks an entry. */
	static void choose(MainActivity a, Spinner spinner, int position) {
		// An ACTION_DOWN at (1,1) marks the coming selection as the user's own; setSelection on
		// its own counts as a selection made in code, which asks nothing (see RulesTest).
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		spinner.setSelection(position);
		// settle runs the selection listener and any alert it opens before the caller reads them.
		Host.settle(a);
	}

	@Test
	public void nameRulesAndLeavingSavesTheLearner() throws Exception {
		MainActivity a = Host.start();
		SettingsFragment s = openSettings(a);
		EditText name = s.findViewById(R.id.edt_name);
		// Focus on the still-empty name field raises the first-and-last-name alert.
		name.requestFocus();
		TestHost.idle();
		assertTrue(text(Host.dialog(), R.id.dlg_alert_message).startsWith("Bitte gib deinen Vor- und Nachnamen ein."));
		click(Host.dialog().findViewById(R.id.dlg_alert_btn1));

		// This name is longer than 50 characters, so it draws the maximum-length alert and is cut
		// to 50.
		name.setText("Erika Mustermann mit einem sehr langen Namen, der nicht passt");
		TestHost.idle();
		assertEquals("Dein Name darf höchstens 50 Zeichen lang sein.", text(Host.dialog(), R.id.dlg_alert_message));
		assertEquals(50, name.getText().length());
		name.setText("Erika Mustermann");
		// Back leaves Settings and stores the learner, so the new name appears in what
		// Persistenz.read_theo returns.
		a.onBackPressed();
		TestHost.idle();
		assertTrue(Persistenz.read_theo().contains("Erika Mustermann"));
	}

	@Test
	public void languageExtensionClassesAndCatalogueAreQueuedForSync() throws Exception {
		// learner data with a second language and a class A that includes B; the catalogue switch still ahead
		SQLiteDatabase db = Theo_APP.openDB();
		db.close();
		db = SQLiteDatabase.openDatabase(db.getPath(), null, 0);
		// Adds language id 2, so the language spinner gets a second entry.
		db.execSQL("INSERT INTO language VALUES (2, 'Englisch', 0, 'Answer', 'ISO-8859-1')"); // comments in German
		db.execSQL("UPDATE licenseclass SET contains = ? WHERE name = ?", new Object[] {"B", "A"});
		db.close();
		// Both reloads are needed so the inserted language and the edited contains column are in
		// effect before the activity starts.
		Language.initLanguages();
		LicenseClass.initScheinklasen();
		// 86 400 000 ms is one day, so the content switch lies 30 days ahead.
		Theo.ContentSwitchDate = new Date(System.currentTimeMillis() + 86_400_000L * 30);

		MainActivity a = Host.start();
		click(Host.dialog(Content_Selektor.class).findViewById(R.id.content_selektor_after)); // the start screen asks before the switch date
		// Choosing "after" gives content selection 1; "before" below gives -1.
		assertEquals(1, Theo.getContentSelection());
		SettingsFragment s = openSettings(a);
		// Position 1 is the added language, shown with German next to it, and read-aloud is then
		// limited to German.
		choose(a, s.findViewById(R.id.settings_languageSspinner), 1);
		assertEquals("Englisch/Deutsch", ((TextView) ((Spinner) s.findViewById(R.id.settings_languageSspinner)).getSelectedView()).getText().toString());
		assertEquals("Vorlesen (nur auf Deutsch)", text(s, R.id.settings_tts_label));
		// Position 1 of the extension spinner turns the extension on, and the info text names the
		// class it adds.
		choose(a, s.findViewById(R.id.settings_extensionSpinner), 1);
		assertTrue(text(s, R.id.settings_extend_info).endsWith("erweitere ihn um die Klasse B."));

		choose(a, s.findViewById(R.id.licence_class_spinner_1), 1); // A instead of B
		choose(a, s.findViewById(R.id.licence_class_spinner_2), 1); // B as second class (after EMPTY)
		Dialog contains = Host.dialog();
		assertEquals("Klasse bereits enthalten", text(contains, R.id.dlg_alert_title));
		assertTrue(text(contains, R.id.dlg_alert_message).startsWith("Die Klasse A enthält bereits die Klasse B."));
		click(contains.findViewById(R.id.dlg_alert_btn3)); // Übernehmen; DEMO asks no second question
		// The extra-class row appears once a second class is taken.
		assertEquals(View.VISIBLE, s.findViewById(R.id.more_licence_class).getVisibility());

		click(s.findViewById(R.id.settings_contentbefore));
		assertEquals(-1, Theo.getContentSelection());

		// Back stores everything, and the header then shows both classes along with the extension.
		a.onBackPressed();
		TestHost.idle();
		assertEquals("[A, B]", Theo.getFSK().toString());
		assertTrue(Theo.FSExtension);
		assertEquals("Englisch", Theo.getLanguage().getName());
		assertEquals("A,B – Erweiterung", text(a.getWindow().getDecorView(), R.id.main_header_fsk));
		// Each sync item except Audio must be queued by these changes.
		for (Synchronisation.SYNC item : Synchronisation.SYNC.values())
			if (item != Synchronisation.SYNC.Audio)
				assertTrue(item.name(), Synchronisation.NextSyncToDo.contains(item));
	}

	@Test
	public void resolutionConnectionReadAloudVibrationBeeperAndFreeSpace() throws Exception {
		MainActivity a = Host.start();
		SettingsFragment s = openSettings(a);
		// Free space is shown in whole MB through integer division by 1 048 576, so 1 572 864 000
		// free bytes show as "1500 MB".
		assertEquals("Freier Speicher: " + ContentManager.getFreeMem() / (1024 * 1024) + " MB", text(s, R.id.settings_diskspace));

		// The resolution is 0 or 1, so 1 minus it gives the other value, and the matching radio
		// button is clicked.
		int other = 1 - Theo.getResolution();
		click(s.findViewById(other == 1 ? R.id.settings_hires : R.id.settings_lores));
		assertTrue(text(Host.dialog(), R.id.dlg_alert_message).startsWith("Nach dem Wechsel werden alle Bilder und Videos neu geladen"));
		// The third button confirms the switch despite the reload warning.
		click(Host.dialog().findViewById(R.id.dlg_alert_btn3));

		click(s.findViewById(R.id.settings_connection_wlan));
		// allowMobileData returns the chosen connection type, not a boolean.
		assertEquals(ContentManager.DOWNLOADCONECCTIONTYPE.WLAN, ContentManager.allowMobileData());
		click(s.findViewById(R.id.settings_connection_mobile));
		assertEquals(ContentManager.DOWNLOADCONECCTIONTYPE.MOBILE, ContentManager.allowMobileData());

		click(s.findViewById(R.id.settings_tts_on));
		String explain = a.getString(R.string.settings_tts_explain);
		assertEquals(explain, text(Host.dialog(), R.id.dlg_alert_message));
		// The explanation is both shown and spoken through the fragment's TextToSpeech, read back
		// from Robolectric's shadow.
		assertEquals(explain, shadowOf(s.tts).getLastSpokenText());
		assertTrue(Theo.Audio);
		click(s.findViewById(R.id.settings_tts_off));
		assertFalse(Theo.Audio);

		click(s.findViewById(R.id.settings_vibration_off));
		assertFalse(SYSTEM.isVibrationAllowed());
		click(s.findViewById(R.id.settings_vibration_on));
		assertTrue(SYSTEM.isVibrationAllowed());
		click(s.findViewById(R.id.settings_beeper_off));
		assertFalse(SYSTEM.beep());
		click(s.findViewById(R.id.settings_beeper_on));
		assertTrue(SYSTEM.beep());

		a.onBackPressed(); // the new resolution is applied on leaving
		TestHost.idle();
		// The new resolution is in effect only now, after Back, and not when the radio button was
		// clicked.
		assertEquals(other, Theo.getResolution());
	}

	@Test
	public void hiddenResetDeletesTheLearnerAndRestarts() throws Exception {
		MainActivity a = Host.start();
		SettingsFragment s = openSettings(a);
		File theo = new File(ContentManager.getDataFolder(), "theo.thp");
		assertTrue(theo.isFile());
		// Logo, three reset taps and logo again, all within three seconds of each other, open the
		// wipe dialog.
		click(a, R.id.main_header_logo);
		for (int i = 0; i < 3; i++)
			click(s.findViewById(R.id.settings_reset));
		click(a, R.id.main_header_logo);
		Dialog reset = Host.dialog();
		assertEquals("Alle Daten löschen", text(reset, R.id.dlg_alert_title));
		SYSTEM.getSharedPreferences().edit().putInt("KEY_RESTART", 10).commit(); // no System.exit in the test
		SYSTEM.getSharedPreferences().edit().putInt("REMINDER_EVALUATION", -1).commit(); // "never" chosen earlier
		// The third button confirms the wipe.
		click(reset.findViewById(R.id.dlg_alert_btn3));
		// The wipe deletes theo.thp, puts the evaluation reminder back from -1 to 0, and asks for
		// a restart, which raises KEY_RESTART from 10 to 11.
		assertFalse(theo.exists());
		assertEquals(0, SYSTEM.getSharedPreferences().getInt("REMINDER_EVALUATION", -1));
		assertEquals(11, SYSTEM.getSharedPreferences().getInt("KEY_RESTART", 0));
	}

	@Test
	public void activationCodeIsRefusedAndTooShortCodeNeverSent() throws Exception {
		MainActivity a = Host.start();
		SettingsFragment s = openSettings(a);
		((EditText) s.findViewById(R.id.edt_name)).setText("Erika Mustermann");
		EditText code = s.findViewById(R.id.settings_activation_code);
		// Four characters are refused before any request, with the hint about the 12-character
		// length.
		code.setText("abcd");
		click(s.findViewById(R.id.settings_activate));
		assertEquals("Der Aktivierungscode hat 12 Zeichen. Bitte prüfe deine Eingabe.", text(Host.dialog(), R.id.dlg_alert_message));
		click(Host.dialog().findViewById(R.id.dlg_alert_btn1));

		// Typed lower-case text is upper-cased and split into groups of four with dashes.
		code.setText("abcd1234efgh");
		assertEquals("ABCD-1234-EFGH", code.getText().toString());
		click(s.findViewById(R.id.settings_activate));
		click(Host.dialog().findViewById(R.id.dlg_alert_btn1)); // "Aktivieren" in the confirmation
		assertTrue(Host.dialog(DLG_PleaseWait.class) != null); // shown, though a fast refusal may already have closed it
		// Waits until the please-wait dialog has given way to the server's answer.
		TestHost.waitUntil(() -> !(Host.dialog() instanceof DLG_PleaseWait));
		assertTrue(text(Host.dialog(), R.id.dlg_alert_message).contains("Aktivierungscode ist leider nicht gültig"));
		// Exactly one request reached activation.php, so the four-character code was never sent.
		assertEquals(1, server.getRequests().stream().filter(r -> r.endsWith("activation.php")).count());
		// The replacement server refuses every code, so the app stays in DEMO and keeps no code,
		// neither in SYSTEM nor in Theo.
		assertEquals(TheoCore.ActivationState.DEMO, Theo.Activation);
		assertEquals("", SYSTEM.getCode());
		assertEquals("", Theo.getActivationCode());
	}
}
