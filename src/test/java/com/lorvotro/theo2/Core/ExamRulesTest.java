/*
 * Robolectric tests for the mock exam. They cover which questions a class B exam holds and their
 * points, and when an evaluated exam passes, scrapes through or fails. They also cover how the
 * test archive keeps and replaces entries, and that an evaluated exam reads back from its
 * serialized text. The helpers answer questions by copying the true ticks or values, and build
 * one-question exams that are evaluated at once. After each test the app is reset, so no exam or
 * learner state carries over.
 */
package com.lorvotro.theo2.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvotro.theo2.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the mock exam rests on: its composition, pass or fail, the archive, storing a test. */
@RunWith(RobolectricTestRunner.class)
public class ExamRulesTest {

	/** Robolectric keeps app statics between tests: the next test is a new process with a fresh learner. */
	@After
	public void newProcess() throws Exception {
		TestHost.newProcess();
		// TestHistory is emptied explicitly, so the archive checks in the next test start from
		// none.
		Theo.TestHistory.clear();
	}

	private static void answerRight(Question q) {
		// Choice questions have tick arrays. Number questions have none and take their answer
		// values as input. clone keeps the arrays unshared.
		if (q.isChecked != null)
			q.isChecked = q.isTrue.clone();
		else
			q.answerInput = q.answerValue.clone();
	}

