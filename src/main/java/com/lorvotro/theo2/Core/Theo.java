/*
 * Holds the learner's whole app state in static fields (license classes, languages, activation and
 * expiry, counters, the current question set, the test archive and the error trend) and turns it
 * into one text record and back. serialize writes a header line, a semicolon-separated settings
 * line, optional Index, QuestionSet and TestHistory blocks, and a POINTHISTORY line; deserialize
 * reads them back by fixed positions, so the two must change together. encrypt and decrypt apply a
 * position-keyed character shift to that text, and escapeASCII and unescapeASCII turn characters
 * outside a printable range into backslash codes. Server results enter through updateFromCloud,
 * which can replace the license classes and call updateIndex, and that rebuilds the IndexMap, the
 * media map and the GZG map in that order.
 */
package com.lorvotro.theo2.Core;

import android.database.Cursor;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.DAO.TheoSQLITE;
import com.lorvotro.theo2.HTTPClient.HTTP_Response;
import com.lorvotro.theo2.HTTPClient.Synchronisation;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All members are static, so every caller shares one state; nothing here locks it except
 * updateGZG.
 */
public class Theo {

    //----------------------------------------------- TheoCore Constants
    public static final String TheoCoreVersion = "2.4.1" ; //do not touch it . cause serializetion VERSION
    public static final String DEFAULTUSER ="Max Musterschüler";
    public static final int QSetTopicDemoSize = 5;
    public static final int QSetStdSize = 30;
    public static final int TT_RequiredPasses = 5 ; // count of test that are to assess
    public static final int TT_GZGThreshold = 80;
    public static final int TT_ExpiryDays = 10;
    public static final int MaxVideoPlay = 5;
    private static final int MaxArchivedTests = 5;
    /**
     * Question count recorded at the last sync; updateActivationState compares cntTotalQuestions
     * against this plus Max_Offline_Questions.
     */
    public static int LastSynchronisationQuestionCount = 0;
    public static int TestCount = 0;

    public static String GZGServerLog;
    private static String DBVersion = "0.0.0";

    public static Date GZGAcceptDate;

    //----------------------------------------------- PERSISTED FIELDS
    private static String Username = "";
    private static Date CreationDate = new Date();
    private static Date ActivationDate = null;
    /**
     * Epoch 0 means no expiry is set: updateActivationState and getExpiryWarningTime both test
     * ExpiryDate.after(new Date(0)) before using it.
     */
    public static Date ExpiryDate = new Date(0);;
    /**
     * Ordered list of the user's license classes; position 0 is the fallback when the selection is
     * lost, and IndexMap and GZG are built from it.
     */
    private static List<LicenseClass> FSK = new ArrayList<LicenseClass>();
    public static boolean FSExtension = false;
    protected static Language language = Language.getDefaultLanguage();
    public static boolean Audio = false;
    private static Date ContentDate = new Date();
    public static int UnitCount = 0 ;

    /**
     * Stays UNKNOWN until getResolution asks ContentManager for a default and stores it.
     */
    private static int ContentResolution = TheoCore.Resolution.UNKNOWN; //aka movie resolution
    /**
     * 0 means no choice; setContentSelection accepts only 1 or -1 besides that, matching
     * getDefaultContentSelection.
     */
    private static int contentSelection = 0 ;

    public static String ActivationCode = "";
    public static int TrialTestLimit = 5;
    public static String ServerUnit ="";

    //----------------------------------------------- DATA containers
    public static QuestionSet QS = null;
    public static IndexMap Index = null;
    /**
     * Rebuilt as a new map by updateGZG, keyed by every class in FSK.
     */
    public static  Map<LicenseClass, GZG> GZG;
    public static  ErrorTrend ErrorTrend = new ErrorTrend();

    public static int cntTotalQuestions = 0;
    public static int cntTotalStudyTime = 0;

    //NONPERSISTED theo dates
    public static Date ContentExpireDate; //set after db open
    public static Date ContentSwitchDate;

    //------------------------------------------------ OPTION group
    static LicenseClass FSSelected = getFSSelected();
    /**
     * Works only because language is declared and initialized above this field.
     */
    private static Language languageSelected = language;

    public static TheoCore.LearnMode LearnMode = TheoCore.LearnMode.Automatic;
    public static Date LastSynchronisationDate = new Date();
    /**
     * Despite the name the value is in milliseconds (10 days × 86,400,000 = 864,000,000) and is
     * added to getTime() values; it still fits in an int.
     */
    public static long Max_Offline_Secs = 1000 * 60 * 60 * 24 * TT_ExpiryDays; //DAY- VT -expiry Days ohne Synch
    public static int Max_Offline_Questions = 1000 ;

    public static TheoCore.ActivationState Activation = TheoCore.ActivationState.DEMO;

    // ------------------------------------------- operational fields
    public static boolean suspendBlocking = false ;
    public static boolean allowIndexUpdate = true ;
    /**
     * Blocking applies only to a FULL activation and can be switched off at run time through
     * suspendBlocking; serialize stores the result of this call.
     */
    public static boolean allowBlocking()
    {

        return (Activation == TheoCore.ActivationState.FULL && !suspendBlocking);
    }


    //------------------------------------------------ TEST HISTORY
    public static List<QuestionSet> TestHistory = new ArrayList<QuestionSet>();




    /**
     * Builds the class list for an index: the given class, then BASECLASS unless the class is
     * mofa, so a mofa list has one entry and others two.
     */
    public static List<LicenseClass> addGrundstoff(LicenseClass lc)
    {
        List<LicenseClass> fsk = new ArrayList<LicenseClass>();
        fsk.add(lc);
        if (!lc.isMofa())fsk.add(LicenseClass.BASECLASS);
        return fsk;
    }

    /**
     * An unknown state string is logged and ignored, leaving Activation as it was; a null string
     * just re-evaluates expiry and the offline limits.
     */
    public static void updateActivationState(String act)
    {
        if (act !=null)
        {
            String v = act.toUpperCase();
            try {
                Activation = TheoCore.ActivationState.valueOf(v);
            } catch( IllegalArgumentException e){
                TheoLog.warning(Log_Channel.SERVER_CLIENT,"Seltsamer Aftivierungsstatus : "+v);
            }
        }


        // Expiry wins over everything: a set expiry date in the past makes the state EXPIRED
        // whatever the server sent.
        if (ExpiryDate.after(new Date(0)) && new Date().after(ExpiryDate)) Activation = TheoCore.ActivationState.EXPIRED;

        else

        if (  Activation==TheoCore.ActivationState.FULL
              && (LastSynchronisationDate == null
                  || new Date().getTime() > LastSynchronisationDate.getTime() + Max_Offline_Secs
                  || cntTotalQuestions > LastSynchronisationQuestionCount+Max_Offline_Questions

          )
        )

        {

            TheoLog.log(Log_Channel.VERIFICATION,
                    "going to provisional : "+cntTotalQuestions+" / "+LastSynchronisationQuestionCount
                            +" last sync date : "+SYSTEM.formatDatetoShortReadable(LastSynchronisationDate)
            );
            Activation = TheoCore.ActivationState.PROVISIONAL;
        }

    }





