/*
 * Holds string settings in a map keyed by upper-cased names, optionally backed by a file of
 * KEY=value lines. Keys are upper-cased in both put and get, so lookups ignore case, and get_long
 * and get_int return 0 when a key is missing or not a number. With a file, save writes the map
 * back, but the file is read at construction only when opt_persist is set. A null file name makes
 * the instance memory-only, which is how HTTP_Response uses it.
 */
package com.lorvotro.theo2.HTTPClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class Configuration {
	private File CONFIG_FILE;
	private HashMap<String,String> hm = new HashMap<String,String>();
	private boolean persistable;
	
	public Configuration(String file, boolean opt_persist) {
		if (file != null) {
			CONFIG_FILE = new File(file);
			if (opt_persist) load();
			persistable = true;
		} else {persistable = false;}
	}

	private void load() {
		String record = "";
		if (CONFIG_FILE.exists()) {
			// A read error silently ends loading and keeps the lines read so far.
			try (BufferedReader r = new BufferedReader( new FileReader(CONFIG_FILE))) {
				while ((record = r.readLine()) != null) {
					key_value(record);
				}
			} catch (IOException e) {
			}
		}
	}

	
	protected void key_value(String record) {
		String key; String value;
		if (!record.startsWith("#")) { // ignore comments
			// A blank is appended so that "KEY=" splits into two parts with an empty value instead
			// of one part; a line like "A=b=c" gives three parts and is skipped.
			String[] rec = (record+" ").split("=");
			if (rec.length == 2) {						
				key = rec[0].trim();
				value = rec[1].trim();
				put(key,value);
			}
		}
	}

	public void save() {
		if (persistable) {
			try (BufferedWriter w = new BufferedWriter(new FileWriter(CONFIG_FILE))) {
				for (String key : hm.keySet()) {
					System.out.println(key + "="+hm.get(key));
					w.write(key + "=" + hm.get(key) + "\n");
				}  
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String get(String key) {
		return hm.get(key.toUpperCase());
	}

	public void put(String key, String value) {
		hm.put(key.toUpperCase(), value);
		
	}
	
	public String toString() {
		String result = "";
		for (String key : hm.keySet()) {
			result += (key + "=" + hm.get(key).toString() + ";");
		}
		return result;
	}
	
	public Set<String> getKeys() {
		return hm.keySet();
	}

	public long get_long(String key) {
		long value = 0;
		try {
			value = Long.parseLong(get(key));
		} catch (Exception e) {}
		return value;
	}

	public int get_int(String key) {
		int value = 0;
		try {
			value = Integer.parseInt(get(key));
		} catch (Exception e) {}
		return value;
	}


}