	@Test
	public void classBExamHas20BaseAnd10ClassQuestionsAtTheTargetPointsWithVideosSwappedIn() {
		QuestionSet exam = Theo.Index.createTestUnit(LicenseClass.getdefault(), false);
		assertEquals(TheoCore.QSetType.Test, exam.getType());
		assertEquals(30, exam.size());
		int[] points = new int[2];
		List<String> videos = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			Question q = exam.get(i);
			// The first 20 are base questions and the last 10 belong to the class.
			assertEquals(i < 20, q.isBaseStuff());
			points[i < 20 ? 0 : 1] += q.errPoints;
			if (q.hasVideo())
				videos.add(q.ID);
		}
		// Base questions sum to 77 points and class questions to 33, 110 in all.
		assertEquals(77, points[0]);
		assertEquals(33, points[1]);
		// the pick by points takes no film; a film then replaces a picked question of its points
		assertEquals(Arrays.asList("1.1.01-008", "2.2.01-006"), videos);
	}

	/** Evaluates a fresh exam in which the first questions of the given points stay unanswered. */
	private static int result(boolean extension, int... wrongPoints) {
		// A question stays unanswered when its points match a value still in the wrong list. Each
		// listed value is used up once.
		QuestionSet exam = Theo.Index.createTestUnit(LicenseClass.getdefault(), extension);
		List<Integer> wrong = new ArrayList<>();
		for (int p : wrongPoints)
			wrong.add(p);
		// remove with an Integer object removes that value, not the element at that index. A false
		// result means the question is answered right.
		for (int i = 0; i < exam.size(); i++)
			if (!wrong.remove((Integer) exam.get(i).errPoints))
				answerRight(exam.get(i));
		// Each requested point value must have been found in the exam.
		assertTrue(wrong.isEmpty());
		exam.evaluate();
		assertEquals(Arrays.stream(wrongPoints).sum(), exam.getCntErrorPoints());
		return exam.testResult;
	}

	@Test
	public void passOrFailByMaximumErrorPointsAndTheFivePointRule() {
		assertEquals(10, Theo.getMaxErrPoints("B", false));
		// The second argument changes the limit, for B from 10 to 6.
		assertEquals(6, Theo.getMaxErrPoints("B", true));
		assertEquals(6, Theo.getMaxErrPoints("A1", true));
		assertEquals(7, Theo.getMaxErrPoints("Mofa", false));
		assertEquals(10, Theo.getMaxErrPoints("C", true));

		assertEquals(TheoCore.TestStatus.Passed, result(false));
		// 2+4+4 = 10 points, at the limit of 10, scrapes through; 2+4+5 = 11 fails.
		assertEquals(TheoCore.TestStatus.ScrapedThrough, result(false, 2, 4, 4));
		assertEquals(TheoCore.TestStatus.Failed, result(false, 2, 4, 5));
		assertEquals(TheoCore.TestStatus.Failed, result(false, 5, 5)); // 10 points, but two 5-point errors
		// With the flag set, 2+4 = 6 is at the limit and scrapes through, while 2+5 = 7 fails.
		assertEquals(TheoCore.TestStatus.ScrapedThrough, result(true, 2, 4));
		assertEquals(TheoCore.TestStatus.Failed, result(true, 2, 5));
	}

	/** A handed-in exam of one question, started now. */
	private static QuestionSet exam(String id, String licenseClass) throws InterruptedException {
		return exam(id, licenseClass, true);
	}

	private static QuestionSet exam(String id, String licenseClass, boolean answered) throws InterruptedException {
		// The pause gives each exam its own start time, since the archive treats an equal start
		// time as the same exam.
		Thread.sleep(5);
		QuestionSet qs = new QuestionSet(new ArrayList<>(Collections.singletonList(new Question(Theo.Index.get(id)))));
		qs.Type = TheoCore.QSetType.Test;
		qs.FSK = LicenseClass.getlicenseclass(licenseClass);
		// When answered is false nothing is ticked, and the archive refuses such an exam.
		qs.get(0).isChecked[0] = answered;
		qs.evaluate();
		return qs;
	}

	@Test
	public void archiveKeepsTheNewestFivePerClassAndEachExamOnce() throws Exception {
		QuestionSet first = exam("1.1.01-001", "B");
		assertTrue(Theo.archiveTest(first));
		assertFalse(Theo.archiveTest(first)); // same start time
		assertFalse(Theo.archiveTest(exam("1.1.01-002", "B", false))); // nothing answered

		QuestionSet classA = exam("1.1.01-003", "A");
		assertTrue(Theo.archiveTest(classA));
		List<QuestionSet> classB = new ArrayList<>();
		for (String id : new String[] {"1.2.01-001", "1.3.01-001", "1.4.01-001", "2.1.01-001", "2.2.01-001", "2.3.01-001"}) {
			// Each exam is added at the front, so classB lists newest first, the order TestHistory
			// keeps.
			classB.add(0, exam(id, "B"));
			assertTrue(Theo.archiveTest(classB.get(0)));
		}
		QuestionSet again = exam("2.3.01-001", "B"); // the same questions replace the older test
		assertTrue(Theo.archiveTest(again));
		classB.set(0, again);

		// newest first: the five newest of class B, then class A, which counts apart
		List<QuestionSet> kept = new ArrayList<>(classB.subList(0, 5));
		kept.add(classA);
		assertEquals(kept, Theo.TestHistory);
	}

	@Test
	public void evaluatedExamSurvivesSerializeAndDeserialize() {
		QuestionSet exam = Theo.Index.createTestUnit(LicenseClass.getdefault(), false);
		answerRight(exam.get(0));
		// Ticks the opposite of answer 0's true state, so question 1 is wrong.
		exam.get(1).isChecked[0] = !exam.get(1).isTrue[0];
		exam.get(2).toggle_mark();
		// The mark, play count, position and study time are set so the round trip carries more
		// than answers.
		exam.get(9).videoPlayCount = 3;
		exam.setPosition(4);
		exam.studyTime = 321;
		exam.evaluate();

		String stored = exam.serialize();
		QuestionSet back = new QuestionSet(stored);
		assertTrue(back.isEvaluated());
		assertEquals(TheoCore.QSetType.Test, back.getType());
		assertEquals(exam.FSK, back.FSK);
		assertEquals(321, back.studyTime);
		// Start times are compared only to the second.
		assertEquals(exam.getStartTime().getTime() / 1000, back.getStartTime().getTime() / 1000);
		assertEquals(exam.getCntErrorPoints(), back.getCntErrorPoints());
		assertEquals(exam.getCntMarked(), back.getCntMarked());
		assertEquals(exam.testResult, back.testResult);
		assertEquals(exam.getCntErrorPoints(), exam.Filter(false, false, false).getCntErrorPoints());
		// everything but the time of saving reads back the same
		String again = back.serialize();
		// The substring from the first line break on drops the first line of each text.
		assertEquals(stored.substring(stored.indexOf('\n')), again.substring(again.indexOf('\n')));
		exam.FSK = null; // saved with the selected class
		stored = exam.serialize();
		// Without FSK the text still reads back and serializes to the same body.
		again = new QuestionSet(stored).serialize();
		assertEquals(stored.substring(stored.indexOf('\n')), again.substring(again.indexOf('\n')));
	}
}
