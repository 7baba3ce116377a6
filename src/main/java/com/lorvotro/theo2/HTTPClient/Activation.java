/*
 * Requests activation of an entered code on the server and turns the reply into a handler message.
 * Http_Connection.activate creates it and calls connect, provide_data adds the mode to the
 * inherited fields, and respond switches on the result from get_server_result. respond sets what
 * to REQUEST_OK, REQUEST_WARNING, REQUEST_FAILED or CONNECTION_FAILED, and sets arg1 to
 * ARG_REACTIVATE on a reactivation.
 */
package com.lorvotro.theo2.HTTPClient;

import android.os.Message;
import android.util.Pair;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.util.ArrayList;

public class Activation extends Synchronisation {

	public final static int ARG_NOTHING = 0;
	public final static int ARG_REACTIVATE = 1;
	// &modus=x hierbei kann noch ein Modus übergeben werden der ggf. vom server
	// ausgewertet wird
	protected final static String URL = PHP_ROOT + "activation.php"; 

	/**
	 * Replaces acode, which otherwise starts as the stored activation code, so the server checks
	 * the entered code instead.
	 */
	public Activation(String code) {
		acode = code;
	}

	@Override
	protected boolean respond(Message message) {
		message.arg1 = ARG_NOTHING;
		if (http_response.get_message() != null) message.obj = http_response.get_message();
		switch (get_server_result()) {
		// REACTIVATE has no break: it only sets arg1 and then runs the ACTIVATE branch, which
		// stores the code and the expiry date.
		case REACTIVATE:
			TheoLog.log(Log_Channel.SERVER_CLIENT,"re");
			message.arg1 = ARG_REACTIVATE;
		case ACTIVATE:
			TheoLog.log(Log_Channel.SERVER_CLIENT,"activate");
			Theo.ActivationCode = acode;
			SYSTEM.setCode(acode);
			Theo.activate(get_expiry_date());
			super.respond(message);
			SYSTEM.setServerMessage("");
			message.what = REQUEST_OK;
			break;
		case ERROR:
			TheoLog.log(Log_Channel.SERVER_CLIENT,"error");
			message.what = REQUEST_WARNING;
			if (message.obj == null) message.obj = HTTP_Response.TXT_UNKNOWNERROR;
			break;
		case INVALIDATE:
			TheoLog.log(Log_Channel.SERVER_CLIENT,"INVALIDATE");
			message.what = REQUEST_FAILED;
			break;
		default:
			connection_failed(message, TXT_CONNECTIONFAILED);
			break;
		}
				
		return false;
	}

	

	@Override
	protected ArrayList<Pair<String, String>> provide_data() {	
		NextSyncToDo.all();
		ArrayList<Pair<String, String>> data = super.provide_data();
		data.add(new Pair<String, String>("modus", "" + Theo.Activation.name()));
		return data;
	}
	
	@Override
	protected RESULT get_server_result() {
		// An activation reply without an expiry date is downgraded to ERROR, so respond never
		// activates without one.
		RESULT result = super.get_server_result();
		if (!result.equals(RESULT.ERROR) 
				&& (result == RESULT.ACTIVATE || result == RESULT.REACTIVATE) 
				&& get_expiry_date()== null)
			result = RESULT.ERROR;
		return result;
	}
	@Override
	protected String url() {
		return URL;
	}

}
