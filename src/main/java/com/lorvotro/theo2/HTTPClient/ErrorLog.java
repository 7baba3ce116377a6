/*
 * Uploads the client log together with the device id and activation code, and clears the local log
 * once the server answers CONFIRM. It runs as connection type ERROR, so Http_Connection.run skips
 * the persistence write after it. log_to_server starts it with no handler, so no result message is
 * delivered.
 */
package com.lorvotro.theo2.HTTPClient;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.BufferedReader;
import java.util.ArrayList;

public class ErrorLog extends Http_Connection {
	protected final static String URL = PHP_ROOT + "client_log.php"; 

	/**
	 * Reply lines that are not key=value pairs are ignored.
	 */
	@Override
	public void interpret(String data, BufferedReader reader) {
		
	}

	@Override
	void connect(Handler handler) {
		// App info is logged before the request is built, so it goes into the log being collected.
		TheoLog.log(SYSTEM.app_info());
		super.connect(handler);
	}
	@Override
	protected boolean respond(Message message) {
		switch (get_server_result()) {
		case CONFIRM:
			TheoLog.reset_log();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	protected ArrayList<Pair<String, String>> provide_data() {
		ArrayList<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
		data.add(new Pair<String, String>("genid", SYSTEM.get_deviceID()));
		data.add(new Pair<String, String>("code", SYSTEM.getCode()));
		TheoLog.debug(Log_Channel.SERVER_CLIENT, "GET LOGS");
		data.add(new Pair<String, String>("clientlog", TheoLog.get_log()));
		return data;
	}

	@Override
	protected CONNECTION_TYPE get_connection_type() {
		return  CONNECTION_TYPE.ERROR;
	}

	@Override
	protected String url() {
		return URL;
	}

}
