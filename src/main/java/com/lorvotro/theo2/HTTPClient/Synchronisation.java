/*
 * Exchanges the local learning data with the sync server and applies the answer. provide_data
 * builds the POST fields from the user's tests, learning units, name, index check and test count.
 * It adds class, language, database, extension or audio fields only for items pending in the
 * static NextSyncToDo, which keeps its list in SYSTEM. interpret collects the index block and the
 * split test blocks into fields, and respond later hands them to Theo.updateFromCloud. respond
 * also copies version, help link and message values into SYSTEM and may start a Dump upload of the
 * serialized Theo object.
 */
package com.lorvotro.theo2.HTTPClient;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/** 
 * An Http_Synchronisation is a special kind of a http - connection for
 * synchronising the local Theo - data with the server. It sends the user's tests,
 * learning units, name and index check plus the pending sync items of {@link #NextSyncToDo},
 * and reads the server's index (INDEXSTART ... INDEXSTOP) and tests (PPSTART ... PPSTOP).
 */
public class Synchronisation extends Http_Connection {
	protected static final String URL = "https://sync.example/app/4_7_0/sync.php";
	protected static final String URL_DUMP = "https://sync.example/app/4_7_0/dump.php";
	protected static final String KEY_SYNCRESULT = "SYNC_RESULT";
	private static final String INDEXSTOP = "INDEXSTOP";
	private static final String TARGETSTOP = "TARGETSTOP";
	private static final String PPSTOP = "PPSTOP";
	private static final String PP = "PP\n";

	protected enum SYNC_RESULT{ERROR, OK, SYNC, EMPTY}
	protected enum STATE{SYNC, EVALUATE}
	public enum SYNC{Class, Extension, Language, Audio, DBName}
	public static final long SYNC_IDLE 	= 60000;

	/**
	 * Shared by all sync instances and restored from SYSTEM when the class loads; respond clears
	 * it once a valid response arrives.
	 */
	public static SyncContainer NextSyncToDo = new SyncContainer();
	/**
	 * Filled by interpret from the INDEXSTART block and stays null when the response has no such
	 * block.
	 */
	private String index = null;
	private String target = null;
	/**
	 * One entry per test block of the PPSTART section, in the order the server sent them.
	 */
	private List<String> tests = new ArrayList<String>();
	/**
	 * When true, provide_data adds SYNC=FORCED to the request.
	 */
	private boolean forced = false;
	/**
	 * Fetched from Theo.getFSK on the first provide_data call and reused by later calls on this
	 * instance.
	 */
	protected List<LicenseClass> licenseclasses = null;

	protected void connect(Handler hdl, boolean forced){
		super.connect(hdl);
		this.forced = forced;
	}
	/**
	 * Description: From Super. Collects, cumulates and returns parameters to create POST-Content  
	 */
	@Override
	protected ArrayList<Pair<String, String>> provide_data() {
		// Starts from the base class fields and appends the sync-specific ones.
		ArrayList<Pair<String, String>> data = super.provide_data();
				
		if(licenseclasses == null)
			licenseclasses =  Theo.getFSK();


		data.add(new Pair<String, String>("tests",	JSON_Encoder.tests_to_json()));
		data.add(new Pair<String, String>("units",	JSON_Encoder.learning_units_to_json()));
		data.add(new Pair<String, String>("name", 	Theo.getUsername()));
		
		data.add(new Pair<String, String>("indexcheck", Theo.Index.getIndexCheckString()));

			// Each optional field is sent only while its SYNC flag is pending; e.g. with only
			// Language pending, sprache is the one optional field added.
			if(NextSyncToDo.contains(SYNC.Class))
				data.add(new Pair<String, String>("fsklassen",	licenseclasses.toString()));			// Class sync
			if(NextSyncToDo.contains(SYNC.Language))
				data.add(new Pair<String, String>("sprache",	Theo.getLanguage().getCode()));		// Language sync
			if(NextSyncToDo.contains(SYNC.DBName))
				data.add(new Pair<String, String>("dbname",	ContentManager.getNormalizedDBVersion() + ":" + Theo.getContentSelection()));
			if(NextSyncToDo.contains(SYNC.Extension))
				data.add(new Pair<String, String>("erweiterung",(Theo.getExtension() ? TheoCore.Erwerb.ERWEITERUNG : TheoCore.Erwerb.ERSTERWERB).name()));
			if(NextSyncToDo.contains(SYNC.Audio))
				data.add(new Pair<String, String>("audio",		"" + (Theo.Audio ? "1" : "0") ));

			data.add(new Pair<String, String>("testcount",	"" + Theo.TestCount));		// TestCount
		
		if(forced)
			data.add(new Pair<String, String>("SYNC",	"FORCED"));		// forced sync
		return data;
	}


	
	/**
	 * Reads the special sections (index, tests) announced by the given key.
	 */
	@Override
	public void interpret(String key, BufferedReader buffereader) {
		TheoLog.debug(Log_Channel.SERVER_CLIENT, "try to interpret " + key);
		try {
			// valueOf throws for a key that is not a SPECIALREADINGS constant, so such keys go to
			// the catch below before any line is read.
			SPECIALREADINGS reading = SPECIALREADINGS.valueOf(key);
			
			StringBuilder sb;
			String line;
			
			switch (reading) {
			case INDEXSTART:
		
				//we read the Index from Server...
				index = "";
				sb = new StringBuilder();
				// Reads until the INDEXSTOP line or the end of the stream; the stop line is
				// consumed but not stored, and each kept line gets a newline.
				while (((line = buffereader.readLine()) != null) && !line.equals(INDEXSTOP)) {
					sb.append(line).append("\n");
				}
				index = sb.toString();
				break;
				
			case PPSTART:
				sb = new StringBuilder();
			
				while (((line = buffereader.readLine()) != null) && !line.equals(PPSTOP)) {
					TheoLog.debug(Log_Channel.ARCHIVETEST, "PP = " + line);
					// Blank lines are dropped, so only content lines reach the split below.
					if(line.trim().length() > 0)
						sb.append(line).append("\n");
				}
				
				// Splits on the "PP\n" marker lines; e.g. "PP\nA\nPP\nB\n" gives "", "A\n" and
				// "B\n", and the empty leading piece is skipped by the length check.
				for (String t : sb.toString().split(PP)){
					TheoLog.debug(Log_Channel.ARCHIVETEST, "test = " + t);
					if(t.length() > 0)
						tests.add(t);
				}

				break;
			default:
				break;
			}
		} catch (Exception e) {
			// An unknown key or a read error is only logged; no exception leaves this method.
			TheoLog.error(Log_Channel.SERVER_CLIENT, "failed to interpret " + key);
			TheoLog.exception(Log_Channel.SERVER_CLIENT, e);
		}
	}

