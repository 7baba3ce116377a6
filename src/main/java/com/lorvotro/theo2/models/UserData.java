package com.lorvotro.theo2.models;

import com.lorvotro.theo2.models.classes.GZG_Code;
import com.lorvotro.theo2.models.classes.Language;
import com.lorvotro.theo2.models.classes.LicenseClass;
import com.lorvotro.theo2.models.index.Index_Node;
import com.lorvotro.theo2.models.question.Learning_Unit;
import com.lorvotro.theo2.models.question.Test_Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * This Class collects all data about the user (not the application or
 * any other information about the system). The Index is not serialized
 * with the user data.
 *
 */

public class UserData implements Serializable {

    private static final String TXT_ERW = "Erweit.";

    private static final String TXT_ERST = "Ersterw.";

    /**
     * private path to store the data in standard format as a theo file.
     */
    private final static String PATH = "user.theo";

    /**
     * private path to store the data of the index in standard format.
     */
    private final static String IDX_PATH = "index.theo";

    private static final int MAXINDEXBACKUPS = 2;

    private static final int MAX_MARKED_COUNTER = 30;

    /**
     * serialVersionUID. Do not change!!!
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name of user.
     */
    public String name;

    public Modus modus;

    /** 
     * to determine which language should be used
     */
    private Language language;
    /**
     * To determine the current language of the question.
     */
    private Language current_lanuage;

    private int user_nr;

    /**
     * The gzgCode in a HashMap to store different refences for different
     * licences.
     */
    private HashMap<LicenseClass, GZG_Code> gzg_codes;

    /**
     * A List of LicenceClasses
     */
    private ArrayList<LicenseClass> licenseclasses;

    /**
     * Which license is chosen / to be trained currently
     */
    @Deprecated
    private LicenseClass currentLicenseClass;

    @Deprecated
    private long control_timestamp;

    /**
     * Transient, so after deserialization it is null, not empty, until the index is loaded
     * separately.
     */
    private transient TreeMap<String, Index_Node> index;

    /**
     * Total training time.
     */
    private long training_time;

    /**
     * Training time of today.
     */
    private long training_time_today;

    /**
     * To save the development of days elapsed.
     */
    private long daycounter;

    /**
     * Results of the tests.
     */
    private ArrayList<Test_Result> testlist;

    private LicenseClass.ACQUISITION erwerb;

    public enum CHANGEREASON {
        NAME, SPEECH, CLASS, AUDIO, UNDEFINED;
    }

    /**
     * Transient, so these change flags read false again after every deserialization.
     */
    private transient boolean name_changed;
    private transient boolean speech_changed;
    private transient boolean lcdeleted;
    private transient boolean audio_changed;

    public ArrayList<Learning_Unit> unitlist;

    public int unitcounter;

    @Deprecated
    private int max_test_id;

    /**
     * Gives the size of the index (i.e. questions # in the index)
     */
    private int indexsize;


    /**
     * Number of the active index
     */
    private int index_nr;

    /**
     * Counter of marked questions.
     */
    private int marked_counter;

    /**
     * current Datanbase Version, empty by default.
     */
    private String database_version;

    private int used_db;

    /**
     * Counts per reminder id how often the reminder has been shown.
     */
    private HashMap<Integer, Integer> reminder_counter;

    private int question_counter;



    /*
     * KONSTRUKTOR
     */
    public UserData() {
        // Deserialization skips this constructor. Fields added after a user file was written come
        // back null or 0, not the values set here. language, current_lanuage, licenseclasses,
        // modus, erwerb and marked_counter are not set here either and start null or 0.
        this.name = "Name";
        this.gzg_codes = new HashMap<>();
        this.index = new TreeMap<>();

        this.training_time = 0;
        this.training_time_today = 0;
        this.daycounter = 0;
        this.testlist = new ArrayList<>();
        this.unitlist = new ArrayList<>();
        this.unitcounter = 0;
        this.max_test_id = 0;
        this.indexsize = 0;
        this.index_nr = 0;
        this.database_version = "";
        this.reminder_counter = new HashMap<>();
        this.question_counter = 0;
        this.used_db = 0;
    }
}
