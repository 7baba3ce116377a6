/*
 * Keeps one shared read-only SQLite database handle that runSelect opens lazily and that close
 * releases. Callers such as getVersion bracket their queries with lock/unlock so that
 * prepareForInstall can wait about a second for them before it closes the database for
 * replacement. runSelect retries failed queries and, after ten failures, deletes the database and
 * restarts the app. The helpers read columns with default values and decode XOR-encrypted blob
 * columns using a seed from createSeedKey.
 */
package com.lorvotro.theo2.DAO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Theo_APP;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.File;

public class TheoSQLITE {

	private static SQLiteDatabase database;
	/**
	 * prepareForInstall is not synchronized, so lock/unlock can still run while it polls; volatile
	 * makes its reads see their updates.
	 */
	private static volatile int lock = 0;

	public static synchronized void lock() {
		lock++;
	}

	public static synchronized void unlock() {
		lock--;
	}

	private TheoSQLITE() {
		TheoLog.error(Log_Channel.DATABASE, "you may not instatiate it");
	}

	/**
	 * this method shoud be called before the db is overwritten
	 * waits up to about 1000ms for all locks to be released, then closes the database
	 * @return true if no lock to the db remained
	 * 
	 */
	public static boolean prepareForInstall() {
		TheoLog.log(Log_Channel.DATABASE,"lock = " + lock);
		int i = 0;
		int duration = 10; //ms 

		// Polls every 10 ms for at most SYSTEM.SECOND/duration rounds. An interrupted sleep does
		// not end the loop, because i is still counted in the condition.
		while(lock>0 && i++<SYSTEM.SECOND/(duration)){ //sollen 1000ms warten
			try {
				Thread.sleep(duration);
			} catch (InterruptedException e) {
				TheoLog.warning(Log_Channel.DATABASE,"interupted sleep while install");
			}
		}		
		// A negative count from unbalanced unlock calls also counts as released.
		boolean preparedForInstall = lock <= 0;

		if(preparedForInstall) {
			if(database != null && database.isOpen()){
				close();
			}
		} else {
			TheoLog.error(Log_Channel.DATABASE,"db not closed for install new db");
		}
		TheoLog.log(Log_Channel.DATABASE,"preparedForInstall = " + preparedForInstall);
		return preparedForInstall;

	}










	/**
	 * Throws when the file is missing, and runSelect catches that as a failed attempt and retries.
	 * The database opens read-only and without localized collators.
	 */
	private static synchronized SQLiteDatabase open(){

		File dbFile = ContentManager.getDBPath();

		if(!dbFile.exists()){
			TheoLog.error(Log_Channel.DATABASE,"no database / forgot init?");
			throw new RuntimeException("no database / forgot init?");
		}

		TheoLog.log(Log_Channel.DATABASE,"open DB : "+dbFile.getAbsolutePath());

		SQLiteDatabase db = database;

		if(db == null){
			db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			TheoLog.log(Log_Channel.DATABASE,"now "+db+" is open");
			TheoLog.log(Log_Channel.DATABASE,"databasefile : " + ContentManager.getDBPath().getAbsolutePath());

		}

		int i = 0;

		// The first 50 ms wait sets i to 1 only if the sleep completes. After that, up to 29
		// further waits of 100 ms run until the handle reports open, and i above 1 means extra
		// waits were needed.
		try { Thread.sleep(50); i = 1;} catch (InterruptedException e1) {TheoLog.warning(Log_Channel.DATABASE,"interupted sleep while run Select");}

		while(!db.isOpen() && i < 30){
			try {
				Thread.sleep(100);
				i++;
			} catch (InterruptedException e) {
				TheoLog.warning(Log_Channel.DATABASE,"interupted sleep while run Select");

			}
		}
		if(i>1) TheoLog.warning(Log_Channel.DATABASE,"es dauerte "+(i*100)+" ms um die Datenbank zu öffnen");

		return db;
	}





	/**
	 * closes the database if it is open
	 * @return if it was successfully closed 
	 */
	public static synchronized boolean close() {

		boolean done = false;

		if(database != null && database.isOpen()){
			TheoLog.log(Log_Channel.DATABASE,"now closing "+database);
			SQLiteDatabase tmp = database;
			// The field is cleared before closing, so the next runSelect opens a fresh handle
			// instead of reusing the closed one.
			database = null;

			tmp.close();
			done = true;
		} else if(database != null){
			if(!database.isOpen()){
				TheoLog.warning(Log_Channel.DATABASE,"try to close closed database");
			}
		} else {
			TheoLog.warning(Log_Channel.DATABASE,"there is no database");

		}

		// This runs whether or not anything was closed: a version marked ".corrupt" turns on log
		// upload and renames the file into the data folder under the normalized version name.
		if(ContentManager.getDBVersion().contains(".corrupt")){
			TheoLog.set_sendLogToServer();
			if(ContentManager.getDBPath().renameTo(new File(ContentManager.getDataFolder(),ContentManager.getNormalizedDBVersion()))){ 
				TheoLog.log(Log_Channel.DATABASE, "renamed corrupted Database");
			} else {
				TheoLog.log(Log_Channel.DATABASE, "not renamed corrupted Database");
			}
		}

		return done;
	}



