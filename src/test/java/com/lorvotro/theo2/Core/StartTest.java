/*
 * Robolectric test of the first start. It checks the files the app creates in its folders, the
 * default licence class and the index size. It then records two answers and a user name, writes
 * the state and restarts. Finally it checks that a new index holds the same history, answer time
 * and name.
 */
package com.lorvotro.theo2.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.TestHost;
import com.lorvotro.theo2.Theo_APP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** J1/J2: the program's start on a fresh install, and a restart in the same data folder. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallBuildsLearnerAndRestartRestoresProgress() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Theo_APP);
		File data = ContentManager.getDataFolder();
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "theo.sqlite").length() > 0);
		assertTrue(new File(data, "DB_20240101").isFile());
		assertTrue(new File(data, "theo.thp").isFile());
		assertEquals("[B]", Theo.getFSK().toString());
		assertEquals(Arrays.asList(LicenseClass.getdefault(), LicenseClass.getlicenseclass("G")),
				Theo.addGrundstoff(Theo.FSSelected));
		// The sample catalogue has 50 questions.
		assertEquals(50, Theo.Index.size());

		IndexNode node = Theo.Index.get("1.2.01-003");
		node.updateHistory(false);
		node.updateHistory(true);
		long answered = node.lastAnswerTime.getTime();
		Theo.setUsername("René1984");
		// The state is written explicitly, so the restart can only see what was stored.
		com.lorvotro.theo2.DAO.Persistenz.write_theo();

		TestHost.restart();

		IndexNode restored = Theo.Index.get("1.2.01-003");
		// A different object shows that the index was built again after the restart.
		assertNotSame(node, restored);
		assertEquals("FR", restored.history);
		// Only second precision has to survive the restart.
		assertEquals(answered / 1000, restored.lastAnswerTime.getTime() / 1000);
		assertEquals("René1984", Theo.getUsername());
	}
}