    /**
     * Line one is version;timestamp, which decrypt checks as a plausibility pattern; line two
     * holds fields 0–26 whose positions deserialize reads by index, so new fields must only be
     * appended.
     */
    public static String serialize()
    {
        String s = "";
        s+=TheoCoreVersion+";"+Theo.serializeDateTime(new Date())+"\n";
        String fsk="";
        // Classes are joined with '|' (e.g. "B|A"), which deserialize splits again on the escaped
        // pipe.
        if (FSK !=null &  FSK.size()>0)
        {
            fsk = FSK.get(0).getAbrevation();;
            for (int i = 1; i<FSK.size();i++) fsk+="|"+FSK.get(i).getAbrevation();
        }

        // ';' is removed because it is the field separator; escapeASCII then turns non-printable
        // characters into backslash codes.
        s +=escapeASCII(Username.replace(";","")) + ";";
        s +=serializeDateTime(CreationDate) + ";";
        s +=serializeDateTime(ActivationDate) + ";";
        s +=serializeDateTime(ExpiryDate) + ";";
        s +=fsk + ";";
        s +=(FSExtension==true? "1;":"0;");
        s +=escapeASCII(language.getCode()) + ";";
        s +=ContentResolution + ";";
        s +=serializeDateTime(ContentDate) + ";";
        s +=contentSelection+";";
        s +=cntTotalQuestions+";";
        s +=cntTotalStudyTime+";";
        s +=FSSelected.getAbrevation() + ";";
        s +=escapeASCII(languageSelected.getCode()) + ";";
        s +=Activation + ";"; //we always store the activation state -not depending on the fact wether on blocking is used
        // Field 15 is written but never read back; deserialize skips it because allowBlocking is
        // derived from Activation.
        s +=(allowBlocking()? "1;":"0;");
        s +=(allowIndexUpdate? "1;":"0;");
        s +=UnitCount + ";";
        s +=TestCount + ";";
        s +=serializeDateTime(GZGAcceptDate) + ";";
        s +=GZGServerLog + ";";
        s +=ActivationCode + ";";
        s +=Theo.serializeDateTime(LastSynchronisationDate)+";";
        s +=LastSynchronisationQuestionCount+";";
        s +=(Audio?"1;":"0;");
        s +=TrialTestLimit+";";
        s +=ServerUnit+";";
        s +="\n";

        // Index is written before QS and TestHistory because deserialize needs it to rebuild both.
        if ((Index !=null) && Index.size()>0)
        {
            TheoLog.debug(Log_Channel.INIT,""+Index.size());
            s +="Index-START\n";
            s +=Index.serialize();
            s +="Index-END\n";
        }

        if  (QS !=null && !QS.isEmpty())
        {
            TheoLog.debug(Log_Channel.ARCHIVETEST,"adding QS");
            s +="QuestionSet-START\n";
            s +=QS.serialize();
            s +="QuestionSet-END\n";
        }

        if  (TestHistory!=null && TestHistory.size()>0 )
        {
            TheoLog.debug(Log_Channel.ARCHIVETEST,"adding ARCHIVE");
            s +="TestHistory-START\n";
            // Each archived test is introduced by a TEST line, which deserialize uses as the split
            // marker; empty sets are left out.
            for (QuestionSet qs : TestHistory) if (qs != null && !qs.isEmpty()) s+= "TEST\n"+qs.serialize();
            s +="TestHistory-END\n";
        }

        s +="POINTHISTORY="+ErrorTrend.serialise()+"\n";
        return s;
    }