	/**
	 * Always returns true. msg.what stays REQUEST_OK unless the server reports ERROR, and a
	 * missing or unknown SYNC_RESULT counts as ERROR.
	 */
	@Override
	/**
	 * Description: From here the responding Theo object interprets the incoming answer from server, do some further operations to update Theo's data if necessary.
	 */
	protected boolean respond(Message msg) {
		TheoLog.debug(Log_Channel.SERVER_CLIENT,"syncresult = " + get_server_syncresult());
		
		//available app version 
		if (http_response.get(HTTP_Response.KEYS.APP_VERSION_AVAILABLE) != null)
			SYSTEM.available_version = http_response.get(HTTP_Response.KEYS.APP_VERSION_AVAILABLE);

		//required app version 
		if (http_response.get(HTTP_Response.KEYS.APP_VERSION_REQUIRED) != null)
			SYSTEM.required_version = http_response.get(HTTP_Response.KEYS.APP_VERSION_REQUIRED);

		//helplink
		if (http_response.get(HTTP_Response.KEYS.HELPLINK) != null){
			SYSTEM.helplink = http_response.get(HTTP_Response.KEYS.HELPLINK);
			TheoLog.debug(Log_Channel.HELPLINK,"helplink = " + SYSTEM.helplink);
		}
		
		//initiate data dump to server
		if (http_response.get(HTTP_Response.KEYS.SENDDUMP) != null)
			senddump(http_response.get(HTTP_Response.KEYS.SENDDUMP));
		
		//display a server message
		if (http_response.get_message() != null)
			SYSTEM.setServerMessage(http_response.get_message());
		else
			SYSTEM.setServerMessage("");
		
		TheoLog.debug(Log_Channel.SERVER_CLIENT,"required_version = " + SYSTEM.required_version);
		msg.what = REQUEST_OK;
		
		switch (get_server_syncresult()) {
		// SYNC and OK fall through into EMPTY, so all three handle the response the same way.
		case SYNC:
		case OK:
	
		case EMPTY:

			// Only a valid response clears the pending items, applies the index and tests and marks
			// the sent tests and units as synced. The steps after this block run even when the
			// response is invalid.
			if(http_response.isValid()){
				// Clears the pending items in memory only; the list stored in SYSTEM is rewritten
				// by the next add or all call.
				NextSyncToDo.clear();
				
				// index and tests hold what interpret read from this response, and index is null
				// when no index block came.
				Theo.updateFromCloud(index, target, tests, http_response);			
				msg.what = REQUEST_OK;

				// -> alle neuen tests wurden synchronisiert:
				for (QuestionSet qs : Theo.TestHistory)
					qs.synced = true;		
				
				//clear the list of marked learning units
				LearningUnit.clear_LearnUnits();
			}else{
				TheoLog.warning(Log_Channel.SERVER_CLIENT, "Response from Server was not valid ");
			}
			
			Theo.LastSynchronisationDate = new Date();
			Theo.LastSynchronisationQuestionCount = Theo.cntTotalQuestions; 
			
			if (http_response.get(HTTP_Response.KEYS.ACTIVATION) != null)
				Theo.updateActivationState(http_response.get(HTTP_Response.KEYS.ACTIVATION));

			break;
		// Leaves NextSyncToDo and the synced flags untouched, so the same items are sent again on
		// the next sync.
		case ERROR:
			TheoLog.debug(Log_Channel.SERVER_CLIENT,"an error occured");
			msg.what = REQUEST_FAILED;
			break;
		
			default:
				TheoLog.debug(Log_Channel.SERVER_CLIENT,"oops something else");
				break;
			}
				
		return true;	
	}
	
