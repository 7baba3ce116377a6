package com.lorvotro.theo2.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Utility class to capsulate the various Datafields responsable for the
 * running mode of the application, including the licence data.
 *
 */
public class Modus implements Serializable {

    /**
     * serialVersionUID. Do not change!!!
     */
    private static final long serialVersionUID = 1L;

    private static final int FIRSTWARNING = -3;
    private static final String DAY = "Tag";
    private static final String HOUR = "Stunde";
    private static final String MINUTE = "Minute";

    /**
     * The Modus of the System
     */
    public enum MODUS {
        /**
         * Java serialization stores enum constants by name, so renaming one breaks reading stored
         * data, while reordering does not.
         */
        FULL, DEMO, EXPIRED, PROVISIONAL;
    }

    /**
     * Represents the Modes
     */
    private MODUS modus;

    /**
     * Time stamp of Server Sync
     */
    private long server_sync;

    private int modus_warning_pointer;

    /**
     * LicenseCode
     */
    public String license_code;

    /**
     * In this Date the Version runs out.
     */
    private Date expiry_date;

    private String version;

    private int ver_needed;

    /**
     * Counts failed verifications.
     */
    private int ver_failed;

    private static final int VER_FAILED_SHIFT = 200;

    private static final int VER_SUCCESS_SHIFT = 1000;

    /**
     * Representes the Case (Dative/Akkusative)
     */
    private enum CASE {
        DATIVE, ACCOUSATIVE;
    }

    public final static int VERIFICATION_ERROR = 5;
    public final static int VERIFICATION_WARNING = 4;

    /**
     * Constructor
     */
    protected Modus() {
        // A new instance starts in DEMO, with no license code and expiry set to now.
        // Deserialization does not run this constructor.
        this.ver_failed = 0;
        this.license_code = null;
        this.modus = MODUS.DEMO;
        this.expiry_date = new Date();
    }

    /**
     * Sets modus to EXPIRED if modus is FULL or PROVISIONAL.
     * Expiry_date is set to now
     */
    protected void invalidate() {
        // DEMO and EXPIRED fall through unchanged, and their expiry_date is kept.
        switch (modus) {
            case FULL:
            case PROVISIONAL:
                modus = MODUS.EXPIRED;
                expiry_date = new Date();
                break;
        }
    }

}
