/*
 * Base of every server request: a static entry point creates a subclass and calls connect, which
 * admits one running request per connection type and runs the exchange on a background thread.
 * There, http_request posts provide_data as a URL-encoded form over HTTPS and parses the reply
 * into http_response. respond then lets the subclass fill a Message, which is sent to the handler
 * given to connect. Subclasses supply url, get_connection_type and respond, and may extend
 * provide_data and get_server_result.
 */
package com.lorvotro.theo2.HTTPClient;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public abstract class Http_Connection implements HTTP_Interpreter{

	enum SPECIALREADINGS {INDEXSTART, PPSTART, TARGETSTART};

	

	static final String KEY_EXPIRE = "";
	private static final String KEY_RESULT = "RESULT";

	/**
	 * Values the server sends under RESULT; get_server_result maps the text onto them by exact
	 * name.
	 */
	public enum RESULT {ACTIVATE, REACTIVATE, CONFIRM, EXPIRE, INVALIDATE, ERROR };

	
	// Server constants
	private static final int SO_TIMEOUT = 15000;
	private static final int CONN_TIMEOUT = 5000;
	
	/**
	 * Result codes placed in Message.what for the handler: 0 means success, and negative values
	 * mean warning, rejected request or failed connection.
	 */
	public static final int REQUEST_WARNING =-1;
	public static final int REQUEST_OK = 0;
	public static final int CONNECTION_FAILED = -3;
	public static final int REQUEST_FAILED = -2;


	// error Messages
	private static final String TXT_CONNECTIONTIMEOUT = "Zeitüberschreitung bei der Internetverbindung ! <br/><br/>Überprüfen Sie Ihre Internetverbindung und versuchen Sie es erneut.";
	private static final String TXT_CONNECTIONCLOSED = "Ihre Internetverbindung wurde unerwartet geschlossen ! <br/><br/>Überprüfen Sie Ihre Internetverbindung und versuchen Sie es erneut.";
	static final String TXT_CONNECTIONFAILED = "Keine Internetverbindung ! <br/><br/> Ermöglichen Sie dem Gerät eine Internetverbindung und versuchen Sie es erneut.";
	private static final String TXT_UNKNOWNHOST = "Verbindung zum Server kann nicht erstellt werden !<br/><br/>Überprüfen Sie Ihre Internetverbindung und versuchen Sie es erneut.";
	private static final String TXT_TRY = "Überprüfen Sie Ihre Internetverbindung und versuchen Sie es erneut.";
	
	protected Handler handler;
	HTTP_Response http_response;

	/**
	 * Shared by all instances: connect adds the type before starting and the request removes it
	 * when done, so a second request of a type that is still running is dropped.
	 */
	private static Set<CONNECTION_TYPE> connections = Collections.synchronizedSet(new HashSet<CONNECTION_TYPE>()); // to insure up to one connection of the same type
	
	// Connection types
	enum CONNECTION_TYPE {SYNC, VERIFY, EVAL, ERROR}

	/**
	 * Read when the instance is created; subclasses may replace it before provide_data sends it as
	 * the code field.
	 */
	protected String acode = Theo.getActivationCode();

	
	static final String PHP_ROOT = "https://www.app-server.example/app/4_7_0/";
	
	/**
	 * Each entry point creates a fresh request object, so per-request state such as http_response
	 * is not shared between calls.
	 */
	public static void activate(String code, Handler handler) {
		TheoLog.log(Log_Channel.SERVER_CLIENT, "now activate");
		new Activation(code).connect(handler);
	}

	public static void synchronize(Handler handler, boolean all) {
		TheoLog.log(Log_Channel.SERVER_CLIENT, "now sync");
		new Synchronisation().connect(handler, all);
	}
	
	public static void fsk_add(Handler handler, List<LicenseClass> fsk_list) {
		TheoLog.log(Log_Channel.SERVER_CLIENT, "now adding FSK");
		new FSK_Add().connect(handler, fsk_list);		
	}

	/**
	 * No handler is passed, so the result is not reported to anyone.
	 */
	public static void log_to_server() {
		TheoLog.log(Log_Channel.SERVER_CLIENT, "now send log to server");
		new ErrorLog().connect(null);
	}

	/**
	 * start the connecting and sending/receiving
	 * @param handler the handler to return information to the ui thread
	 */
	void connect(Handler handler) {
		TheoLog.debug(Log_Channel.SERVER_CLIENT, "" + get_connection_type());
		// add returns false while a request of this type is still running; in that case the call
		// only logs a warning and the handler gets no message.
		if (connections.add(get_connection_type())) {
			TheoLog.debug(Log_Channel.LEGACY, "handler =" + handler);
			// retrieve handler for sending back messages
			this.handler = handler; 
			// When offline, the failure message is sent at once on the calling thread, and the
			// type is freed again so that a later call can retry.
			if (SYSTEM.isOnline()) {
				// Start Thread
				run(url());
			} else {
				// return message for "no connection"
				TheoLog.log(Log_Channel.SERVER_CLIENT, "keine Verbindung");
				Message message = new Message();
				connection_failed(message, TXT_CONNECTIONFAILED);
				connections.remove(get_connection_type());	
				if (handler != null) {
					handler.sendMessage(message);
				}
				
			}
			
		} else {
			TheoLog.warning(Log_Channel.SERVER_CLIENT, "http collision");
		}
	}

	/**
	 * The exchange runs on a new thread and connect returns immediately; Handler.sendMessage
	 * queues the result on the handler's own looper thread.
	 */
	private void run(final String url) {		 
		 TheoLog.debug(Log_Channel.SERVER_CLIENT, "Code = " + Theo.getActivationCode());
		Thread thread = new Thread() {
			public void run() {
				Message message = new Message();
				try {
					http_request(url);
					if (http_response != null) {
						respond(message);
						// A server message replaces any text respond put in obj, so the server's
						// wording is what the handler shows.
						if (http_response.get_message() != null) message.obj = http_response.get_message();
					} else {
						connection_failed(message, TXT_CONNECTIONFAILED);
						TheoLog.warning(Log_Channel.SERVER_CLIENT,"no httpresponse");
					}

				} catch (IOException e) {
					TheoLog.log(Log_Channel.SERVER_CLIENT,"failed connection " + e.getClass() + " : " + e.getMessage());
					// Any I/O error, not only a timeout, is reported with the timeout text.
					connection_failed(message, TXT_CONNECTIONTIMEOUT);
				}
				TheoLog.debug(Log_Channel.SERVER_CLIENT,"writing to persistenz");
				// Error-log uploads skip the persistence write; every other type saves state after
				// the exchange, even after a failure.
				if (get_connection_type() != CONNECTION_TYPE.ERROR)
					Persistenz.write_theo();

				if (handler != null) {
					TheoLog.debug(Log_Channel.LEGACY, "handler =" + handler);
					handler.sendMessage(message);	
				}
				connections.remove(get_connection_type());	
				TheoLog.debug(Log_Channel.SERVER_CLIENT,"close " + get_connection_type());
			}
		};
		thread.start();
	}


	/**
	 * Sets the failure code and text but does not send the message; the caller does that.
	 */
	protected void connection_failed(Message message, String text) {
		TheoLog.warning(Log_Channel.SERVER_CLIENT, text);
		message.what = CONNECTION_FAILED;
		message.obj = text;	
	}

	abstract protected CONNECTION_TYPE get_connection_type();



	protected abstract String url();


	protected abstract boolean respond(Message message);

	protected void http_request(String Url) throws IOException{		
		//Start Connection
		// Cleared first, so a request that throws never leaves the previous reply in place.
		http_response = null;
		URL url = new URL(Url);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		try {
			// Reads may wait up to 15 seconds, and connecting may take up to 5 seconds.
			urlConnection.setReadTimeout(SO_TIMEOUT);
			urlConnection.setConnectTimeout(CONN_TIMEOUT);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			//Prepare Data for Server as POST
			ArrayList<Pair<String, String>> parameter = provide_data();
			// Opening the output stream already connects, so the later connect call has no further
			// effect.
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(getQuery(parameter));
			writer.flush();
			writer.close();
			os.close();
			urlConnection.connect();
			// The reply is parsed next; parsing calls interpret on this object for lines that are
			// not key=value pairs, so a subclass reads its own data while the stream is still
			// open.
			TheoLog.debug(Log_Channel.SERVER_CLIENT,"connect to " + Url);
			// open connection ant stream
			InputStream inStream = urlConnection.getInputStream();
			// Load HTTP_Response from server
			http_response = new HTTP_Response(inStream, this);
			// close all streams
			inStream.close();
		} finally {
			// also when the request fails, so the connection and its streams are released
			urlConnection.disconnect();	
		}
		TheoLog.debug(Log_Channel.SERVER_CLIENT,"disconnect to " + Url);

	}

	/**
	 * Common form fields; subclasses may extend the list returned from super or, as ErrorLog does,
	 * build a separate one.
	 */
	protected ArrayList<Pair<String, String>> provide_data() {		
		ArrayList<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
		
		data.add(new Pair<String, String>("genid", SYSTEM.get_deviceID()));
		data.add(new Pair<String, String>("devicename", SYSTEM.get_deviceName()));
		data.add(new Pair<String, String>("date", "" + SYSTEM.get_date()));		
		data.add(new Pair<String, String>("code", acode));
		data.add(new Pair<String, String>("appversion", SYSTEM.getSWVersion()));
		data.add(new Pair<String, String>("questioncounter", "" + Theo.cntTotalQuestions));
		data.add(new Pair<String, String>("gzgaccept", "" + SYSTEM.formatDatetoServerReadable(Theo.GZGAcceptDate)));
		data.add(new Pair<String, String>("connection_type", SYSTEM.get_ConnectivityInfo()));
		data.add(new Pair<String, String>("osversion", "A-" + Build.VERSION.RELEASE));
		return data;
	}
	
	/**
	 * Builds a form-encoded body in list order: [(genid, "a b"), (code, "x&y")] becomes
	 * genid=a+b&code=x%26y.
	 */
	private String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (Pair<String, String> pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(pair.first, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.second, "UTF-8"));
	    }

	    return result.toString();        
	}
	
	/**
	 * Falls back to ERROR in three cases: the reply has no RESULT key, the value is not an exact
	 * enum name (valueOf throws, for example on "confirm"), or there is no reply at all (the null
	 * access is caught).
	 */
	protected RESULT get_server_result() {
		RESULT result = RESULT.ERROR;
		try {
			String local_result = http_response.get(KEY_RESULT);
			if (local_result != null) {
				result = RESULT.valueOf(local_result);
			}
			if (result == null) result = RESULT.ERROR;
		} catch (Exception e) {
			TheoLog.exception(Log_Channel.SERVER_CLIENT, e);
		}
		return result;		
	}


	
	
}
