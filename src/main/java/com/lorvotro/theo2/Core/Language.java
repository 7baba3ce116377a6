/*
 * Reads every row of the language table into a static list the first time any lookup needs it, and
 * hands out these shared Language objects. Each language's short code is the upper-cased first
 * three letters of its name, and getLanguageFromCode finds a language by that code. When nothing
 * matches, it falls back to the first row. Two languages are equal exactly when their names are
 * equal, and hashCode follows the same rule.
 */
package com.lorvotro.theo2.Core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotro.theo2.Theo_APP;

import java.util.ArrayList;

public class Language {
	private static ArrayList<Language> languages;

	public static void initLanguages() {
		SQLiteDatabase db = Theo_APP.openDB();
		// Sprachdaten aus DB holen
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LANGUAGE, null);

		// Each call builds a new list and replaces the cached one.
		languages = new ArrayList<Language>(20);
		while (cursor.moveToNext()) {
			int index = cursor.getInt(cursor.getColumnIndex("id"));
			String lang = cursor.getString(cursor.getColumnIndex("speech"));
			// The column is stored as an integer, and any nonzero value counts as true.
			boolean comment = cursor.getInt(cursor.getColumnIndex("comment")) != 0;
			String prompt = cursor.getString(cursor.getColumnIndex("Prompt"));
			String encode = cursor.getString(cursor.getColumnIndex("Coding"));
			languages.add(new Language(index, lang, comment, prompt, encode));
		}
		// close Cursor and DB
		cursor.close();
		db.close();
	}

	public static ArrayList<Language> getLanguages() {
		if (languages == null)
			initLanguages();
		return languages;
	}

	public static Language getDefaultLanguage() {
		// An empty language table makes get(0) throw IndexOutOfBoundsException.
		return getLanguages().get(0);
	}

	private String name;
	private boolean comment;
	private int index;
	private String prompt;
	private String encoding;

	public final static String DATABASE_CODING = "ISO-8859-1";

	public Language(int index, String name, boolean comment, String prompt, String coding) {
		super();
		this.index = index;
		this.name = name;
		this.comment = comment;
		this.prompt = prompt;
		this.encoding = coding;
	}

	public Language(Language l) {
		this.index = l.index;
		this.name = l.name;
		this.comment = l.comment;
		this.prompt = l.prompt;
		this.encoding = l.encoding;
	}

	public int getIndex() {
		return this.index;
	}

	public String getName() {
		return name;
	}

	public boolean getComment() {
		return comment;
	}

	public String getCode() {
		// A name such as "Spanisch" gives "SPA". A name shorter than three characters makes
		// substring throw.
		return name.substring(0, 3).toUpperCase();
	}

	@Override
	public String toString() {
		String ret = name;
		// A language without comments gets the suffix "/Deutsch", which matches the "DEU" fallback
		// in getCommentCode.
		if (!comment) {
			ret += "/Deutsch";
		}
		return ret;
	}

	/**
	 * Gibt das Sprachkennzeichen zurück, wenn die Sprache Kommentare hat,
	 * sonst "DEU"
	 */
	public String getCommentCode() {
		if (comment)
			return getCode();
		return "DEU";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Language)
			return ((Language) obj).name.equals(this.name);
		return false;
	}


	public String getPrompt() {
		return prompt;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Gibt die Sprache zum Sprachkürzel zurück, sonst die Standardsprache
	 * 
	 * @param code
	 *            Sprachkürzel
	 */
	public static Language getLanguageFromCode(String code) {
		// Calling getDefaultLanguage first also fills the static list, which the loop below reads
		// directly. The first language whose code matches wins.
		Language l = getDefaultLanguage();
		for (Language lang : languages) {
			if (lang.getCode().equals(code)) {
				l = lang;
				break;
			}
		}
		return l;
	}

	public static final String TABLE_LANGUAGE = "language";
}