	public static synchronized Cursor runSelect(String query) {
		TheoLog.debug(Log_Channel.DATABASE, query);

		boolean done = false;
		Cursor cursor = null;
		int i = 0;
		// Any exception counts as a failed attempt, including the one open throws for a missing
		// file, and a 100 ms pause follows each failure.
		while(!done && i < 10){
			try {
				if(database == null)
					database = open();
				cursor = database.rawQuery(query, null);

				done = true;
			} catch (Exception e) {
				i++;
				TheoLog.warning(Log_Channel.DATABASE, e.getMessage());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					TheoLog.warning(Log_Channel.DATABASE,"interupted sleep while run Select");
				}
			}
		}
		// After ten failures the method logs the handle state, closes it, deletes the database and
		// restarts the app; if restart returns, the cursor is still null.
		if(i >= 10){
			TheoLog.error(Log_Channel.DATABASE,"failed query : "+query);
			if(database != null){
				TheoLog.log(Log_Channel.DATABASE, "on database : " + database.getPath());
				TheoLog.log(Log_Channel.DATABASE, "isopen : " + database.isOpen());
				TheoLog.log(Log_Channel.DATABASE, "corrupted : " + !database.isDatabaseIntegrityOk());
				if(database.isOpen()){
					close();
				}
			} else {
				TheoLog.error(Log_Channel.DATABASE,"no database while opening");
			}

			SYSTEM.deleteMalformedDatabase();
			
			TheoLog.error(Log_Channel.DATABASE,"no cursor can be set");
			SYSTEM.restart(Theo_APP.getContext());
		}
		if(i>0) TheoLog.log(Log_Channel.DATABASE,"brauchte " + i + "Versuche um Datenbank" + "zu öffnen");
		return cursor;
	}


	/**
	 * This expects the column to exist, because it does not check for the -1 index the way
	 * getString does.
	 */
	public static boolean isNotEmpty(Cursor c, String column) {
		return !c.isNull(c.getColumnIndex(column));
	}



	/**
	 * A missing column or a NULL value gives "".
	 */
	public static String getString(Cursor result, String column) {
		int index = result.getColumnIndex(column);
		String value = "";
		if(index >= 0){
			if(!result.isNull(index)){
				value = result.getString(index);
			}
		}
		return value;
	}
	/**
	 * Integer.MIN_VALUE stands for a missing column or a NULL value.
	 */
	public static int getInt(Cursor result, String column) {
		int index = result.getColumnIndex(column);
		int value = Integer.MIN_VALUE;
		if(index >= 0){
			if(!result.isNull(index)){
				value = result.getInt(index);
			}
		} 
		return value;
	}





	public static String getVersion() {

		String version = "0.0.0";
		lock();
		try {
			// Runs between lock and unlock so that an install waits for this query to finish.
			Cursor d = runSelect("pragma user_version");
			if(d.moveToNext())
				if(!d.isNull(0)){
					int i = d.getInt(0);
					TheoLog.debug(Log_Channel.DATABASE, "Version DB =" + i);
					if(i > 0){
						version="";
						// Each hex digit becomes one dotted part; e.g. 0x123 (291) gives "3.",
						// then "2.3.", then "1.2.3.", and the trailing dot is cut off. A value of
						// zero or less keeps "0.0.0".
						while(i>0){
							version = i%16+"."+version;
							i/=16;
						}
						version = version.substring(0,version.length()-1);
					}
				}
			d.close();
		} catch (Exception e) {
			TheoLog.warning(Log_Channel.INIT, "no DB for Version");
		}
		unlock();
		return version;
	}


	private final static int KEYMOD = 25768217;
	private final static byte KEYSHIFT = 0x3B; // 59
	/**
	 * Multiplies the unsigned bytes of the uppercased name, with Ü replaced, plus chapter and
	 * suffix, reducing modulo KEYMOD; e.g. "A", chapter 1, suffix "" gives "A1", so 65*49 = 3185.
	 */
	public static int createSeedKey(String suffix, String name, int chapter) {
		String temp = (name.toUpperCase().replace("Ü", "U")+chapter+suffix);
		byte[] key = temp.getBytes();
		int nr = 1;
		for (int i = 0; i < key.length; i++) {
			nr *= UInt8(key[i]);
			nr %= KEYMOD;
		}
		return nr;
	}

	
	/**
	 * decodes string from encrypted byte[]
	 */
	public static String getEncryptedString(Cursor c, String column, int keyseed) {
		byte[] bytes = getBlob(c, column);
		// A null blob, an empty blob or a single zero byte all decode to "".
		if(bytes == null || bytes.length == 1 && bytes[0] == 0x00 || bytes.length == 0)
			return "";
		// The start key depends on seed and length; e.g. seed 3185 and length 4 give 3189%256 =
		// 117, then the keys 176, 235 and 38 follow, each adding 59 modulo 256.
		int nr = (keyseed+bytes.length)%256 ;
		byte[] back = new byte[bytes.length];
		for (int i = 0; i < back.length; i++) {
			back[i] = BYTE(UInt8(bytes[i]) ^ nr);
			nr += KEYSHIFT;
			nr %= 256;
		}
		// "~" in the stored text stands for a newline.
		return new String(back).replace("~", "\n");
	}



	private static byte[] getBlob(Cursor c, String column) {
		// Returns null for an unknown column, which getEncryptedString treats as "".
		int index = -1;
		if((index = c.getColumnIndex(column))>-1)
			return c.getBlob(index);
		return null;
	}

	//convert uint8 to byte
	private static byte BYTE(int b) {
		// Maps 0..255 to Java's signed byte, e.g. 200 becomes -56; UInt8 maps it back to 200.
		return (byte) (b<128?b:(b-256));
	}
	// convert byte to uint8
	private static int UInt8(byte b) {
		return ((int)b)<0?((int)b)+256:((int)b);
	}

}
