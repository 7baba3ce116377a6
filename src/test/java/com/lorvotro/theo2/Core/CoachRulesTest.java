/*
 * Robolectric tests for the learning rules on the sample catalogue. They cover how a question set
 * is evaluated and counted, how a question's answer history gives its completion, which questions
 * an exercise unit picks, how error trends are derived, and the text fallback for a second
 * language. Several tests change the app's databases or static state through sql,
 * Theo.setFSExtension, Theo.Activation and Theo.setLanguage. The tests that switch state restore
 * it in finally blocks so later tests see the defaults.
 */
package com.lorvotro.theo2.Core;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Theo_APP;
import com.lorvotro.theo2.presentation.learning.coach.CoachHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the coach rests on, with the sample catalogue (core-data-server.md 1.5). */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoachHost.Phone.class)
public class CoachRulesTest {

	/**
	 * Builds a new Question on the index node of that catalogue number, so each call gives its own
	 * object.
	 */
	private static Question question(String id) {
		return new Question(Theo.Index.get(id));
	}

	/**
	 * Lists the catalogue numbers in set order, so a unit's content can be compared with a plain
	 * list.
	 */
	private static List<String> ids(QuestionSet qs) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < qs.size(); i++)
			ids.add(qs.get(i).ID);
		return ids;
	}

	/** Right and wrong ticks, numbers with a comma or a point, two answers or two input slots; only touched questions count. */
	@Test
	public void evaluate() {
		sql(ContentManager.getDBPath(), "UPDATE FSKatalog SET Wert2 = '' WHERE KatalogNr = '1.4.01-004'"); // an empty second value, not NULL
		Question right = question("1.1.01-001"), wrong = question("1.1.01-002"), two = question("1.1.01-004");
		// comma and slots are the same catalogue question as two separate Question objects. slots
		// gets two answer values assigned directly.
		Question comma = question("2.3.01-004"), point = question("1.4.01-004"), slots = question("2.3.01-004");
		Question open = question("1.1.01-005");
		// Ticking exactly the true answers makes the question right. clone keeps isChecked from
		// sharing the isTrue array.
		right.isChecked = right.isTrue.clone();
		Arrays.fill(wrong.isChecked, true); // every sample question has a false answer
		assertEquals(2, two.isTrue.length);
		// Ticks the false one of the two answers: answer 1 if answer 0 is true, otherwise answer
		// 0.
		two.isChecked[two.isTrue[0] ? 1 : 0] = true; // the one false answer of two
		comma.answerInput[0] = "12,0";
		point.answerInput[0] = "30.0";
		slots.answerValue = new String[] {"12", "3,5"}; // a question with Wert1 and Wert2
		slots.answerInput = new String[] {"13", "3.5"};
		QuestionSet qs = new QuestionSet(new ArrayList<>(Arrays.asList(right, wrong, two, comma, point, slots, open)));
		// These counts are taken before evaluate, so the checks below can show that it adds one
		// unit and the touched questions.
		int units = Theo.UnitCount, total = Theo.cntTotalQuestions;

		qs.evaluate();
		assertTrue(right.isCorrect && comma.isCorrect && point.isCorrect);
		assertFalse(wrong.isCorrect || two.isCorrect);
		// For slots, 13 differs from 12, so slot 0 is wrong. 3.5 matches 3,5, so slot 1 is right.
		// One wrong slot makes the whole question wrong.
		assertFalse(slots.isCorrect);
		assertFalse(slots.isCorrectAnswered(0));
		assertTrue(slots.isCorrectAnswered(1));
		// Six of the seven were touched; open is the untouched one. The three errors are wrong,
		// two and slots.
		assertEquals(6, qs.getCntTouched());
		assertEquals(3, qs.getCntError());
		assertEquals(wrong.errPoints + two.errPoints + slots.errPoints, qs.getCntErrorPoints());
		// Position 1 holds wrong, the first error in set order. So a next error (two) exists, but
		// none comes before it.
		qs.setPosition(1); // the first of three wrong answers
		assertTrue(qs.hasNextError());
		assertFalse(qs.hasPreviousError());
		assertEquals(1, qs.getPosition());
		assertEquals("R", right.history);
		// The index node's text starts with its number and then its new history.
		assertEquals("1.1.01-002;F;", Theo.Index.get("1.1.01-002").toString().substring(0, 13));
		assertEquals("1.1.01-005;;", Theo.Index.get("1.1.01-005").toString().substring(0, 12)); // untouched: not in the index
		assertEquals(units + 1, Theo.UnitCount);
		assertEquals(total + 6, Theo.cntTotalQuestions);
		// Evaluating the same set again must not add its questions to the totals a second time.
		qs.evaluate(); // a set counts once
		assertEquals(total + 6, Theo.cntTotalQuestions);
	}

	/** A question is learned after 3 right answers in a row, a base question in an extension after 2. */
	@Test
	public void indexHistoryAndCompletion() {
		IndexNode node = Theo.Index.get("1.1.01-001");
		// The default target is three right answers in a row.
		assertEquals(3, node.target);
		node.updateHistory(true);
		node.updateHistory(true);
		// Two of three right answers: 2/3 shows as 67 percent.
		assertEquals(67, question(node.ID).completion());
		node.updateHistory(false); // a wrong answer starts the run again
		// pctComplete is a fraction from 0 to 1, unlike completion, which is a percent.
		assertEquals(0f, node.pctComplete, 0f);
		for (int i = 0; i < 3; i++)
			node.updateHistory(true);
		assertEquals(1f, node.pctComplete, 0f);
		// The full history is kept, including the answers before the wrong one.
		assertEquals("RRFRRR", node.history);

		Theo.setFSExtension(true); // a learner who already holds a licence
		try {
			// Rebuilds the index so the targets follow the extension setting.
			Theo.create_default();
			assertEquals(2, Theo.Index.get("1.1.01-001").target);
			// The 2.x question keeps target 3, while the 1.x base question drops to 2.
			assertEquals(3, Theo.Index.get("2.1.01-001").target);
			IndexNode base = Theo.Index.get("1.1.01-001");
			base.updateHistory(true);
			base.updateHistory(true);
			assertEquals(1f, base.pctComplete, 0f);
		} finally {
			Theo.setFSExtension(false);
		}
	}

	/** DEMO: the coach always gets the exam's questions, a topic its first 5; FULL: the topic and the catalogue. */
	@Test
	public void exerciseUnits() {
		LicenseClass b = Theo.getFSSelected();
		// In DEMO, topic 0 with 30 questions gives the same questions as the exam, compared by
		// their signatures.
		QuestionSet coach = Theo.Index.createExerciseUnit(TheoCore.LearnMode.Automatic, b, 0, 30);
		assertEquals(30, coach.size());
		assertEquals(Theo.Index.createTestUnit(b, false).getSignature(), coach.getSignature());
		assertEquals(Arrays.asList("1.2.01-001", "1.2.01-002", "1.2.01-003", "1.2.01-004", "1.2.01-005"),
				ids(Theo.Index.createExerciseUnit(TheoCore.LearnMode.Automatic, b, 2, 30)));
		// This topic has only these two sample questions, so fewer than the 30 asked for come
		// back.
		assertEquals(Arrays.asList("2.3.01-004", "1.4.01-004"), ids(Theo.Index.createExerciseUnit(TheoCore.LearnMode.Automatic, b, 11, 30)));
		// The unit is stored as Theo's current set, which getQS reads back.
		Theo.createExerciseUnit(TheoCore.LearnMode.ErrorsFirst, 12, b, 2);
		assertEquals(Arrays.asList("1.1.01-008", "2.2.01-006"), ids(Theo.getQS()));
		assertEquals(2, Theo.getQS().getType());

		Theo.Activation = TheoCore.ActivationState.FULL; // the test's own setup: a licensed learner
		try {
			// In FULL the topic gives all 14 of its sample questions instead of five.
			assertEquals(14, Theo.Index.createExerciseUnit(TheoCore.LearnMode.Automatic, b, 2, 30).size());
			Theo.Index.get("1.1.01-001").updateHistory(true); // just answered: blocked for 5 minutes
			List<String> unit = ids(Theo.Index.createExerciseUnit(TheoCore.LearnMode.Automatic, b, 0, 30));
			assertEquals(30, unit.size());
			// The question just answered is left out, and 30 others still fill the unit.
			assertFalse(unit.contains("1.1.01-001"));
			sql(theoSqlite(), "INSERT INTO licenseclass VALUES (3, 'Mofa', 'Mofa', 0, 7, 7, 'Mofa', NULL, 0)"); // no Mofa questions in the catalogue
			LicenseClass.initScheinklasen();
			// initScheinklasen reads the classes again so the new row can be looked up. A class
			// without catalogue questions gives an empty last-mile unit.
			assertEquals(0, Theo.Index.createLastMileUnit(LicenseClass.getlicenseclass("Mofa")).size());
		} finally {
			Theo.Activation = TheoCore.ActivationState.DEMO;
		}
	}

	/** Blocks of 30 answers become error rates; the trend line through them points down, flat or up. */
	@Test
	public void errorTrend() {
		// Each block is 30 answers, and 9 wrong of 30 is 30 %. The rates fall by 10 points per
		// block, so the slope is -10.
		ErrorTrend trend = new ErrorTrend(blocks(9, 6, 3)); // 30 %, 20 %, 10 %
		assertEquals(90, trend.getQuestionCount());
		assertEquals(10, trend.Last());
		assertEquals(30, trend.Max());
		assertEquals(-10d, trend.getSlope(), 1e-9);
		assertEquals(-1, trend.getInterpretation());
		// Serialising, parsing and serialising again gives the same text.
		assertEquals(trend.serialise(), new ErrorTrend(trend.serialise()).serialise());
		assertEquals(1, new ErrorTrend(blocks(3, 6, 9)).getInterpretation());
		assertEquals(0, new ErrorTrend(blocks(6, 6, 6)).getInterpretation());
		assertEquals(-1, new ErrorTrend("1;-1;1").Last()); // fewer than 5 answers: no rate yet
		// Eleven blocks give 330 answers, 30 more than are kept.
		assertEquals(300, new ErrorTrend(blocks(3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3)).getQuestionCount()); // the newest 300

		// a set adds its touched answers, + or - their error points
		Question right = question("1.1.01-001"), wrong = question("1.1.01-002"), open = question("1.1.01-005");
		right.isChecked = right.isTrue.clone();
		Arrays.fill(wrong.isChecked, true);
		QuestionSet qs = new QuestionSet(new ArrayList<>(Arrays.asList(right, wrong, open)));
		ErrorTrend added = new ErrorTrend("");
		added.add(qs);
		assertEquals(0, added.getQuestionCount()); // not yet evaluated
		qs.evaluate();
		added.add(qs);
		// A right answer adds its points and a wrong one their negative, in set order. The
		// untouched question adds nothing.
		assertEquals(right.errPoints + ";" + -wrong.errPoints, added.serialise());
	}

	/** A second language whose catalogue lacks the question: its texts are empty, the explanation is the German one. */
	@Test
	public void secondLanguageWithoutTheQuestion() {
		sql(theoSqlite(), "INSERT INTO language VALUES (2, 'Englisch', 1, 'Answer', 'ISO-8859-1')");
		Language.initLanguages();
		String german = question("1.1.01-001").getExplainText();
		Theo.setLanguage(Language.getLanguageFromCode("ENG"));
		try {
			Question q = question("1.1.01-001");
			assertEquals(german, q.getExplainText());
			assertEquals("", q.getQuestionTextAddon());
		} finally {
			Theo.setLanguage(Language.getDefaultLanguage());
		}
	}

	/** The app's copy of theo.sqlite, made by the first start of the JVM. */
	private static File theoSqlite() {
		// Opening the database once makes sure the copy exists; only its path is used after it is
		// closed.
		SQLiteDatabase db = Theo_APP.openDB();
		db.close();
		return new File(db.getPath());
	}

	/** Writes what the sample data lacks into the app's copy of a database. */
	private static void sql(File file, String statement) {
		// Flag 0 opens the database for reading and writing.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
		db.execSQL(statement);
		db.close();
	}

	/** Blocks of 30 one-point answers with the given number of wrong ones each. */
	private static String blocks(int... wrong) {
		StringBuilder s = new StringBuilder();
		// Wrong answers come first in each block: blocks(9) is nine "-1;" followed by twenty-one
		// "1;".
		for (int w : wrong)
			for (int i = 0; i < 30; i++)
				s.append(i < w ? "-1;" : "1;");
		return s.toString();
	}
}
