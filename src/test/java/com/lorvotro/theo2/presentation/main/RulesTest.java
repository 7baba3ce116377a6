/*
 * Drives MainActivity through the rules behind the main window's jobs: name length and content
 * limits, choosing a second licence class that another class already contains, version comparison
 * with the banner it feeds, and the tap sequence that opens the data wipe. Each test starts the
 * activity with Host.start, often opens Settings through SettingsTest.openSettings, and reads each
 * alert through Host.dialog. Static state such as Theo.Activation or SYSTEM.required_version is
 * written before Host.start, so the activity opens with it. After each test, newLearner resets the
 * learner and both version fields, so no test inherits another's state.
 */
package com.lorvotro.theo2.presentation.main;

import static com.lorvotro.theo2.presentation.main.Host.click;
import static com.lorvotro.theo2.presentation.main.Host.page;
import static com.lorvotro.theo2.presentation.main.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Theo_APP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Rules and error paths the main window's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.FreshProcess.class)
public class RulesTest {

	@After
	public void newLearner() {
		Host.newLearner();
		// Both versions go back to "0.0.0", which versionCompare ranks below "4.7.0" (asserted
		// below), so a required version set by one test cannot disable the start buttons of the
		// next.
		SYSTEM.required_version = SYSTEM.available_version = "0.0.0";
	}

