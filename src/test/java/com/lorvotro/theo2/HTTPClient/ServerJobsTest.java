/*
 * Robolectric tests of the jobs that talk to a local replacement server. They cover a sync of an
 * exam and answers and their restore after a fresh install, and the download and install of a
 * newer content database. They also cover media download and decoding, a refused activation, the
 * log upload, and a sync that asks for a dump. The listener counts sync results, so the nth result
 * belongs to the nth sync. Native graphics mode lets bitmaps be decoded for real.
 */
package com.lorvotro.theo2.HTTPClient;

import static com.lorvotro.theo2.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.Theo_APP;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.main.SyncListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ReplacementServer;

/** J7, J9, J10, J11, J12, J15: the jobs that talk to the server, against stubs/ (ReplacementServer). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest {
	static ReplacementServer server;
	final List<Integer> syncs = new CopyOnWriteArrayList<>();
	final SyncListener listener = m -> syncs.add(m.what);

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start(Files.createTempDirectory("stubs").toFile());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Theo_APP.onCreate has started the sync of the app's start; it ends before a test goes on. */
	@Before
	public void startSyncDone() throws Exception {
		Theo_APP.syncHandler.register(listener);
		waitUntil(() -> syncs.size() == 1);
	}

	@After
	public void endProcess() throws Exception {
		Theo_APP.syncHandler.unregister(listener);
		// Each test ends with a new process, so downloads, counts and tests do not carry into the
		// next test.
		TestHost.newProcess();
	}


	@Test
	public void syncStoresExamAndAnswersAndGivesThemBackToAFreshInstall() throws Exception {
		String genid = SYSTEM.get_deviceID();
		Theo.setUsername("Jürgen Müller");
		Theo.createTestUnit();
		QuestionSet exam = Theo.QS;
		for (int i = 0; i < exam.size(); i++) {
			Question q = exam.get(i);
			// arraycopy into the existing arrays answers every question right.
			if (q.isChecked != null)
				System.arraycopy(q.isTrue, 0, q.isChecked, 0, q.isTrue.length);
			else
				System.arraycopy(q.answerValue, 0, q.answerInput, 0, q.answerValue.length);
		}
		// hand-in as ExamActivity.update_summary does it
		exam.evaluate();
		// The exam is archived, counted, queued as a unit and written, as a finished exam is.
		assertTrue(Theo.archiveTest(exam));
		Theo.TestCount++;
		LearningUnit.add_LearningUnit(exam, Theo.UnitCount);
		Persistenz.write_theo();
		String id = exam.get(0).ID;
		// These values are kept from before the fresh install to compare after the restore.
		int answered = Theo.cntTotalQuestions, tests = Theo.TestCount;

		TestHost.restart(); // the next start syncs by itself
		// The restart's own sync is the second result.
		waitUntil(() -> syncs.size() == 2);
		assertEquals(1, server.getTests(genid).size());
		// The unit text holds the question number without dots and dashes, followed by R.
		assertTrue(server.getUnits(genid).get(0).contains(id.replaceAll("[.-]", "") + "R"));

		// fresh install on the same device: app data and preferences are gone, the hidden id
		// picture in the shared Pictures folder stays; a new process holds no name, counts or tests
		SYSTEM.getSharedPreferences().edit().clear().commit();
		Persistenz.reset();
		Theo.TestHistory.clear();
		Theo.setUsername("");
		// Clears each piece of local state the restore should bring back.
		Theo.cntTotalQuestions = Theo.TestCount = 0;
		TestHost.restart();
		waitUntil(() -> syncs.size() == 3);
		// The device id is the same after the preferences are cleared, so the server finds the old
		// data under it.
		assertEquals(genid, SYSTEM.get_deviceID());
		assertEquals(1, Theo.TestHistory.size());
		assertEquals(exam.getStartTime().getTime() / 1000, Theo.TestHistory.get(0).getStartTime().getTime() / 1000);
		// History R shows that the answer came back from the server.
		assertEquals("R", new Question(Theo.Index.get(id)).getHistory());
		assertEquals("Jürgen Müller", Theo.getUsername());
		assertEquals(answered, Theo.cntTotalQuestions);
		assertEquals(tests, Theo.TestCount);
	}

	@Test
	public void newerContentDbIsDownloadedAndAfterInstallAndRestartInTheIndex() throws Exception {
		File data = ContentManager.getDataFolder();
		File staged = new File(data, "TEMPDB/DB_20250101");
		File cache = new File(data, "DownloadCache");
		// The app's start downloads the newer database by itself. The wait ends once it is
		// unzipped into TEMPDB and the download cache is empty.
		waitUntil(() -> staged.length() > 0 && cache.list().length == 0); // unzipped, download removed
		// The database is not installed yet, so the question only the newer database has is
		// missing.
		assertNull(Theo.Index.get("1.4.01-009"));

		// TEMPDB on another file system: the staged file cannot be renamed into the data folder
		File tempdb = staged.getParentFile(), other = Files.createTempDirectory(Paths.get("/dev/shm"), "TEMPDB").toFile();
		Files.move(staged.toPath(), new File(other, staged.getName()).toPath());
		Files.delete(tempdb.toPath());
		Files.createSymbolicLink(tempdb.toPath(), other.toPath());
		// With TEMPDB on another file system, installDB throws.
		assertThrows(RuntimeException.class, ContentManager::installDB);
		Files.delete(tempdb.toPath());
		// The staged file goes back into a real TEMPDB folder for the normal install.
		assertTrue(tempdb.mkdir());
		Files.move(new File(other, staged.getName()).toPath(), staged.toPath());
		Files.delete(other.toPath());

		assertTrue(ContentManager.installDB()); // what the start screen's checkDB calls
		TestHost.restart();
		// After the restart, the version and the index come from the new database.
		assertEquals("DB_20250101", ContentManager.getDBVersion());
		assertNotNull(Theo.Index.get("1.4.01-009"));
	}

	@Test
	public void mediaAreDownloadedAndDecoded() throws Exception {
		// the device's storage is mounted; the user allows downloads over mobile data (the
		// network Robolectric reports); then the app starts anew
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentManager.setAllowMobileData(ContentManager.DOWNLOADCONECCTIONTYPE.MOBILE);
		TestHost.restart();
		// A ratio of 100 means every media download has finished.
		waitUntil(() -> ContentManager.getDownLoadRatio() == 100);

		Bitmap picture = ContentManager.getPicture("1.2.01-002");
		assertNotNull(picture);
		// A width of at least 160 px shows that real image data was decoded.
		assertTrue(picture.getWidth() >= 160);
		byte[] video = Files.readAllBytes(ContentManager.getVideo("1.1.01-008").toPath());
		assertEquals("PNG", new String(video, 1, 3, "US-ASCII")); // the stand-in's film, descrambled
	}

	@Test
	public void refusedActivationLeavesDemoAndStoresNoCode() throws Exception {
		List<Message> replies = new CopyOnWriteArrayList<>();
		Http_Connection.activate("ABCD1234EFGH", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, since the one passed in can be recycled after
				// handleMessage returns.
				replies.add(Message.obtain(msg));
			}
		});
		waitUntil(() -> replies.size() == 1);
		assertEquals(Http_Connection.REQUEST_FAILED, replies.get(0).what);
		// The error text is HTML, so the umlaut appears as an entity.
		assertTrue(((String) replies.get(0).obj).contains("nicht g&uuml;ltig"));
		assertEquals(TheoCore.ActivationState.DEMO, Theo.Activation);
		// A refused code is stored neither in Theo nor in SYSTEM.
		assertEquals("", Theo.getActivationCode());
		assertEquals("", SYSTEM.getCode());
	}

	@Test
	public void logUploadIsConfirmedAndResetsTheLocalLog() throws Exception {
		// The flag file marks a local log that waits for upload. Its deletion shows the server
		// confirmed the upload.
		File flag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logflag");
		TheoLog.error("Testfehler 4711");
		assertTrue(flag.exists());
		Http_Connection.log_to_server();
		waitUntil(() -> !flag.exists());
		assertTrue(server.getClientLog(SYSTEM.get_deviceID()).contains("Testfehler 4711"));
		// The uploaded entry is gone from the local log.
		assertFalse(TheoLog.get_log().contains("Testfehler 4711"));
	}

	@Test
	public void syncAskingForADumpGetsTheAppState() throws Exception {
		// The server asks for a dump in the next sync. The request is cleared in finally so other
		// tests sync normally.
		server.setSendDump("T0K3N");
		try {
			Http_Connection.synchronize(Theo_APP.syncHandler, false);
			waitUntil(() -> syncs.size() == 2);
		} finally {
			server.setSendDump(null);
		}
		// The dump stored under that token contains the index section.
		assertTrue(server.getDump("T0K3N").contains("Index-START"));
	}
}
