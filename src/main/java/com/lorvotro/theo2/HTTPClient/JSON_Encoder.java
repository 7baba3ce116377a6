/*
 * Serialises local results for the server as JSON strings: unsynced tests from the test history as
 * an array, and every learning unit wrapped as {"unitlist": [...]}. Each record goes through its
 * own encoder, which logs the object and returns null when encoding fails.
 */
package com.lorvotro.theo2.HTTPClient;

import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON_Encoder {
	
	public static String tests_to_json() {
		JSONArray testlist = new JSONArray();
		
		// With no history the result is the empty array "[]"; tests already marked synced are left
		// out.
		if (Theo.TestHistory != null) {
			for (QuestionSet test : Theo.TestHistory) {
				if (!test.synced) {
					testlist.put(test_to_JSON(test));
				}
			}
		}
		return testlist.toString();
	}

	private static JSONObject test_to_JSON(QuestionSet test) {
		JSONObject object = new JSONObject();
		try {		
			object.put("licenseclass", test.FSK.getAbrevation());
			object.put("failurecount", test.getCntError());
			object.put("failurescore", test.getCntErrorPoints());
			// FSExtension chooses the acquisition name: true sends ERWEITERUNG, false sends
			// ERSTERWERB.
			object.put("acquisition", (test.FSExtension ? TheoCore.Erwerb.ERWEITERUNG : TheoCore.Erwerb.ERSTERWERB).name());
			object.put("majorfailurecount", test.getCntErrorCritical());
			object.put("date", SYSTEM.formatDatetoServerReadable(test.getStartTime()));
			object.put("pass", test.testResult);
			object.put("dbversion", test.DBVersion);
			object.put("appversion", SYSTEM.getSWVersion());
			String questionserialized = test.serialize();
			// A test that cannot be serialised is still sent, with a placeholder text instead of
			// its questions.
			object.put("test", (questionserialized == null ? "NOT READABLE" : questionserialized));
			object.put("duration", "" + test.studyTime);
		} catch (JSONException e) {
			TheoLog.exception(e);
			// On a JSON error the result is null.
			object = null;			
		}	
		if (object != null) {
			TheoLog.debug(Log_Channel.SERVER_CLIENT, object.toString());
		}
		return object;
	}
	
	public static String learning_units_to_json() {
		JSONObject all = new JSONObject();

		try {
			JSONArray unitlist = new JSONArray();
			for (LearningUnit unit : LearningUnit.getUnitList()){
				unitlist.put(unit_to_JSON(unit));
			}
			all.put("unitlist", unitlist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If adding the list failed, the exception was only printed, and the string may lack
		// unitlist.
		TheoLog.debug(Log_Channel.SERVER_SYNC, "Unit -JSON : " + all.toString());
		return all.toString();
	}

	public static JSONObject unit_to_JSON(LearningUnit unit) {
		JSONObject object = new JSONObject();
		try {		
			object.put("type", unit.type);
			object.put("timestamp", unit.timestamp);
			object.put("counter", unit.counter);
			// This is the current database version, not a version stored with the unit as tests
			// have.
			object.put("dbversion", Theo.getDatabaseVersion());
			object.put("unit", unit.questionlist);
			object.put("duration", unit.duration);

		} catch (Exception e) {
			e.printStackTrace();
			// Every exception is caught here, not only JSONException, and the result is then null.
			object = null;
		}	
		if (object != null) {
			TheoLog.debug(Log_Channel.SERVER_CLIENT, object.toString());
		}
		return object;
	}
}
