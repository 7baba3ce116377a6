/*
 * Parses a server reply line by line into the inherited upper-cased key map. LOG lines are only
 * logged, MESSAGE lines are merged, PUTLOG flags the log for upload, other key=value lines are
 * stored, and ENDE marks the reply as complete. Any other non-empty line is handed, together with
 * the reader, to the connection's interpret.
 */
package com.lorvotro.theo2.HTTPClient;

import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class HTTP_Response extends Configuration {
	private boolean valid = false;
	// Constants
	public static final String TXT_UNKNOWNERROR = "Es ist leider ein Fehler auf unserem Server aufgetreten.<br/><br/> Versuchen Sie es später nocheinmal!";

	public HTTP_Response(InputStream in, Http_Connection connection) {
		// A null file keeps the map in memory only, so save does nothing.
		super(null, false);
		
		BufferedReader r;
		String record = "";
		String previous = "";
		try {
			r = new BufferedReader( new InputStreamReader(in));
			while ((record = r.readLine()) != null) {
				// LOG-Zeile ?
				if (record.startsWith("LOG=")) {
					TheoLog.debug(Log_Channel.SERVER_LOG, record);
				} else if (record.startsWith(KEYS.MESSAGE.name())) {
					TheoLog.debug(Log_Channel.SERVER_LOG, record);
					// This case is checked before the general "=" case so that repeated MESSAGE
					// lines are joined: "MESSAGE=b" after "MESSAGE=a" stores "b<br/>a", newest
					// first.
					previous = get(KEYS.MESSAGE);
					if (previous != null) {
						key_value(record + "<br/>"+ previous);
					} else {
						key_value(record);
					}
				} else if (record.startsWith("PUTLOG")) {
					TheoLog.log(Log_Channel.SERVER_CLIENT,"SAVE LOGS");
					TheoLog.set_sendLogToServer();
				} else if (record.contains("=")) {
					TheoLog.debug(Log_Channel.SERVER_CLIENT, record);
					key_value(record);
				} else if (record.equals("ENDE")) {
					TheoLog.debug(Log_Channel.SERVER_CLIENT,record);
					// Only a reply that reached ENDE counts as valid, so a reply that was cut off
					// reads as invalid.
					valid = true;
				} else if (record.length() > 0) {
					connection.interpret(record, r);
				}
			}
			r.close();
			} catch (IOException e1) {
				TheoLog.exception(e1);
			}
	}

	public String get_message() {
		return get(KEYS.MESSAGE);
	}


	public String get_DBVersion() {
		return get(KEYS.DBVERSION);
	}

	public boolean isValid() {
		return valid;
	}

	public enum KEYS {MESSAGE,  DELAY, DBVERSION, LERNZEIT, ANZAHL, FSKLASSEN, SPRACHE, ERWEITERUNG, NAME, TESTCOUNT, APP_VERSION_AVAILABLE, APP_VERSION_REQUIRED, POINTHISTORY, DB, GZGLOG, SENDDUMP, EXPIRY, ACTIVATION, CODE, AUDIO, SERVERUNIT, PPLIMIT, HELPLINK}; 
	public String get(KEYS key) {
		return get(key.name());
	}

	public int get_int(KEYS key) {
		return get_int(key.name());
	}

	public Date get_date(KEYS key) {
		Date value = null;
		try {
			value = SYSTEM.parse_Date(get(key.name()));
		} catch (Exception e) {
			// A parse failure is logged and the result stays null.
			TheoLog.exception(e);
		}
		return value;
	}

}