    /**
     * Returns true only when the header, the settings line and the optional Index block parse;
     * question set, history and POINTHISTORY are read even after a failure, with errors only
     * logged.
     */
    public static boolean deserialize(String serializedString)
    {

        boolean goodStream = false;
        int lineno =2;
        // The whole text is unescaped before splitting, so backslash codes written by escapeASCII
        // are restored to their characters here.
        serializedString=Theo.unescapeASCII(serializedString);
        String[] lines = serializedString.split("\n");

        if (lines.length <2)
        {
            if (serializedString.length()>0) TheoLog.error(Log_Channel.INIT,"Persistenz hat (k)eine Zeile :"+serializedString);
            return false;
        } // minimum buchstaben, sonst können keine daten da sein.

        String[] headfields = lines[0].split(";",-1); //LIMIT -1 keeeps EMTy in ARRAY
        if (headfields.length <2)
        {
            TheoLog.error(Log_Channel.INIT, "kann erste Zeile der Persistenz nicht lesen :"+serializedString);
            return false;
        } // zeile 1 muss immer befüllt sein , sonst können keine daten da sein

        String serializedVersion = headfields[0];
        TheoLog.debug(Log_Channel.PERSISTENZ,"serializedVersion = "+serializedVersion);

        String[] fields = lines[1].split(";",-1); //LIMIT -1 keeeps EMTy in ARRAY
        // At least 15 fields are needed up front; fields 15–21 are read directly below, so a
        // shorter line throws and is caught, making the result false.
        if (fields.length <15)
        {
            TheoLog.error(Log_Channel.INIT, "kann zweite Zeile der Persistenz nicht lesen :"+serializedString);
            return false;
        } // zeile 2 sollte immer befüllt sein , mit Basisdaten , sonst weiter machen

        /* VERSION < 2.0.0 */

        if (serializedVersion.compareTo("2.0.0")<0)
        {
            fields[12] = (fields[4].split("\\|")[0]);
            fields[20] =""; // field 20 = GZGServerLog
        }

                /*   USER      */
        try {

            for (int i = 0; i < fields.length; i++) {
                TheoLog.debug(Log_Channel.PERSISTENZ, i + "=" + fields[i]);
            }

            Username = fields[0];

            CreationDate = Theo.deserializeDateTime(fields[1]);
            ActivationDate = Theo.deserializeDateTime(fields[2]);
            ExpiryDate = Theo.deserializeDateTime(fields[3]);
            String[] l = fields[4].split("\\|");
            FSK = new ArrayList<>();
            for (int i = 0; i < l.length; i++) FSK.add(LicenseClass.getlicenseclass(l[i]));
            FSExtension = fields[5].equals("1");
            language = Language.getLanguageFromCode(fields[6]);

            try {
                ContentResolution = Integer.parseInt(fields[7]);
            } catch (NumberFormatException ex) {
                ContentResolution = TheoCore.Resolution.UNKNOWN;
            }

            ContentDate = Theo.deserializeDateTime(fields[8]);

            try {
                contentSelection = Integer.parseInt(fields[9]);
            } catch (NumberFormatException ex) {
                contentSelection = 0;
            }

            try {
                cntTotalQuestions = Integer.parseInt(fields[10]);
            } catch (NumberFormatException ex) {
                cntTotalQuestions = 0;
            }

            try {
                cntTotalStudyTime = Integer.parseInt(fields[11]);
            } catch (NumberFormatException ex) {
                cntTotalStudyTime = 0;
            }

            FSSelected = (LicenseClass.getlicenseclass(fields[12]));
            languageSelected = (Language.getLanguageFromCode(fields[13]));

            // valueOf throws on an unknown name, which sends the whole settings parse into the
            // catch and returns false.
            Activation = TheoCore.ActivationState.valueOf(fields[14].toUpperCase());

            TheoLog.debug(Log_Channel.PERSISTENZ, "Activation =" + Activation);

            allowIndexUpdate = fields[16].equals("1");

            TheoLog.debug(Log_Channel.PERSISTENZ, "allowIndexUpdate =" + fields[17]);

            try {
                UnitCount = Integer.parseInt(fields[17]);
            } catch (NumberFormatException ex) {
                UnitCount = 0;
            }
            try {
                TestCount = Integer.parseInt(fields[18]);
            } catch (NumberFormatException ex) {
                TestCount = 0;
            }

            GZGAcceptDate = Theo.deserializeDateTime(fields[19]);

            if (serializedVersion.compareTo("2.0.0") < 0) {
                GZGServerLog = "";
            } else {
                GZGServerLog = fields[20];
            }
            ActivationCode = fields[21];

            // From 2.1.0 on, fields 22 onwards are optional and read only while present, so a
            // stream written before a field existed keeps the current default for it.
            if (serializedVersion.compareTo("2.1.0") >= 0) {
                int fieldcnt = 22;
                if (fieldcnt < fields.length) {
                    LastSynchronisationDate = Theo.deserializeDateTime(fields[fieldcnt]);
                    fieldcnt++;
                }
                if (fieldcnt < fields.length)

                {
                    try {

                        LastSynchronisationQuestionCount = Integer.parseInt(fields[fieldcnt]);
                    } catch (NumberFormatException ex) {

                        LastSynchronisationQuestionCount = 0;
                    }
                    fieldcnt++;
                }

                if (fieldcnt < fields.length)

                {

                    Audio = fields[fieldcnt].equals("1");
                    fieldcnt++;
                }

                if (fieldcnt < fields.length)

                {
                    try {
                        TrialTestLimit = Integer.parseInt(fields[fieldcnt]);
                    } catch (NumberFormatException ex) {
                        TheoLog.warning(Log_Channel.PERSISTENZ, " can not parse  element " + fieldcnt);

                        TrialTestLimit = 0;
                    }
                    fieldcnt++;
                }
                TheoLog.debug(Log_Channel.PPDISTURB, "TrialTestLimit = " + TrialTestLimit);

                if (fieldcnt < fields.length) ServerUnit = fields[fieldcnt];

            } else {
                // Older streams have no sync counter, so the current count becomes the baseline
                // and the offline question limit starts from now.
                LastSynchronisationQuestionCount = cntTotalQuestions;
            }

            if (lines.length < 2) return false; //without Index should not work

            // The Index is recreated from the just-read classes and extension even when no Index
            // block follows.
            Index = new IndexMap(FSK, FSExtension);

            if (lines[2].equals("Index-START")) //important
            {

                String block = "";
                lineno = 2;

                // Collects lines up to Index-END and leaves lineno on the line after it, where the
                // QuestionSet block is looked for.
                do {
                    lineno++;
                    if (!lines[lineno].equals("Index-END")) block += lines[lineno] + "\n";
                    else {
                        lineno++;
                        break;
                    }
                } while (true);
                Index.deserialize(block);
            }
            goodStream = true;
        }catch(Exception e)
        {
            goodStream = false;
            TheoLog.error(Log_Channel.INIT,"fail to serialize String (loosing all)\n "+serializedString) ;
            TheoLog.exception(Log_Channel.INIT,e);
        }


        // If the settings parse failed early, lineno is still 2, so this looks for the question
        // set right after the settings line.
        if (lines.length > lineno) {
            try {
                TheoLog.debug(Log_Channel.PERSISTENZ,"QS linecount="+lineno+" length="+lines.length);
                if (lines[lineno].equals("QuestionSet-START") )
                {
                    String block = "";
                    do {
                        lineno++;
                        if (lines[lineno].equals("QuestionSet-END"))
                        {
                            lineno++;
                            break;
                        }
                        else { block+= lines[lineno]+"\n";}
                    } while (true);

                    // An empty block leaves QS unchanged, and a block that fails to deserialize
                    // against Index sets QS to null.
                    if (block.length()>0)
                    {
                        QS = new QuestionSet();
                        if (!QS.deserialize(block,Index)) QS=null;
                    }

                }
                if (lines.length >lineno) {
                    if (lines[lineno].equals("TestHistory-START")) //important
                    {
                        String block = "";
                        do {
                            lineno++;
                            if (lines[lineno].equals("TestHistory-END")) {
                                break;
                            } else {
                                block += lines[lineno] + "\n";
                            }
                        } while (true);

                        // CUT ARCHIVE
                        if (block.length() > 0) {
                            // The block starts with "TEST\n", so the first split element is empty
                            // and is skipped by the length check.
                            for (String teststring : block.split("TEST\n")) {
                                if (teststring.length() > 0) {
                                    QuestionSet qs = new QuestionSet();

                                    // just archive if valid
                                    if (qs.deserialize(teststring, Index)) {
                                        // archiveTest applies the usual rules while loading, so
                                        // duplicates and tests beyond the per-class limit are
                                        // dropped again.
                                        archiveTest(qs);
                                    }
                                }
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                TheoLog.error(Log_Channel.PERSISTENZ,"fail to deserialize String (loosing tests) linecount="+lineno+" length="+lines.length);
                for (int i=0;i<lines.length;i++) TheoLog.log(Log_Channel.PERSISTENZ,lines[i]);
                TheoLog.exception(Log_Channel.PERSISTENZ,e);
            }
        }
        // Scans all lines, so the trend is found even if earlier blocks failed; only the text
        // between the first and second '=' is used.
        for (String b:lines) {
            if (b.startsWith("POINTHISTORY=") && b.split("=").length >1)
            {
                ErrorTrend = new ErrorTrend(b.split("=")[1]);
                break;
            }
        }


        return goodStream;
    }

    /**
     * Allowed error points for a class: MOFA (any case) 7, B, L, T or any A class with extension
     * 6, all others 10; e.g. ("B", false) gives 10.
     */
    public static int getMaxErrPoints(String  FType, boolean fsExtension)
    {

        if (FType.equalsIgnoreCase("MOFA"))
        {
            return 7;
        }

        if (fsExtension && (
                FType.equals("B") ||
                        FType.startsWith("A") ||
                        FType.equals("L") ||
                        FType.equals("T")     ))
            return 6;
        return 10;
    }






    /**
     * Stored values are Unix seconds, e.g. "90" gives 90,000 ms; the return in finally discards
     * any parse exception, so bad or empty text yields epoch 0.
     */
    public static Date deserializeDateTime(String stringDateTime)
    {
        Date dt = new Date(0);
        try {
            long s = Long.parseLong(stringDateTime);
            dt = new Date(s*1000); // s to ms
        }finally {

            return dt;
        }
    }

    /**
     * A null date fails inside the try and yields "0", which deserializeDateTime turns back into
     * epoch 0.
     */
    public static String serializeDateTime(Date datetime)
    {
        String s = "0";
        try
        {

            s = ""+datetime.getTime() / 1000; // from ms to s
        }catch (Exception e){
        }
        return s;
    }

    private static String join(String glue,  List<?> array)
    {
        String rv = "";
        if (array != null && array.size() > 0)
        {



            for (Object any:array) {
                rv += glue+any.toString();
            }
        }

        rv = rv.substring(1);
        return rv;
    }

    public static String escapeASCII(String txt)
    {
        StringBuffer body = new StringBuffer(txt.length() * 2);
        char[] array = txt.toCharArray();
        // A digit right after a numeric code is coded too, or unescapeASCII would read it as part of the code.
        boolean afterCode = false;
        for (char thisChar: array )
        {
            if (thisChar == '\\')
            {
                body.append("\\\\");
                afterCode = false;
            } else if (('\u0014' <= thisChar) && (thisChar <= '}') && !(afterCode && '0' <= thisChar && thisChar <= '9'))
            {
                body.append(thisChar);
                afterCode = false;
            }
            else
            {
                body.append("\\" + (int) thisChar);
                afterCode = true;
            }
        }
        return body.toString();
    }

    /**
     * A three-state reader: NORMAL copies characters, MAYBE_CODE follows a backslash, IN_CODE
     * collects decimal digits; e.g. "\233\53" gives 'é' then '5'.
     */
    public static String unescapeASCII(String escaped)
    {

        StringBuffer unescaped = new StringBuffer(escaped.length());

        final int NORMAL = 0, MAYBE_CODE = 1, IN_CODE = 2;
        int state = NORMAL;

        int result = 0;
        for (int i = 0; i < escaped.length(); ++i)
        {

            char ch = escaped.charAt(i);
            switch (state)
            {
                case NORMAL:
                    if (ch == '\\')
                    {
                        state = MAYBE_CODE;
                    }
                    else
                    {
                        unescaped.append(ch);
                    }
                    break;
                // A backslash followed by anything other than a backslash or a digit drops both
                // characters, since nothing is appended and the state stays here.
                case MAYBE_CODE:
                    if (ch == '\\')
                    {
                        unescaped.append('\\');
                        state = NORMAL;
                    }
                    else if ('0' <= ch && ch <= '9')
                    {
                        state = IN_CODE;
                        result = ch - '0';
                    }
                    break;
                case IN_CODE:
                    if ('0' <= ch && ch <= '9')
                    {
                        result = 10*result + ch - '0';
                    }
                    else
                    {
                        state = NORMAL;
                        // the main-switch makes sure that the result is only interpreted
                        // when there is an additional char to be handled.
                        // at the end, the switch is NOT called so that the state will be
                        // unchanged in order to flush unhandled results!
                        unescaped.append( (char) result );
                        // The character that ended the code is read again in NORMAL state, so a
                        // backslash right after a code starts the next code.
                        --i;
                    }
                    break;
            }
        }
        // Flushes a code that runs to the end of the text, since no later character ended it.
        if (state == IN_CODE)
        {
            unescaped.append( (char) result);
        }
        return unescaped.toString();
    }


    /**
     * Starts from (n-1)/3 and counts down to the nearest value with no divisor up to its square
     * root; e.g. n=20 starts at 6, which is divisible by 2, so 5 is returned.
     */
    private static long getPrime(long n)
    {
        long p = ( n -1) / 3;
        boolean not_prim = false;
        search:
        while (!not_prim)
        {
            for (int i = 2; i <=Math.sqrt(p); i++) if (p % i ==0) {p-=1;continue search;}
            not_prim=true;
        }
        return p;
    }
    private static long getPrime_legacy(long n)
    {
        long p = n / 3;
        boolean not_prim = false;
        while (!not_prim)
        {
            for (int i = 2; i < Math.sqrt(p); i++)
            {
                if (p % i ==0)
                {
                    p-=1;
                    break;
                }
            }
            not_prim=true;
        }
        return p;
    }
    /**
     * Shifts each character within the 95 codes from space to '~' by ((i+N)·P) mod 95, where N is
     * the length and P comes from getPrime(N); characters below space are mapped to offset 94 so
     * decrypt restores them as line breaks.
     */
    public static String encrypt(String p_toEncrypt)
    {
        long  startTime = System.currentTimeMillis();
        char[] A = p_toEncrypt.toCharArray();

        long N = A.length ;

        long P = getPrime(N);

        TheoLog.debug(Log_Channel.PERSISTENZ, " Verschlüsseln : P="+P+" N ="+N);

        final long minchar = 32; //SPACE
        final long maxchar =127; //one above ~

        for (int i=0;i < N ;i++)
        {

            int hchar = 0;
            if  ( A[i] < (int)  minchar) hchar = (int) (maxchar - minchar) - 1; else  hchar = (int) (A[i] - minchar);

            // e.g. N=10 gives P=3 and a key of 30 at i=0, so 'A' (offset 33) becomes offset 63,
            // the character '_'.
            A[i] =(char)   ( (  ( (hchar + ( (i+N)*P % (maxchar-minchar)) ) % (maxchar - minchar))  +minchar)  );
        }

        TheoLog.debug(Log_Channel.INIT,"duration ="+(System.currentTimeMillis() - startTime)+" ms");
        return  new String(A);
    }
    /**
     * Reverses encrypt by subtracting the same key, then checks whether the result starts with a
     * version;timestamp line and, if not, decodes again with the key from getPrime_legacy.
     */
    public static String decrypt(String e_toDecrypt)
    {
        long  startTime = System.currentTimeMillis();
        char[] A = e_toDecrypt.toCharArray();
        long N = A.length ;
        long P = getPrime(N);


        TheoLog.debug(Log_Channel.PERSISTENZ, " Entschlüsseln : P="+P+" N ="+N);
        final long minchar = 32;
        //SPACE
        final long maxchar =127; //one above ~

        for (int i=0;i<N ;i++)
        {

            long xchar = A[i] - minchar ;

            // Adding 95 before subtracting the key keeps the value non-negative, since the key is
            // below 95 and Java's % keeps the sign.
            xchar = xchar + (maxchar - minchar); //damit der wert positiv wird

            long keychar = ((i+N)*P % (maxchar - minchar)   );

            xchar = xchar - keychar;

            xchar = xchar % (maxchar - minchar);
            xchar = xchar + minchar;
            // Offset 94 is where encrypt puts every character below space, so it decodes to a line
            // break; a literal '~' in the plain text therefore comes back as '\n', which
            // escapeASCII avoids by encoding '~'.
            if (xchar == maxchar - 1) xchar = '\n'; ; // ~ stands for a line break
            A[i] = (char)xchar;

        }
        String s = new String(A);

        boolean plausible_answer = false ;
        String a[] = s.split("\n");
        if (a.length >=2)
        {
            // Accepts a first line like "2.4.1;" followed by a ten-digit seconds timestamp, which
            // is what serialize writes.
            String serialversion = "\\d\\.\\d\\.\\d;\\d{10}";
            if (a[0].matches(serialversion)) plausible_answer=true;
        }
        if (!plausible_answer) {

            TheoLog.warning(Log_Channel.PERSISTENZ, "alte Verschlüsselung");
            A = e_toDecrypt.toCharArray();
            P = Theo.getPrime_legacy(N);

            for (int i=0;i<N ;i++)
            {

                long xchar = A[i] - minchar ;

                xchar = xchar + (maxchar - minchar); //damit der wert positiv wird

                long keychar = ((i+N)*P % (maxchar - minchar)   );

                xchar = xchar - keychar;

                xchar = xchar % (maxchar - minchar);
                xchar = xchar + minchar;
                if (xchar == maxchar - 1) xchar = '\n'; ; // ~ stands for a line break
                A[i] = (char)xchar;

            }

        }


        TheoLog.debug(Log_Channel.INIT,"duration ="+(System.currentTimeMillis() - startTime)+" ms");
        return  new String(A);
    }

    //--------------------------------------------------------------------------------  static


    public static String getDatabaseVersion()
    {
        return TheoSQLITE.getVersion();
    }

    /**
     * Both dates start at epoch 0, so if the table is empty or the query fails,
     * getDefaultContentSelection sees the switch date as passed.
     */
    public static void setReferenceDates()
    {
        Cursor c;
        String s;
        ContentSwitchDate = ContentExpireDate = new Date(0) ;
        // The database is locked around the query and unlocked after the catch, so a failed query
        // still releases it.
        TheoSQLITE.lock();
        try

        {
            c = TheoSQLITE.runSelect("SELECT * FROM Stichtage LIMIT 1");

            if(c.moveToFirst())
            {
                s = TheoSQLITE.getString(c, "DatUebergang");
                String s2 = TheoSQLITE.getString(c, "DatAblauf");
                ContentSwitchDate = SYSTEM.parse_ServerDate(s);
                ContentExpireDate = SYSTEM.parse_ServerDate(s2);

            }

            else
            {
                TheoLog.error(Log_Channel.DATABASE,"no due dates cuase no dates in table");
            }



            c.close();
        }
        catch (Exception e)
        {
            TheoLog.error(Log_Channel.DATABASE,"no due dates cause cant open DB");
        }
        TheoSQLITE.unlock();

    }

    /**
     * Only evaluated tests with at least one touched question are kept; an archived test with the
     * same start time makes this return false, and one with the same signature is replaced.
     */
    public static boolean archiveTest(QuestionSet qs_NEW)
    {
        if (qs_NEW.Type ==TheoCore.QSetType.Test && qs_NEW.isEvaluated() && qs_NEW.getCntTouched()!=0) //check if just evaluated or empty
        {
            if (TestHistory == null)
            {
                TestHistory = new ArrayList<QuestionSet>();
                TestHistory.add(qs_NEW);
                return true;

            }

            // a test with the same signature is replaced by the new one
            Iterator<QuestionSet> it = TestHistory.iterator();
            QuestionSet to_remove = null;
            while (it.hasNext() )
            {
                QuestionSet qs = it.next();
                if (qs_NEW.getStartTime().getTime()==qs.getStartTime().getTime()) return false; //same test is already archived
                if (qs.getSignature()==qs_NEW.getSignature()) to_remove = qs;
            }

            if (to_remove !=null) TestHistory.remove(to_remove);
            TestHistory.add(qs_NEW);


            // Sorts newest first; signum of the long difference avoids the overflow a direct int
            // cast of millisecond differences could cause.
            Comparator<QuestionSet> cmp = new Comparator<QuestionSet>()
            {

                @Override
                public int compare(QuestionSet o1, QuestionSet o2)//NEWEST first
                {
                    return 	(int) (Math.signum(o2.getStartTime().getTime() - o1.getStartTime().getTime()))  ;
                }
            };
            Collections.sort(TestHistory, cmp);



            ArrayList<QuestionSet> toRemove = new ArrayList<>();

            // After sorting, the first five tests of the new test's class survive and older ones
            // of that class are removed, e.g. a sixth B test drops the oldest B test; other
            // classes are not counted.
            int fsk_cnt = 0 ;
            for ( int i1 = 0; i1<TestHistory.size(); i1++)
            {
                if ( qs_NEW.FSK.equals(TestHistory.get(i1).FSK))
                {
                    fsk_cnt++;

                    if ( fsk_cnt > MaxArchivedTests) toRemove.add(TestHistory.get(i1));
                }
            }
            TheoLog.debug(Log_Channel.ARCHIVETEST,"#test ="+fsk_cnt);
            if (toRemove.size() >0)
            {
                for (QuestionSet q : toRemove) TestHistory.remove(q);
            }

            // GZG is rebuilt after every accepted archive, including each test loaded by
            // deserialize or updateFromCloud.
            updateGZG();
            return true;
        }
        return false;
    }

    public static void updateTrialTestLimit()
    {
        if (TrialTestLimit > 0) TrialTestLimit--;
    }

    /**
     * True when every question ID is known to the current Index, and also for an empty set; Index
     * must already exist.
     */
    public static boolean validateQuestionSet(QuestionSet QS)
    {

        for (int ii = 0; ii < QS.size(); ii++)
        {
            if (!Theo.Index.containsKey(QS.get(ii).ID)) return false;
        }
        return true;
    }

    /**
     * 1 once the content switch date has passed, otherwise -1; setReferenceDates must run first or
     * ContentSwitchDate is null.
     */
    public static int getDefaultContentSelection()
    {
        Date now = new Date();
        return(  (now.after(ContentSwitchDate) )
                ? 1
                : -1
        );
    }



    /**
     * Switches between the default language and the user's additional language; when both are the
     * default it stays on the default.
     */
    public static void toggleLanguage()
    {
        if (languageSelected.equals(Language.getDefaultLanguage())) languageSelected = language; //Internal Default language  <=FROM> Eg English
        else
        {languageSelected=Language.getDefaultLanguage();} // Optional language <=FROM> Default
    }

    public static Language getAdditionalLanguage()
    {
        return language;
    }

    /**
     * Replaces the class at index (or appends when index equals the size), or removes it when fk
     * is EMPTY; a selection pointing at the removed class follows the new one, or falls back to
     * the first class, e.g. [B, A] with A selected and setFSK(1, EMPTY) leaves B selected.
     */
    public static void setFSK(int index, LicenseClass fk)
    {
        LicenseClass rm = null;
        if (index <FSK.size())
        {
            rm= FSK.remove(index);
        }
        if (!fk.equals(LicenseClass.EMPTY))
        {
            FSK.add(index,fk);
            if (getFSSelected().equals(rm))
            {
                FSSelected=fk;
            }
        }
        else
            {
                if (getFSSelected().equals(rm)) FSSelected = FSK.get(0);

            }
    }



    /**
     * Puts the default class into an empty list first, so index 0 always yields a class; indexes
     * past the end return EMPTY.
     */
    public static LicenseClass getFSK(int index)
    {
        LicenseClass def = LicenseClass.EMPTY;
        if (FSK.isEmpty()) FSK.add(LicenseClass.getdefault());

        if (index <FSK.size())
        {
            def  = FSK.get(index);
        }
        return def;
    }

    public static List<LicenseClass> getFSK()
    {
        return FSK;
    }

    public static LicenseClass getFSSelected()
    {
        if (FSSelected == null) FSSelected = getFSK(0);
        return FSSelected;
    }

    public static void setFSSelected(LicenseClass FSSelection)
    {
        // Ignores classes the user does not hold, so FSSelected stays a member of FSK.
        if (FSK.contains(FSSelection)) FSSelected=FSSelection;
    }
    public static void setFSExtension(boolean b)
    {
        FSExtension=b;
    }
    public static boolean getExtension() {return FSExtension;}




    public static void setUsername(String newu)
    {
        // Strips everything but letters, digits and whitespace, so ';' and backslashes never reach
        // the serialized name.
        Username = newu.replaceAll("[^\\p{L}\\p{N}\\s]", ""); //allow letters, digits and spaces
    }
    public static String getUsername(){ return Username;}


    public static Language getLanguage() { return language; }

    public static void setLanguage(Language lang)
    {
        language = lang;
        languageSelected = lang;
    }
    public static Language getLanguageSelected(){
        return languageSelected;
    }
    public static void setLanguageSelected(Language SelectedLanguage)
    {
        languageSelected = SelectedLanguage;
    }

    /**
     * Puts the default class first and builds an Index for it, giving a fresh install a usable
     * state before any sync.
     */
    public static void create_default()
    {
        setFSK(0, LicenseClass.getdefault());
        Index = new IndexMap(Theo.getFSK(), FSExtension);
        TheoLog.log(Log_Channel.INIT,"Creating default User");


    }
    public static void createExerciseUnit(TheoCore.LearnMode LM, int topic, LicenseClass fk, int EType)
    {
        // GZG is rebuilt first so the lookup below reflects the current class list; topic units
        // never use the last-mile path.
        updateGZG();

        if (   GZG.get(fk).isLastMile() && EType != TheoCore.QSetType.Topic

                )
        {
            QS = Index.createLastMileUnit(fk);
        }
        else
        {
            QS= Index.createExerciseUnit(LM,fk, topic,QSetStdSize);
        }
        QS.setType(EType);
    }


    public static void createTestUnit()
    {
        QS = Theo.Index.createTestUnit(getFSSelected(),FSExtension);
    }


    /**
     * Marks the debug unit as a test for the selected class, extension and current database
     * version, so it is evaluated and archived like a real test.
     */
    public static void createDebugUnit(List<String> ids)
    {
        QS = Theo.Index.createDebugUnit(ids);
        QS.Type= TheoCore.QSetType.Test;
        QS.FSK =getFSSelected();
        QS.FSExtension = getExtension();
        QS.DBVersion = Theo.getDatabaseVersion();

    }
    /**
     * Resolves UNKNOWN once from ContentManager and keeps the result, so it is serialized
     * afterwards.
     */
    public static int getResolution()
    {
        if (ContentResolution ==TheoCore.Resolution.UNKNOWN) ContentResolution = ContentManager.getDefaultResolution();
        return ContentResolution;
    }

    public static void setContentResolution(int new_res)
    {
        ContentResolution = new_res;
    }

    public static String getActivationCode() {
        return ActivationCode;
    }


    public static int getContentSelection()
    { return contentSelection;}

    /**
     * Changing between 1 and -1 rebuilds the index; any other value resets to 0 without a rebuild,
     * and setting the current value again does nothing.
     */
    public static void setContentSelection(int contentSel) {
        if (contentSel == 1 || contentSel == -1
                )
        {
            if (Theo.contentSelection != contentSel)
            {
                Theo.contentSelection = contentSel;
                updateIndex();
            }
        }
        else Theo.contentSelection = 0 ; //default
    }

    /**
     * The new index is built from the current classes and extension and takes over progress from
     * the old one; media and GZG are refreshed after it because both depend on the new index.
     */
    public static void updateIndex()
    {
        IndexMap oldIndex=  Index;
        Index = new IndexMap(Theo.getFSK(), FSExtension);
        if (oldIndex !=null) Index.mergeFromOldIndex(oldIndex);
        ContentManager.populateMediaMap(); //important
        updateGZG();
    }


    /**
     * Sets FULL without checking the date; a later updateActivationState can still turn it to
     * EXPIRED or PROVISIONAL.
     */
    public static  void activate(Date Expiry)
    {
        ExpiryDate = Expiry;
        ActivationDate = new Date();
        Theo.Activation = TheoCore.ActivationState.FULL;

        TheoLog.log(Log_Channel.VERIFICATION,"activate app to "+ SYSTEM.formatDatetoShortReadable(Expiry));
    }

    /**
     * Returns the remaining milliseconds only near expiry: within 3 days always, within 7 days if
     * the license ran 61 days or more; e.g. a 90-day license with 5 days left warns, a 30-day
     * license with 5 days left returns 0.
     */
    public static long getExpiryWarningTime()
    {

        TheoLog.debug(Log_Channel.CONTROL, "ExpiryDate ="+ExpiryDate);

        if (!ExpiryDate.after(new Date(0))) return 0;
        if ( ActivationDate== null) return 0;
        long activation_days = (ExpiryDate.getTime()-ActivationDate.getTime());
        long remaining_days = ExpiryDate.getTime() - new Date().getTime();
        TheoLog.debug(Log_Channel.CONTROL, "activation_days ="+  activation_days );
        TheoLog.debug(Log_Channel.CONTROL,"remaining_days ="+( remaining_days/(24*60*60*1000)));
        if (activation_days<=0 || remaining_days <=0) return 0;

        if (remaining_days <= (+3)*(24*60*60*1000)) return remaining_days; // last 3 days before expiry
        else
        if (remaining_days <= (+7)*(24*60*60*1000) && activation_days >= 61L*24*60*60*1000) return remaining_days; // last week before expiry of a longer licence

        return 0;

    }

    /**
     * Synchronized and builds a new TreeMap each time, so one GZG entry is created per class in
     * FSK and classes no longer held disappear.
     */
    public static synchronized void updateGZG()
    {
        GZG = new TreeMap<LicenseClass, GZG>();


        for (LicenseClass fsk : FSK)
        {
            TheoLog.log(Log_Channel.GZG," update GZG for FSK "+ fsk.getAbrevation());
            GZG.put(fsk, new GZG(fsk));
        }

    }

    /**
     * Applies a server reply: counters only move up or when positive, identity and license fields
     * overwrite local ones, a new class list rebuilds the index before the sync packages and tests
     * are applied to it, and the database version may set the content selection.
     */
    public static void updateFromCloud(String SynchPackage, String TeNodes, List<String> serializedTests, HTTP_Response res)
    {

        if (res.get_int(HTTP_Response.KEYS.ANZAHL) >0) Theo.cntTotalQuestions = res.get_int(HTTP_Response.KEYS.ANZAHL); //do not reset
        // The test count is never lowered; an equal value is taken over too.
        if (res.get_int(HTTP_Response.KEYS.TESTCOUNT) >=Theo.TestCount) Theo.TestCount = res.get_int(HTTP_Response.KEYS.TESTCOUNT);
        if (res.get_int(HTTP_Response.KEYS.LERNZEIT) >0) Theo.cntTotalStudyTime = res.get_int(HTTP_Response.KEYS.LERNZEIT);

        if (res.get(HTTP_Response.KEYS.CODE)!=null && res.get(HTTP_Response.KEYS.CODE).length() >0)
        {Theo.ActivationCode = res.get(HTTP_Response.KEYS.CODE);
            SYSTEM.setCode(ActivationCode);
        }

        if (res.get_date(HTTP_Response.KEYS.EXPIRY) != null)
        {
            Theo.ExpiryDate = res.get_date(HTTP_Response.KEYS.EXPIRY);
        }

        if (res.get(HTTP_Response.KEYS.AUDIO) != null)
        {
            Theo.Audio = res.get(HTTP_Response.KEYS.AUDIO).equals("1");
        }

        if (res.get(HTTP_Response.KEYS.SERVERUNIT) != null)
        {
            Theo.ServerUnit = res.get(HTTP_Response.KEYS.SERVERUNIT);
        }

        if (res.get(HTTP_Response.KEYS.PPLIMIT) != null)
        {
            Theo.TrialTestLimit = res.get_int(HTTP_Response.KEYS.PPLIMIT);
        }


        TheoLog.debug(Log_Channel.SERVER_CLIENT, "erweiterung = " + res.get(HTTP_Response.KEYS.ERWEITERUNG));

        TheoLog.debug(Log_Channel.SERVER_CLIENT,"sprache = "+res.get(HTTP_Response.KEYS.SPRACHE));
        TheoLog.debug(Log_Channel.SERVER_CLIENT,"name = "+res.get(HTTP_Response.KEYS.NAME));


        // valueOf throws on null or an unknown value, which leaves FSExtension unchanged and only
        // logs a warning.
        try {
            if (TheoCore.Erwerb.valueOf(res.get(HTTP_Response.KEYS.ERWEITERUNG)) == TheoCore.Erwerb.ERWEITERUNG)  FSExtension =true;
            else if (TheoCore.Erwerb.valueOf(res.get(HTTP_Response.KEYS.ERWEITERUNG)) == TheoCore.Erwerb.ERSTERWERB) FSExtension =false;
        }
        catch (Exception e)
        {
            TheoLog.warning(Log_Channel.SERVER_CLIENT, "No Value vor Erweiterung =" + res.get(HTTP_Response.KEYS.ERWEITERUNG));
        }
        if (res.get(HTTP_Response.KEYS.SPRACHE) != null && res.get(HTTP_Response.KEYS.SPRACHE).length() >0)
        {
            Theo.language = Language.getLanguageFromCode(res.get(HTTP_Response.KEYS.SPRACHE));
            // The additional language stays selected only if the user had a non-default language
            // selected and the server language is non-default; otherwise the selection returns to
            // the default.
            if (Theo.language !=  Language.getDefaultLanguage() &&  Theo.languageSelected != Language.getDefaultLanguage())
            {
                Theo.languageSelected = Theo.language ;
            }
            else
            {
                Theo.languageSelected = Language.getDefaultLanguage();
            }
        }

        //Username eigenschaft
        if (res.get(HTTP_Response.KEYS.NAME) != null && res.get(HTTP_Response.KEYS.NAME).length() >0) Theo.Username = res.get(HTTP_Response.KEYS.NAME);

        //FSKLASSEN eigenschaft
        if (res.get(HTTP_Response.KEYS.FSKLASSEN) != null )
        {
            // Accepts a bracketed comma list such as "[B,A]"; the previous selection is kept if it
            // is still listed, otherwise the first class is selected.
            String classList =  res.get(HTTP_Response.KEYS.FSKLASSEN).replace("[","").replace("]","");

            String[] classNames = classList.split(",");
            if (classNames.length > 0 )
            {
                FSK.clear();
                boolean fsselectionstays = false;
                for (int i = 0 ; i < classNames.length;i++)
                {
                    LicenseClass current_fsk = LicenseClass.getlicenseclass(classNames[i] );
                    FSK.add(current_fsk );
                    fsselectionstays |= FSSelected.equals(current_fsk);
                }
                if (!fsselectionstays) {FSSelected=FSK.get(0);}
                updateIndex();
            }
        }
        // Runs after updateIndex so targets and the sync package go into the index for the new
        // class list.
        if ( TeNodes != null && TeNodes.length() > 0   ) Index.set_R_targets(TeNodes);
        if (SynchPackage != null) Index.updateFromSync(SynchPackage);
        if (!serializedTests.isEmpty())
        {

            TheoLog.debug(Log_Channel.SERVER_CLIENT,"now syncing TESTHISTORY : "+serializedTests.size());
            // The local history is replaced only when the server sent tests; each one goes through
            // archiveTest, so the per-class limit applies.
            Theo.TestHistory.clear();
            for (String serializedTest:serializedTests)
            {
                QuestionSet qs = new QuestionSet();
                if (qs.deserialize(serializedTest,Index))
                {
                    qs.updateSummary();
                    Theo.archiveTest(qs);
                } else TheoLog.warning(Log_Channel.SERVER_CLIENT,"cannot sync "+serializedTest);
            }

        }


        if ( res.get(HTTP_Response.KEYS.POINTHISTORY) != null)
        {
            TheoLog.debug(Log_Channel.SERVER_CLIENT,"now syncing Trend : "+res.get(HTTP_Response.KEYS.POINTHISTORY));
            ErrorTrend = new ErrorTrend(res.get(HTTP_Response.KEYS.POINTHISTORY));
        }



        if ( res.get(HTTP_Response.KEYS.GZGLOG) != null && res.get(HTTP_Response.KEYS.GZGLOG).length() >0 )
        {
            TheoLog.debug(Log_Channel.SERVER_CLIENT,"now syncing GZGLOG : "+res.get(HTTP_Response.KEYS.GZGLOG));
            GZGServerLog=res.get(HTTP_Response.KEYS.GZGLOG);
        }

        String serverDB = res.get(HTTP_Response.KEYS.DB);

        TheoLog.debug(Log_Channel.SERVER_CLIENT,"db from server = "+serverDB);

        // A version matching the local one with text after ':' is parsed, e.g. a suffix ":+1"
        // gives 1, and 1 or -1 goes to setContentSelection.
        if (serverDB !=null && serverDB.length() >0
                &&  serverDB.startsWith(ContentManager.getNormalizedDBVersion())
                && serverDB.indexOf(":") < serverDB.length() - 1
                )
        {TheoLog.debug(Log_Channel.SERVER_CLIENT,"the db from server equals the clients one  ");

            try
            {
                int server_value =  Integer.parseInt(serverDB.split(":")[1].replace("+",""));
                if (server_value == 1 || server_value == -1)
                {
                    TheoLog.log(Log_Channel.SERVER_CLIENT,"now we set the contentSelection from DB "+ContentManager.getNormalizedDBVersion()+" to = "+server_value);

                    setContentSelection(server_value);
                }       }
            catch (Exception e)
            {
                TheoLog.exception(Log_Channel.SERVER_CLIENT,e);
                TheoLog.log(Log_Channel.SERVER_CLIENT,"Datenbankversion vom Server nicht lesbar("+serverDB+")");
                Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.DBName);
            }

        }
        else
        if (  serverDB == null || serverDB.length() ==0 || !serverDB.startsWith("DB"))
        {
            TheoLog.log(Log_Channel.SERVER_CLIENT,"Keine Datenbankversion vom Server erhalten("+serverDB+")");
            Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.DBName);
        }





    }

    /**
     * True when more than one class is held; getFSK() is the list itself, so this does not add the
     * default class.
     */
    public static boolean isFSKExtendend()
    {
        return !(Theo.getFSK().size() <=1);
    }

    public static QuestionSet getQS()
    {
        // Loads the persisted state on demand; QS may still be null afterwards if nothing was
        // stored.
        if (QS ==null) Persistenz.read_theo();
        return QS;
    }

    public static void setQS(QuestionSet  qs)
    {
        QS = qs;
    }

    public static String getinfo()
    {
        String code =" code ="+ActivationCode ;
        return  code ;
    }

    /**
     * Steps to the next class and wraps around; a selection not in the list gives index -1, so the
     * first class is chosen.
     */
    public static void toggleFSK()
    {
        int i = FSK.indexOf(FSSelected);
        i = (i+1) % FSK.size();
        FSSelected = FSK.get(i);
    }

    /**
     * More than one critical error fails even within the point limit; reaching exactly the limit
     * is ScrapedThrough, e.g. max 10, 10 points, 1 critical error.
     */
    public static int getTestStatus(int maxErrPoints, int errPoints, int criticalErrors)
    {
        int testStatus;
        if ( errPoints > maxErrPoints || criticalErrors>1) testStatus=TheoCore.TestStatus.Failed;
        else if ( (errPoints == maxErrPoints)) testStatus = TheoCore.TestStatus.ScrapedThrough;
        else testStatus = TheoCore.TestStatus.Passed;

        return testStatus;
    }


}
