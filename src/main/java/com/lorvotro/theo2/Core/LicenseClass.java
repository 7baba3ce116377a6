/*
 * Loads the licence classes from the database into a static map keyed by upper-cased name. Each
 * class gets a priority that falls in ID order. Once every class is loaded, each class turns its
 * comma-separated list of contained classes into a flattened list of LicenseClass objects. Three
 * fixed classes, EMPTY, BASECLASS and ALLCLASS, never enter the map; getlicenseclass returns them
 * for blank, base-material and total names. getlicenseclass and contains expect initScheinklasen
 * to have run, which getLicenseclasses triggers on first use. Sorting uses priority, so the class
 * with the lowest ID becomes the default. Equality ignores the case of names.
 */
package com.lorvotro.theo2.Core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotro.theo2.Theo_APP;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LicenseClass implements Comparable<LicenseClass> {

	public enum ACQUISITION {
		ERSTERWERB, ERWEITERUNG, UNKNOWN
	};

	private String name;
	private String abrevation;
	private boolean upgrade;
	private static final long serialVersionUID = 1L;
	private String info;
	private int max_failurescore_ee;
	private int max_failurescore_ew;
	private List<LicenseClass> contains;

	private int prio;
	private String _contains;
	private int reference;
	private boolean extra;

	// default license class, returned for empty names
	public final static LicenseClass EMPTY = new LicenseClass("", "", 0, 0, 0, Integer.MAX_VALUE, "", null, -1, true);
	private final static String TXT_BASECLASS = "Grundstoff";
	private final static String TXT_BASECLASS_SHORT = "G";

	public final static LicenseClass BASECLASS = new LicenseClass(TXT_BASECLASS, TXT_BASECLASS_SHORT, 0, 0, 0, -4,
			"", null, -1, true);

	private final static String TXT_ALLCLASS = "Gesamt";
	private final static String TXT_ALLCLASS_SHORT = "Ges";

	public final static LicenseClass ALLCLASS = new LicenseClass(TXT_ALLCLASS, TXT_ALLCLASS_SHORT, 0, 0, 0, -8, "", null, -1, true);

	private static HashMap<String, LicenseClass> licenseclasses;
	private static final String CAPTIONPREFIX = "FS-Klasse ";
	private static final String CAPTIONPREFIX_PLURAL = "FS-Klassen ";
	private static final String MOFACLASS = "MOFA";

	public String getCaption() {
		// Wenn eine Prüfungsklasse gesetzt ist, dann diese sonst eine extra
		String ret;
		// A regular class gives, for example, "FS-Klasse B". An extra class joins the entries of
		// Theo.getFSK() instead, as in "FS-Klassen A + BE", so that list must not be empty.
		if (!isExtra())
			ret = CAPTIONPREFIX + getName();
		else {
			ret = CAPTIONPREFIX_PLURAL + String.valueOf(Theo.getFSK().get(0));
			for (int i = 1; i < Theo.getFSK().size(); i++) {
				ret += " + " + String.valueOf(Theo.getFSK().get(i));
			}
		}
		return ret;
	}

	public String getNameWithClass() {
		String ret = "Klasse ";
		if (this.isMofa())
			ret = "Kl. ";
		return ret + getName();
	}

	public static List<LicenseClass> getLicenseclasses() {
		if (licenseclasses == null)
			initScheinklasen();
		return new ArrayList<LicenseClass>(licenseclasses.values());
	}

	public static void initScheinklasen() {
		SQLiteDatabase db = Theo_APP.openDB();

		// Fahrerlaubnisklassen aus DB holen
		Cursor scheinklasse_cursor = db.rawQuery("SELECT * FROM " + TABLE_LICENSECLASS.TABLENAME + " ORDER BY " + TABLE_LICENSECLASS.ID, null);

		licenseclasses = new HashMap<String, LicenseClass>();

		LicenseClass sk;
		// Priority starts at the row count and falls by one per row. With three rows, the first by
		// ID gets 3 and the last gets 1.
		int prio = scheinklasse_cursor.getCount();
		while (scheinklasse_cursor.moveToNext()) {
			// Column 1 supplies both the name and the abbreviation. Columns 3 to 8 supply the
			// upgrade flag, the two failure limits, the info text, the contained list and the
			// reference.
			sk = new LicenseClass(scheinklasse_cursor.getString(1), scheinklasse_cursor.getString(1), scheinklasse_cursor.getInt(3),
					scheinklasse_cursor.getInt(4), scheinklasse_cursor.getInt(5), prio, scheinklasse_cursor.getString(6),
					scheinklasse_cursor.getString(7), scheinklasse_cursor.getInt(8), false);
			// Upper-cased keys make lookups case-insensitive. A repeated name overwrites the
			// earlier entry.
			licenseclasses.put(scheinklasse_cursor.getString(1).toUpperCase(), sk);
			prio--;

		}
		scheinklasse_cursor.close();
		db.close();
		// Enthält Fahrerlaubnis soundsoviele Fahrerlaubnisklassen benötigt man
		// ein equals
		for (LicenseClass lc : licenseclasses.values()) {
			lc.buildcontainer();
			TheoLog.debug(Log_Channel.INIT, lc + " contains " + lc.contains);
		}

	}

	private void buildcontainer() {
		// The null check makes each list build only once and lets the recursive calls reuse
		// finished lists. The result is transitive: if C lists "B" and B lists "A", then C
		// contains [B, A].
		if (this.contains == null) {
			this.contains = new ArrayList<LicenseClass>();
			String txt = this._contains;
			if (txt != null) {
				String[] spl = txt.split(",");
				for (String s : spl) {
					// Names are trimmed, so "A, B" works. An unknown name yields null, and the
					// next line then throws NullPointerException.
					LicenseClass lc = getlicenseclass(s);
					lc.buildcontainer();
					this.contains.add(lc);
					this.contains.addAll(lc.contains);
				}
			}
		}
	}

	// Pruefe, ob der Schein dieses lc bereits einen anderen, als Argument
	// uebergebenen Schein beinhaltet, also ueber diesen verfuegt
	public boolean contains(LicenseClass lc) {
		// The list stays null until buildcontainer has run for this class. Matching goes through
		// equals, so it ignores case.
		return this.contains.contains(lc);
	}

	public static LicenseClass getlicenseclass(String name) {
		name = name.trim();
		if (name.equalsIgnoreCase(TXT_ALLCLASS))
			return ALLCLASS;
		if (name.equalsIgnoreCase(TXT_BASECLASS) || name.equalsIgnoreCase(TXT_BASECLASS_SHORT))
			return BASECLASS;
		// A name that is blank after trimming gives EMPTY. An unknown name gives null.
		return name.length() < 1 ? EMPTY : licenseclasses.get(name.toUpperCase());
	}

	/**
	 * Überprüft, ob die Liste von Fahrerlaubnisklassen ein mofa enthält.
	 * 
	 * @param fsklassen
	 *            zu prüfende Fahrerlaubnisklassen
	 */
	public static boolean containsMofa(List<LicenseClass> fsklassen) {
		boolean ret = false;

		// Returns false for an empty list.
		for (LicenseClass lc : fsklassen)
			ret |= lc.isMofa();
		return ret;
	}

	public static LicenseClass getdefault() {
		List<LicenseClass> licenses = LicenseClass.getLicenseclasses();
		// compareTo sorts by falling priority, so index 0 is the class read first by ID. No
		// classes means get(0) throws.
		Collections.sort(licenses);
		return licenses.get(0);
	}

	private LicenseClass(String name, String abrevation, int upgrade, int max_failurescore_ee, int max_failurescore_ew, int prio, String info,
			String _contains, int reference, boolean extra) {
		super();
		this.name = name;
		this.abrevation = abrevation;
		this.upgrade = upgrade != 0;
		this.max_failurescore_ee = max_failurescore_ee;
		this.max_failurescore_ew = max_failurescore_ew;
		this.prio = prio;
		this.info = info;
		this._contains = _contains;
		this.reference = reference;
		this.extra = extra;
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}

	public String getAbrevation() {
		return abrevation;
	}

	public boolean isUpgrade() {
		return upgrade;
	}

	public boolean isMofa() {
		return getName().equalsIgnoreCase(MOFACLASS);
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof LicenseClass) {
			LicenseClass sk = (LicenseClass) o;
			ret = this.getName().equalsIgnoreCase(sk.getName());
		}
		return ret;
	}

	/**
	 * Returns the maximum failure score to reach in probe test
	 * 
	 * @param ee
	 *            true: new licence, false: licence upgrade
	 */
	public int getMaxFailurescore(boolean ee) {
		return ee ? this.max_failurescore_ee : this.max_failurescore_ew;
	}

	public int getReferenceID() {
		return this.reference;
	}

	public boolean isExtra() {
		return extra;
	}

	@Override
	public int hashCode() {
		// Sums the characters of the lower-cased name so that it agrees with the case-insensitive
		// equals. "B" and "b" both give 98, and "AB" and "BA" collide.
		String str = this.name.toLowerCase();
		int h = 0;
		for (int i = 0; i < str.length(); i++) {
			h = h + str.charAt(i);
		}

		return h;
	}

	@Override
	public int compareTo(LicenseClass lc) {
		// The class with the higher priority sorts first. Example: with this.prio 3 and lc.prio 1,
		// the result is -2, so this comes before lc.
		return lc.prio - this.prio;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Interne Datenbank Definitionen für Scheinklassen
	 * 
	 */
	private final static class TABLE_LICENSECLASS {
		public final static String TABLENAME = "licenseclass";
		public final static String ID = "ID";
	}
}
