/*
 * Keeps a static, in-memory list of finished learning sessions and converts it to and from text.
 * Each record holds a type letter, a start time in seconds, a counter, a duration and one compact
 * string of per-question results. The two add_LearningUnit overloads build a record from either a
 * Learning_Unit or a QuestionSet, and they drop any session without questions. serializeList
 * writes one line per record with semicolon-separated fields. deserializeList replaces the whole
 * list and silently skips lines with the wrong version or field count.
 */
package com.lorvotro.theo2.Core;

import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.models.question.Learning_Unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LearningUnit {
	public int timestamp;
	public int counter;
	public long duration;
	public String type;
	private static final String VERSION10 = "1.0";
	private static final String CURRENTVERSION = VERSION10;
	private static final String DELIMITER = ";";
	public String questionlist;

	private static List<LearningUnit> units = new ArrayList<LearningUnit>();

	public static List<LearningUnit> getUnitList() {
		return units;
	}

	public static boolean clear_LearnUnits() {
		// Returns true only if there was something to remove.
		boolean items = !LearningUnit.getUnitList().isEmpty();
		LearningUnit.getUnitList().clear();
		return items;
	}

	private LearningUnit() {
		duration = 0;
	}

	public static void add_LearningUnit(Learning_Unit original, int counter) {
		LearningUnit lu = new LearningUnit();
		lu.timestamp = original.timestamp;
		lu.counter = counter;
		lu.type = "";
		// DEMO counts as an exercise. Any type not listed leaves the type empty.
		switch (original.type) {
		case EXERCISE:
		case DEMO:
			lu.type = "E";
			break;
		case PROBE:
			lu.type = "P";
			break;
		case TOPIC:
			lu.type = "T";
			break;
		}
		lu.duration = original.duration;
		lu.questionlist = "";
		for (Learning_Unit.QUESTION q : original.questionlist) {
			lu.questionlist += q.serialize();
		}
		// Sessions with no serialized questions are never stored.
		if (lu.questionlist.length() > 0)
			units.add(lu);
	}

	public static void add_LearningUnit(QuestionSet qs, int counter) {
		// The shared Theo.QS set is evaluated and supplies the question results below. Timestamp,
		// type and duration come from qs.
		Theo.QS.evaluate();
		LearningUnit lu = new LearningUnit();
		// Converts milliseconds to whole seconds, because the timestamp field is an int.
		lu.timestamp = (int) (qs.getStartTime().getTime() / 1000);
		lu.counter = counter;
		lu.type = "";
		// 0: Übung, 1: Prüfung, 2: Thema
		switch (qs.Type) {
		case TheoCore.QSetType.Exercise:
			lu.type = "E";
			break;
		case TheoCore.QSetType.Test:
			lu.type = "P";
			break;
		case TheoCore.QSetType.Topic:
			lu.type = "T";
			break;
		}
		lu.duration = qs.studyTime;
		lu.questionlist = "";
		for (Question q : Theo.QS.Filter(true, false, true).Q) {
			QUESTION qu = new QUESTION(q);
			lu.questionlist += qu.serialize();
		}
		if (lu.questionlist.length() > 0)
			units.add(lu);
	}

	/**
	 * Produces six fields, for example "1.0;E;1000;2;1203001R4501002F;300". A semicolon inside the
	 * question string would raise the field count, and deserialize would then reject the line.
	 */
	private String serialize() {
		String ret = "";
		// Version als Erstes
		ret += CURRENTVERSION + DELIMITER;
		ret += this.type + DELIMITER;
		ret += this.timestamp + DELIMITER;
		ret += this.counter + DELIMITER;
		ret += questionlist + DELIMITER;
		ret += this.duration;
		return ret;
	}

	private static LearningUnit deserialize(String serialized) {
		LearningUnit ret = null;
		String[] spl = serialized.split(DELIMITER);
		if (spl.length > 0) {
			if (spl[0].equals(CURRENTVERSION)) {
				// Only lines with exactly six fields of the current version are read. Anything
				// else returns null.
				if (spl.length == 6)
					try {
						ret = new LearningUnit();
						ret.type = spl[1];
						ret.timestamp = Integer
								.parseInt(spl[2]);
						ret.counter = Integer.parseInt(spl[3]);
						ret.questionlist = spl[4];
						ret.duration = Integer.parseInt(spl[5]);
					} catch (Exception e) {
						TheoLog.exception(e);
					}
			}
		}
		return ret;
	}

	public static String serializeList() {
		String ret = "";
		for (LearningUnit lu : units) {
			ret += lu.serialize() + "\n";
		}
		return ret;
	}

	public static void deserializeList(String serialized) {
		units.clear();
		// The empty element after a final newline is dropped by split. An empty input gives a
		// single "" element, whose version check fails.
		String[] spl = serialized.split("\n");
		for (String s : spl) {
			LearningUnit lu = deserialize(s);
			if (lu != null)
				units.add(lu);
		}
	}

	private static class QUESTION implements Serializable {
		private static final long serialVersionUID = 1L;
		private String katalognr;
		protected boolean is_correct;

		private QUESTION(Question qu) {
			this.katalognr = qu.getKatalogNr();
			this.is_correct = qu.isCorrect;
		}

		private String serialize() {
			String ret = is_correct ? "R" : "F";
			// replaceAll takes a regex, so the dot has to be escaped. replace works literally.
			// Example: "1.2.03-001" that was answered correctly becomes "1203001R".
			return this.katalognr.replaceAll("\\.", "").replace("-", "") + ret;
		}
	}
}
