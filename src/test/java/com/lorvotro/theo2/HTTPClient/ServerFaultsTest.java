/*
 * Robolectric tests against a local replacement server set up to misbehave. Every content database
 * download is cut one byte short, a sync can be answered with an error, and an OK reply can break
 * off. The listener counts sync results. The sync from the app's start must finish before each
 * test, so the nth result is the nth sync. After each test the app is reset to a new process.
 */
package com.lorvotro.theo2.HTTPClient;

import static com.lorvotro.theo2.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.ContentManager.DBChecker;
import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.Theo_APP;
import com.lorvotro.theo2.presentation.main.SyncListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ReplacementServer;

/**
 * Faults the server jobs rest on. (A too short activation code is refused only by SettingsFragment,
 * before Http_Connection.activate: that belongs to the screen tests.)
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFaultsTest {
	static ReplacementServer server;
	/**
	 * Sync results can be added while the test thread reads the list size.
	 */
	final List<Integer> syncs = new CopyOnWriteArrayList<>();
	final SyncListener listener = m -> syncs.add(m.what);

	/** Every DB download of this class breaks off one byte before its announced length. */
	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test of the class, so setCutDownloads applies to all of them.
		server = ReplacementServer.start(Files.createTempDirectory("stubs").toFile());
		server.setCutDownloads(true);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startSyncDone() throws Exception {
		Theo_APP.syncHandler.register(listener);
		// The first result is the sync from the app's start.
		waitUntil(() -> syncs.size() == 1);
	}

	@After
	public void endProcess() throws Exception {
		Theo_APP.syncHandler.unregister(listener);
		TestHost.newProcess();
	}

	@Test
	public void cutDbDownloadIsNotInstalled() throws Exception {
		// The checker thread is read from the private static field by reflection.
		Field instance = DBChecker.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Thread checker = (Thread) instance.get(null);
		// The wait ends when the database was requested and the checker sleeps again, so its check
		// of the cut download has ended.
		waitUntil(() -> server.getRequests().contains("/app/db/DB_20250101")
				&& checker.getState() == Thread.State.TIMED_WAITING); // checked, asleep again

		// The cut download left nothing staged, so there is nothing to install and the old version
		// stays.
		assertEquals(0, new File(ContentManager.getDataFolder(), "TEMPDB").list().length);
		assertFalse(ContentManager.installDB());
		assertEquals("DB_20240101", ContentManager.getDBVersion());
	}

	@Test
	public void syncAnsweredWithErrorOrCutKeepsUnitsAndTestsForTheNextSync() throws Exception {
		Theo.createTestUnit();
		Question q = Theo.QS.get(0);
		// Choice questions get their first answer ticked and number questions get an input, so the
		// exam holds a touched question.
		if (q.isChecked != null)
			q.isChecked[0] = true;
		else
			q.answerInput[0] = "1";
		Theo.QS.evaluate();
		assertTrue(Theo.archiveTest(Theo.QS));
		// Queues the exam as a learning unit for the next sync.
		LearningUnit.add_LearningUnit(Theo.QS, Theo.UnitCount);
		Date lastSync = Theo.LastSynchronisationDate;

		server.setSyncError(true);
		Http_Connection.synchronize(Theo_APP.syncHandler, false);
		waitUntil(() -> syncs.size() == 2);
		// The error reply counts as a failed request. The unit stays queued, the last sync date is
		// unchanged and the server holds no unit.
		assertEquals(Http_Connection.REQUEST_FAILED, (int) syncs.get(1));
		assertEquals(1, LearningUnit.getUnitList().size());
		assertEquals(lastSync, Theo.LastSynchronisationDate);
		String genid = SYSTEM.get_deviceID();
		assertTrue(server.getUnits(genid).isEmpty());

		server.setSyncError(false);

		server.setSyncCut(true); // the OK reply breaks off before ENDE: nothing was taken
		try {
			Http_Connection.synchronize(Theo_APP.syncHandler, false);
			waitUntil(() -> syncs.size() == 3);
		} finally {
			// The cut is reset in finally, so a failed wait does not leave the server cutting
			// replies for the next test.
			server.setSyncCut(false);
		}
		// Still one unit: a cut reply is not taken as accepted.
		assertEquals(1, LearningUnit.getUnitList().size());

		Http_Connection.synchronize(Theo_APP.syncHandler, false);
		waitUntil(() -> syncs.size() == 4);
		// A full reply empties the queue, and the server then holds one unit and one test for this
		// device.
		assertEquals(0, LearningUnit.getUnitList().size());
		assertEquals(1, server.getUnits(genid).size());
		assertEquals(1, server.getTests(genid).size());
	}
}
