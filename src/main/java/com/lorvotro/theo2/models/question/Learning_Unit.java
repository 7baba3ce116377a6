/*
 * Holds one learning session in public fields: its start value, kind, duration and answered
 * questions. Each QUESTION turns itself into a short code made of its catalogue number and a right
 * or wrong letter.
 */
package com.lorvotro.theo2.models.question;

import java.util.ArrayList;
import java.util.List;

/**
 * A learning session in the older form: its questions with right or wrong, read by
 * LearningUnit.add_LearningUnit(Learning_Unit, int).
 */
public class Learning_Unit {
	public enum TYPE {
		EXERCISE, DEMO, PROBE, TOPIC
	}

	public int timestamp;
	public TYPE type;
	public long duration;
	public List<QUESTION> questionlist = new ArrayList<QUESTION>();

	public static class QUESTION {
		public String katalognr;
		public boolean correct;

		/** The catalogue number without '.' and '-', then R (right) or F (wrong). */
		public String serialize() {
			// For example 1.1.01-001 answered right gives 1101001R. A null katalognr throws a
			// NullPointerException here.
			return katalognr.replaceAll("\\.", "").replace("-", "") + (correct ? "R" : "F");
		}
	}
}
