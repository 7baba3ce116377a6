/*
 * Stores the app state as files in one folder that init must set first, because path stays null
 * until then. write_theo serializes Theo, encrypts it and writes it to theo.thp, then writes the
 * serialized learning units unencrypted to units.thp. read_theo and read_fallback read the whole
 * file and decrypt it. write_fallback keeps a second encrypted copy, and reset deletes all three
 * files.
 */
package com.lorvotro.theo2.DAO;

import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Persistenz {

	/*
	 * IN:	theo serialized
	 * 		learningUnits serialized
	 * 
	 * OUT:	encrypted theo
	 * 		learningUnits serialized
	 */

	private static String path;

	private static final String FILE_THEO		= "theo.thp";
	private static final String FILE_UNITS		= "units.thp";
	private static final String FILE_FALLBACK	= "fallback.thp";

	private static final int BUFFERSIZE = 128*1024;

	public static void init(File file) {
		// The trailing slash lets the other methods append file names with plain string
		// concatenation.
		path = file.getAbsolutePath()+"/";
		TheoLog.debug(Log_Channel.PERSISTENZ, "path = " + path);
	}

	public synchronized static void write_theo(){
		long start = System.currentTimeMillis();

		write(Theo.encrypt(Theo.serialize()), path+FILE_THEO);

		write(LearningUnit.serializeList(), path+FILE_UNITS);
		TheoLog.debug(Log_Channel.PERSISTENZ, "duration = "+(System.currentTimeMillis()-start)+" ms");
	}

	private static void write(String s, String file){
		try (BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(file),BUFFERSIZE)) {
			// getBytes uses the platform default charset, and read decodes with the same default,
			// so both sides stay in step.
			out.write(s.getBytes());
		} catch (IOException e) {
			// The failure is only logged and the caller is not told, so the file on disk may be
			// missing or partly written.
			TheoLog.warning(Log_Channel.PERSISTENZ, "no file at :" + file);
		}
	}


	public static String read_theo(){

		long start = System.currentTimeMillis();
		String content = read(path+FILE_THEO);
		
		// Finding this plain-text marker in the raw file means the data was stored unencrypted;
		// the method only logs it and still passes the content to decrypt.
		if(content.contains("Index-START")){
			TheoLog.warning(Log_Channel.PERSISTENZ, "persistenz ist nicht verschlüsselt ");
		}
		
		content = Theo.decrypt(content);

		TheoLog.debug(Log_Channel.PERSISTENZ, "duration = "+(System.currentTimeMillis()-start)+" ms");
		return content;
	}
	
	public static String read_learningunits(){
		return read(path+FILE_UNITS);
	}

	private static String read(String file){

		long start = System.currentTimeMillis();
		// Stays empty when the file is missing or any I/O error occurs, so callers receive "" and
		// never null.
		String content = "";
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file),BUFFERSIZE)) {
			int read;
			byte[] buffer = new byte[BUFFERSIZE];
			// Decoded once as a whole, so a character split between two reads stays intact.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while((read = in.read(buffer)) > 0)bytes.write(buffer, 0, read);
			content = bytes.toString();
		} catch (FileNotFoundException e) {
			TheoLog.warning("no file at :" + file);
		} catch (IOException e) {
			TheoLog.exception(e);
		}
        
		TheoLog.debug(Log_Channel.PERSISTENZ, "duration = "+(System.currentTimeMillis()-start)+" ms");
		return content;
	}



	/**
	 * Uses the same class lock as write_theo, so the two writers never run at once.
	 */
	public synchronized static void write_fallback(){
		write(Theo.encrypt(Theo.serialize()), path+FILE_FALLBACK);
	}

	public static String read_fallback() {
		return Theo.decrypt(read(path+FILE_FALLBACK));
	}



	/**
	 * Delete results are ignored, so files that are already missing cause no error.
	 */
	public static void reset() {
		new File(path, FILE_THEO).delete();
		new File(path, FILE_UNITS).delete();
		new File(path, FILE_FALLBACK).delete();
	}	




}