	@Test
	public void nameRules() throws Exception {
		MainActivity a = Host.start();
		SettingsFragment s = SettingsTest.openSettings(a);
		EditText name = s.findViewById(R.id.edt_name);
		name.setText("Ida");
		name.requestFocus(); // three letters still count as no proper name here ...
		// TestHost.idle lets the queued focus work run, so the alert exists before Host.dialog
		// reads it.
		TestHost.idle();
		// startsWith, because the message goes on past this first sentence.
		assertTrue(text(Host.dialog(), R.id.dlg_alert_message).startsWith("Bitte gib deinen Vor- und Nachnamen ein."));
		click(Host.dialog().findViewById(R.id.dlg_alert_btn1));
		((EditText) s.findViewById(R.id.settings_activation_code)).setText("ABCD1234EFGH");
		// The activation code was first set to a valid length of 12, so the two-letter name is the
		// only fault left for activation to report.
		name.setText("Al");
		click(s.findViewById(R.id.settings_activate)); // ... while activation wants at least three
		assertEquals("Dein Name muss mindestens 3 Zeichen lang sein.", text(Host.dialog(), R.id.dlg_alert_message));
		name.setText("Max Musterschüler"); // umlauts are letters: the default name is recognised ...
		click(s.findViewById(R.id.settings_activate));
		assertEquals("Bitte gib deinen eigenen Namen ein.", text(Host.dialog(), R.id.dlg_alert_message));
		name.setText("Jürgen Müller!"); // ... and kept, while other signs go
		// No idle or focus change comes between setText and this read, so the filtered name
		// already reaches Theo while the text changes.
		assertEquals("Jürgen Müller", Theo.getUsername());

		// The count taken here lets the last assertion prove that no new alert appeared.
		int dialogs = ShadowDialog.getShownDialogs().size();
		name.setText("Erika Mustermann-Lüdenscheidt von und zu Franken.."); // exactly 50: no alert
		TestHost.idle();
		// Exactly 50 characters are kept whole and draw no alert, while longer input is cut to 50
		// with an alert (see SettingsTest).
		assertEquals(50, name.getText().length());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void secondClassIsConfirmedOutsideDemoAndResetRestoresTheChoice() throws Exception {
		// openDB is used only to learn the database path; the file is then reopened with flags 0
		// (read-write) to edit a table directly.
		SQLiteDatabase db = Theo_APP.openDB();
		db.close();
		db = SQLiteDatabase.openDatabase(db.getPath(), null, 0);
		// Class A now contains B, so choosing A next to B raises the "already contains" alert.
		db.execSQL("UPDATE licenseclass SET contains = ? WHERE name = ?", new Object[] {"B", "A"});
		db.close();
		// Reloads the licence classes so the edited contains column is in effect before the
		// activity starts.
		LicenseClass.initScheinklasen();
		Theo.Activation = TheoCore.ActivationState.FULL; // the state only a licence gives
		MainActivity a = Host.start();
		SettingsFragment s = SettingsTest.openSettings(a);
		LicenseClassSpinner first = s.findViewById(R.id.licence_class_spinner_1);
		LicenseClassSpinner second = s.findViewById(R.id.licence_class_spinner_2);
		assertFalse(first.isEnabled()); // the licensed class stays
		// The drop-down row for position 1 is built straight from the adapter, without opening the
		// list.
		View b = second.getAdapter().getDropDownView(1, null, second);
		// Position 0 holds EMPTY (see SettingsTest), so position 1 is the first real class, B, the
		// class the first spinner holds.
		assertEquals("B", second.getItemAtPosition(1).toString());
		assertEquals(View.GONE, b.findViewById(R.id.dropdown_text).getVisibility()); // the first spinner's class is hidden

		// choose imitates a user's touch, so the pick is handled as a user choice; taking A while
		// the first spinner holds B raises the containment alert.
		SettingsTest.choose(a, second, 2);
		assertTrue(text(Host.dialog(), R.id.dlg_alert_message).startsWith("Die Klasse A enthält bereits die Klasse B."));
		click(Host.dialog().findViewById(R.id.dlg_alert_btn3)); // Übernehmen
		// Outside DEMO, accepting the alert leads to a second question that asks the learner to
		// confirm the extra class.
		Dialog ask = Host.dialog();
		assertEquals("Weitere Führerscheinklasse", text(ask, R.id.dlg_alert_title));
		assertTrue(text(ask, R.id.dlg_alert_message).startsWith("Du nimmst die Klasse A - Motorrad dazu."));
		int dialogs = ShadowDialog.getShownDialogs().size();
		click(ask.findViewById(R.id.dlg_alert_btn1)); // Zurücksetzen
		Host.settle(a);
		// Resetting puts the second spinner back to EMPTY, the choice it had before.
		assertSame(LicenseClass.EMPTY, second.getSelected());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // a selection made in code asks nothing
	}

	@Test
	public void versionCompareAndTheVersionBanner() throws Exception {
		// Parts compare as numbers: 10 beats 9, although "10" sorts before "9" as text.
		assertTrue(SYSTEM.versionCompare("4.7.10", "4.7.9") > 0);
		// An earlier, higher part decides, whatever the later parts hold.
		assertTrue(SYSTEM.versionCompare("4.8", "4.7.15") > 0);
		// A missing part counts as 0, so "4.7" equals "4.7.0".
		assertEquals(0, SYSTEM.versionCompare("4.7", "4.7.0"));
		// The "-beta2" suffix does not change the result.
		assertEquals(0, SYSTEM.versionCompare("4.7.0-beta2", "4.7.0"));
		// A part that is not a number ranks above the number 9.
		assertTrue(SYSTEM.versionCompare("4.7.a", "4.7.9") > 0);
		assertTrue(SYSTEM.versionCompare("0.0.0", "4.7.0") < 0);

		// The server is idle before the required version is set, so the value written next is the
		// one the activity starts with.
		TestHost.waitUntil(TestHost::serverIdle);
		SYSTEM.required_version = "4.8.0"; // as a sync answer sets it
		MainActivity a = Host.start();
		View start = page(a);
		// 4.8.0 is above the app's own version, so the start page shows the update notice and
		// disables both the learning and the exam button.
		assertEquals(a.getString(R.string.start_version_required), text(start, R.id.start_modus_info));
		assertFalse(start.findViewById(R.id.start_coach).isEnabled());
		assertFalse(start.findViewById(R.id.start_exam).isEnabled());
	}

	@Test
	public void resetCountsOnlyTapsWithinThreeSecondsOfEachOther() throws Exception {
		MainActivity a = Host.start();
		SettingsFragment s = SettingsTest.openSettings(a);
		View logo = a.findViewById(R.id.main_header_logo), reset = s.findViewById(R.id.settings_reset);
		int dialogs = ShadowDialog.getShownDialogs().size();

		for (int i = 0; i < 3; i++) // reset taps before the logo do not count
			click(reset);
		// The chain that counts is logo, three reset taps, then logo again; the three reset taps
		// above came before any logo tap.
		click(logo);
		click(logo);
		click(logo);
		for (int i = 0; i < 3; i++)
			click(reset);
		Thread.sleep(3100); // too long a pause (the app reads the wall clock)
		click(logo);
		// No dialog appeared: the 3.1 s pause in the chain was over the three-second limit.
		// Thread.sleep is needed because the app reads real time.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// A fresh logo tap starts a new chain, and five reset taps still count as the three
		// needed.
		click(logo);
		for (int i = 0; i < 5; i++) // extra taps stop at the trigger value
			click(reset);
		click(logo);
		assertEquals("Alle Daten löschen", text(Host.dialog(), R.id.dlg_alert_title));
		click(Host.dialog().findViewById(R.id.dlg_alert_btn1)); // Abbrechen
		// Cancelling leaves the learner file theo.thp in place; the confirmed wipe in SettingsTest
		// deletes it.
		assertTrue(new java.io.File(com.lorvotro.theo2.ContentManager.ContentManager.getDataFolder(), "theo.thp").isFile());
	}
}