	/**
	 * Uploads Theo.serialize() with the server's token to the dump address; any exception is
	 * logged so that respond goes on.
	 */
	private void senddump(String token) {
		TheoLog.debug(Log_Channel.SERVER_CLIENT,"now dump theo-object with token = " + token);
		try {
			new Dump(token).http_request(URL_DUMP);
		} catch (Exception e) {
			TheoLog.exception(e);
		}
	}
	
	/**
	 * Maps the SYNC_RESULT value to the enum; e.g. "OK" gives OK, but "ok" or a missing value
	 * gives ERROR, since valueOf is case-sensitive.
	 */
	protected SYNC_RESULT get_server_syncresult(){
		SYNC_RESULT result = SYNC_RESULT.ERROR;
		try{
			String syncresult = http_response.get(KEY_SYNCRESULT);
			if(syncresult != null)
				result = SYNC_RESULT.valueOf(syncresult);
		}catch(Exception e){
			TheoLog.exception(e);
		}
		return result;
	}
	@Override
	protected CONNECTION_TYPE get_connection_type() {
		return CONNECTION_TYPE.SYNC;
	}
	
	/**
	 * Returns null when parse_Date throws; the exception is logged.
	 */
	protected Date get_expiry_date(){
		Date d = null;
		
		try {
			d = SYSTEM.parse_Date(http_response.get(HTTP_Response.KEYS.EXPIRY));
		} catch (Exception e) {
			TheoLog.exception(e);
		}
		return d;
	}

	@Override
	protected String url() {
		return URL;
	}
	
	/**
	 * Set of SYNC items still to send, mirrored in SYSTEM as a comma-separated list of enum names.
	 */
	public static class SyncContainer{
		/**
		 * This allOf default is replaced at once by read() in the constructor.
		 */
		EnumSet<SYNC> container = EnumSet.allOf(SYNC.class );
		public SyncContainer(){
			read();
		}
		/**
		 * Marks every item pending and persists the list.
		 */
		public void all(){
			container = EnumSet.allOf(SYNC.class);
			write();
		}
		public void clear(){
			container.clear();
		}
		public void add(SYNC sync){
			TheoLog.debug(Log_Channel.SERVER_CLIENT, "adding " + sync + " to " + container);
			this.container.add(sync);
			write();
		}
		public boolean contains(SYNC sync){
			return container.contains(sync);
		}
		
		private void write(){
		
			String nextSyncs = "";
			
			for(SYNC s : container){
				nextSyncs += s.name() + ",";
			}
			// Drops the trailing comma; e.g. {Class, Audio} yields "Class,Audio,", which becomes
			// "Class,Audio", because EnumSet iterates in declaration order.
			nextSyncs = nextSyncs.substring(0, nextSyncs.length()-1);
			TheoLog.debug(Log_Channel.SERVER_CLIENT, "persistenz of nextSyncs = " + nextSyncs);
			SYSTEM.write_NextSyncTodo(nextSyncs);
		}
		
		private void read(){
			String next_syncs = SYSTEM.read_NextSyncTodo();
			
			container.clear();
			// Names that match no SYNC constant are skipped, so a stored "Class,Foo" restores only
			// Class.
			for(String s : next_syncs.split(",")){
				try{
					container.add(SYNC.valueOf(s));
				}catch(Exception e){
					// unknown entries are ignored
				}
			}
		}
		
	}
	
	/**
	 * One-shot request that sends only the token and the serialized Theo object; its respond
	 * returns false and its interpret ignores every key.
	 */
	private class Dump extends Http_Connection {
		
		String token = null;
			
		public Dump(String token) {
			super();
			this.token = token;
		}
		
		@Override
		protected ArrayList<Pair<String, String>> provide_data() {
			ArrayList<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
			data.add(new Pair<String, String>("token", 	token));
			data.add(new Pair<String, String>("data", 	Theo.serialize()));
			return data;
		}

		@Override
		protected boolean respond(Message msg) {
			return false;
		}

		@Override
		public void interpret(String key, BufferedReader buffereader) { }

		@Override
		protected CONNECTION_TYPE get_connection_type() {
			return CONNECTION_TYPE.EVAL;
		}

		@Override
		protected String url() {
			return URL_DUMP;
		}
		
	}
}
