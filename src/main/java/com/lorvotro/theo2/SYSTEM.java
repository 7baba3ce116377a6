package com.lorvotro.theo2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SYSTEM {
    /**
     * EXIF tag inside the hidden JPEG whose value carries the device ID; get_deviceID reads it and
     * saveHiddenID writes it.
     */
    private static final String HIDDENID_ATTRIBUTE="Model";
    private static final String HIDDENID_FILE=".TheoSmiles.jpg";

    /**
     * Milliseconds per unit, multiplied in int arithmetic; the largest, a week, is 604800000 and
     * stays below the int maximum before widening to long.
     */
    public final static long WEEK=7*24*3600*1000;
    public final static long DAY=24*3600*1000;
    public final static long HOUR=3600*1000;
    public final static long MINUTE=60*1000;
    public final static long SECOND=1000;
    /**
     * Shared formatters fixed to the German locale, so month and weekday names in GZGDate and
     * ReadableDateLong come out in German whatever the device language.
     */
    private static final SimpleDateFormat DateParser=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY);
    private static final SimpleDateFormat ReadableDateShort=new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    private static final SimpleDateFormat ExpiryDate=new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
    private static final SimpleDateFormat GZGDate=new SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale.GERMANY);
    private static final SimpleDateFormat ContactDate=new SimpleDateFormat("HH:mm, d.M.yyyy ", Locale.GERMANY);
    private static final SimpleDateFormat ReadableDateLong=new SimpleDateFormat("EE, dd.MM.yyyy, HH:mm", Locale.GERMANY);
    private static final SimpleDateFormat ServerDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
    /**
     * API level 21; below it the app updates the security provider at startup and gives HTTPS
     * connections a fresh TLS socket factory.
     */
    public static final int MINSECUREANDROIDVERSION=21;


    /**
     * Compared against the installed versionName by newVersionAvailable and newVersionRequired;
     * with the "0.0.0" defaults both checks return false for an installed version such as "1.0.0".
     */
    public static String available_version="0.0.0";
    public static String required_version="0.0.0";
    public static String helplink="";
    private static final String APPFOLDER= "/theo";
    private static final String KEY_LASTSYNC="KEY_LASTSYNC";
    private static final String KEY_NEXTSYNCS="NEXTSYNCS";
    private static final String KEY_CODE="CODE";
    private static final String KEY_BEEPER="BEEPER";
    private static final String KEY_VIBRATION="VIBRATION";
    private static final String KEY_GENID="GEN_ID";
    private static final String KEY_SERVERMESSAGE="SERVERMESSAGE"; // message from server for User
    private static final String KEY_RESTART="KEY_RESTART"; // number of restarts


    /**
     * Looks up the ID in preferences first, then in the hidden JPEG, and only then generates one;
     * synchronized on the class so two callers cannot each generate and store a different ID.
     * Every path ends in saveID, which writes the ID into the hidden file again, so a deleted file
     * is restored from preferences. An ID recovered from the file is returned without being put
     * into preferences, so later calls read the file again.
     */
    public static synchronized String get_deviceID()
    {
        String deviceid=getSharedPreferences().getString(KEY_GENID, "");
        TheoLog.debug(Log_Channel.INIT,"stored serial =" + deviceid);
        if (!deviceid.equals(""))
        {
            return saveID(deviceid);
        }

        // same folder as used by saveHiddenID
        File folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
                        + APPFOLDER);

        // The result of mkdirs is not checked; if the folder cannot be made, the file steps below
        // throw an IOException that is only logged.
        folder.mkdirs();

        File file = new File(folder, HIDDENID_FILE);
        try {
            if (file.exists())
            {
                ExifInterface exifInterface =
                        new ExifInterface(file.getAbsolutePath());

                // getAttribute returns null when the tag is absent, which the check below treats
                // like an empty ID.
                deviceid=exifInterface.getAttribute(HIDDENID_ATTRIBUTE);
                TheoLog.log(Log_Channel.INIT, " get ID from hidden file =" + deviceid);
            }
            else
            {
                // A newly created image holds no ID yet, so deviceid stays empty and a new one is
                // generated below; saveID then writes it into this file.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    Bitmap photo = BitmapFactory.decodeResource(Theo_APP.getContext().getResources(),
                            R.drawable.smileygreen);
                    // Scaled to 20x20 and saved at JPEG quality 10 to keep the file tiny; the code
                    // only ever uses its EXIF data.
                    Bitmap p=Bitmap.createScaledBitmap(photo, 20, 20, false);
                    p.compress(Bitmap.CompressFormat.JPEG, 10, fileOutputStream);

                    fileOutputStream.flush();
                }
            }
        } catch (IOException e) {
            TheoLog.exception(Log_Channel.INIT,e);
        }
        if (deviceid==null || deviceid.equals(""))
        {
            TheoLog.log(Log_Channel.INIT,  "need to get new ID ");
            String serial = null;
            // Prefix "35" followed by six digits, each the length of a build string modulo 10; for
            // example a 7-character BOARD adds the digit 7 and a 12-character MODEL adds 2.
            String devIDShort = "35" +
                    (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                    (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                    (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
            TheoLog.log(Log_Channel.INIT,  "DevID =" + devIDShort);
            try {
                // Reads Build.SERIAL by reflection; a missing field or a failed read lands in the
                // catch below.
                serial = Build.class.getField("SERIAL").get(null).toString();
                TheoLog.log(Log_Channel.INIT, "serial =" + serial);
                if (serial == null ||
                        serial.equalsIgnoreCase(
                                "unknown"))
                {
                    // A null or "unknown" serial is replaced by a random long, so such devices get
                    // a different ID each time one is generated.
                    serial = new Long((new Random().nextLong())).toString();

                }
            }
            catch (Exception e) {
                TheoLog.log(Log_Channel.INIT,"did not get serial");
                serial = new Long((new Random().nextLong())).toString();
            }
            // Each string's int hashCode is widened into one 64-bit half of the UUID, so two
            // devices with equal build-string lengths and equal serial hash get the same ID.
            deviceid = new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
            //save in app-private preferences
            SharedPreferences sharedPreferences=getSharedPreferences();
            // apply writes in the background, but the value is in the in-memory preferences at
            // once, so later calls in this process see it.
            sharedPreferences.edit().putString(KEY_GENID, deviceid).apply();
        }
        return saveID(deviceid);
    }

    /**
     * Returns the ID to the caller even when writing the hidden file fails.
     */
    private static String saveID(String deviceid) {
        saveHiddenID(deviceid);
        return deviceid;
    }

    /**
     * Creates the carrier JPEG if it is missing, because ExifInterface can only rewrite tags of an
     * existing image, then stores the ID in the Model tag. IOExceptions are logged and swallowed,
     * so callers cannot tell whether the ID reached the file.
     */
    public static void saveHiddenID(String deviceid) {

        File folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
                        + APPFOLDER);

        folder.mkdirs();

        File file = new File(folder, HIDDENID_FILE);
        try {
            if (!file.exists()) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    Bitmap photo = BitmapFactory.decodeResource(Theo_APP.getContext().getResources(),
                            R.drawable.smileygreen);
                    Bitmap p = Bitmap.createScaledBitmap(photo, 20, 20, false);
                    p.compress(Bitmap.CompressFormat.JPEG, 10, fileOutputStream);

                    fileOutputStream.flush();
                }
            }

            ExifInterface exifInterface =
                    new ExifInterface(file.getAbsolutePath());

            exifInterface.setAttribute(HIDDENID_ATTRIBUTE, deviceid);
            // saveAttributes rewrites the file with the new tag; setAttribute alone only changes
            // the in-memory copy.
            exifInterface.saveAttributes();
            TheoLog.log(Log_Channel.INIT," saved ID to hidden file =" + deviceid);
        } catch (IOException e) {
            TheoLog.exception(Log_Channel.INIT,e);
        }
    }

    public static String get_deviceName()
    {
    	// Joined as "manufacturer / model / build ID".
    	return Build.MANUFACTURER + " / " + Build.MODEL + " / " + Build.ID;
    }
    public static String getAndroidVersion()
    {
        String release= Build.VERSION.RELEASE;
        int sdk= Build.VERSION.SDK_INT;
        // For example "Android SDK: 29 (10)".
        return "Android SDK: " + sdk + " (" + release +")";
    }
    public static String get_date()
    {
    	return DateParser.format(new Date());
    }
    public static String get_ConnectivityInfo()
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                Theo_APP.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, reported as "unknown"; otherwise
        // the type name such as "WIFI" or "MOBILE" is returned.
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        return activeInfo != null ? activeInfo.getTypeName() : "unknown";
    }
    public static boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)
                Theo_APP.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device counts as offline; otherwise any non-null
        // active network counts as online.
        if (cm == null) {
            // no connectivity service available
            return false;
        } else
            return cm.getActiveNetworkInfo() != null;

    }
    /**
     * Parses the "yyyy-MM-dd HH:mm" pattern; on unparsable or null input the exception is logged
     * and null returned, so callers must check for null.
     */
    public static Date parse_Date(String s)
    {
    	Date r=null;
    	try {   r= DateParser.parse(s);	} 
    	catch (Exception e)
    	{ TheoLog.exception(e);	}
    	return r;
    }
    /**
     * Same as parse_Date but with seconds; null on failure.
     */
    public static Date parse_ServerDate(String s)
    {
    	Date r=null;
    	try {   r= ServerDate.parse(s);	}
    	catch (Exception e)
    	{ TheoLog.exception(e);	}
    	return r;
    }

    /**
     * Each formatter below returns an empty string when format throws, for example on a null date,
     * and logs the exception.
     */
    public static String formatDatetoShortReadable(Date dt)
    {
        String formatted="";
        try
        {
            formatted=ReadableDateShort.format(dt);
        }
        catch (Exception e)
        {
            TheoLog.exception(e);
            formatted="";
        }
        return formatted;
    }
    public static String formatDatetoGZGDate(Date dt)
    {
        String formatted="";
        try
        {
            formatted=GZGDate.format(dt);
        }
        catch (Exception e)
        {TheoLog.exception(e);}
        return formatted;
    }
    public static String getContactDate()
    {
        String formatted="";
        try
        {
            formatted=ContactDate.format(new Date());
        }
        catch (Exception e)
        {TheoLog.exception(e);}
        return formatted;
    }
    public static String formatDatetoExpiryDate(Date dt)
    {
        String formatted="";
        try
        {
            formatted=ExpiryDate.format(dt);
        }
        catch (Exception e)
        {   TheoLog.exception(e);}
        return formatted;
    }
    public static String formatDatetoLongReadable(Date dt)
    {
    	String formatted="";
    	try
    	{    formatted=ReadableDateLong.format(dt);
    	}
    	catch (Exception e)
    	{    TheoLog.exception(e);}
    	return formatted;  
    }
    /**
     * Unlike the other formatters, a failure logs only "no date" without the exception.
     */
    public static String formatDatetoServerReadable(Date dt)
    {    
    	String formatted="";
    	try
    	{    formatted=ServerDate.format(dt);
    	}
    	catch (Exception e)
    	{    TheoLog.log(Log_Channel.DEFAULT,"no date");}
    	return formatted;  
    }
    
    /**
     * Divides by the display density; at density 2.0, 96 px gives 48 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Inverse of dpFromPx: at density 2.0, 48 dp gives 96 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
    
	/**
	 * Returns the versionName of the installed package, or the unknown_sw string if the lookup
	 * fails; newVersionAvailable and newVersionRequired use it as the installed version.
	 */
	public static String getSWVersion() {
		Context c=Theo_APP.getContext();
		String version = c.getResources().getString(R.string.unknown_sw);
		PackageInfo pInfo;

		try {
			pInfo = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			TheoLog.exception(e);
		}
		return version;
	}
        public static void disable_BadDevives_SSLCertificateChecking(HttpsURLConnection connection)
        {
            /** On devices below MINSECUREANDROIDVERSION the given connection gets
             * a fresh TLS socket factory with the platform's default trust managers
             * and the platform's default hostname verifier.
             */
            if (Build.VERSION.SDK_INT < SYSTEM.MINSECUREANDROIDVERSION) {
            try {
                // Install a TLS context using the default trust managers
                final SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());

                connection.setSSLSocketFactory(sc.getSocketFactory());
                connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            } catch (KeyManagementException e) {
                // On failure the connection keeps the socket factory and hostname verifier it
                // already had.
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        }

    /**
     * All keys of this class live in one private file named after the package plus ".SP",
     * including the per-database-version deletion counters, whose keys are the version strings
     * themselves.
     */
    public static SharedPreferences getSharedPreferences()
    {
        Context context = Theo_APP.getContext();
        return context.getSharedPreferences(
                        context.getPackageName() + ".SP", Context.MODE_PRIVATE);
    }
    public static void setAllowVibration(boolean b)
    {
        getSharedPreferences().edit().putBoolean(KEY_VIBRATION, b).apply();
    }


    /**
     * Deletes the database file and counts deletions per normalized database version, so
     * mayInstallDatabse can refuse a version that keeps failing. The count rises only when the
     * delete succeeds; commit writes synchronously, and the value is read back just to log what
     * was stored.
     */
    public static void deleteMalformedDatabase()
    {
        File file=ContentManager.getDBPath();
        String version=ContentManager.getNormalizedDBVersion();
        int deletions=getSharedPreferences().getInt(version, 0);
        TheoLog.log(Log_Channel.DATABASE,"try to delete malformed database " + version);

        if (file.delete()) {
            TheoLog.log(Log_Channel.DATABASE,"deleted malformed database " + version);
            deletions++;
            getSharedPreferences().edit().putInt(version,deletions).commit();
            deletions=getSharedPreferences(). getInt(version, 0);
            TheoLog.log(Log_Channel.DATABASE,"deleted malformed database " + deletions);
        }
        else
        {
            TheoLog.log(Log_Channel.DATABASE,"malformed database " + version + " cannot be deleted");
        }
    }
    /**
     * Allows installing a database version until it has been deleted three times: counts 0, 1 and
     * 2 pass, 3 or more block. A count is found only when dbversion equals the normalized version
     * string deleteMalformedDatabase counted under.
     */
    public static boolean mayInstallDatabse(String dbversion)
    {
        boolean r=false;
        SharedPreferences sharedPreferences=getSharedPreferences();
        int n=sharedPreferences.getInt(dbversion, 0);
        if (n<3)
            r=true;
        else
            r=false;
        TheoLog.log(Log_Channel.DATABASE,"Wir dürfen die Datenbank " +
                dbversion + (r?"":" nicht") + " installieren. " + n);
        return r;
    }
    public static void setBeeper(boolean b)
    {
        getSharedPreferences().edit().putBoolean(KEY_BEEPER, b).apply();
    }
    public static void setCode(String code)
    {
        getSharedPreferences().edit().putString(KEY_CODE, code).apply();
    }
    /**
     * Vibration and beeper both default to on when never set.
     */
    public static boolean isVibrationAllowed()
    {
        return getSharedPreferences().getBoolean(KEY_VIBRATION, true);
    }

    public static void write_NextSyncTodo(String todo)
    {
        getSharedPreferences().edit().putString(KEY_NEXTSYNCS, todo).apply();
    }
    public static void setServerMessage(String message)
    {
        getSharedPreferences().edit().putString(KEY_SERVERMESSAGE, message).apply();
    }
    public static String getServerMessage()
    {
        return getSharedPreferences().getString(KEY_SERVERMESSAGE,"");
    }
    public static String read_NextSyncTodo()
    {
        return getSharedPreferences().getString(KEY_NEXTSYNCS,"");
    }
    public static boolean beep()
    {
        return getSharedPreferences().getBoolean(KEY_BEEPER, true);
    }
    public static String getCode()
    {
        return getSharedPreferences().getString(KEY_CODE, "");
    }
    // The following methods should be called, if Lerning Units are reset.
    public static void reset(Context context)
    {
        // Resets stored data through Persistenz, then restarts; if mayRestart refuses, the process
        // keeps running with the reset data.
        Persistenz.reset();
        restart(context);
    }

    /**
     * Increments the counter on every call and allows a restart only while the new value is below
     * 3. After startSuccess sets it to 0, the next calls store 1 and 2 and allow restarts, the
     * third stores 3 and refuses. With no stored value the default 2 gives 3 at once, so no
     * restart is allowed until startSuccess has run. commit is used so the count survives the
     * process kill that follows.
     */
    static boolean mayRestart()
    {
        int n=getSharedPreferences().getInt(KEY_RESTART, 2) + 1;
        getSharedPreferences().edit().putInt(KEY_RESTART, n).commit();
        // the restarts counter holds num of restarts +1
        TheoLog.log(Log_Channel.INIT,"restarts = " + n);
        return (n < 3);
    }
    /**
     * Called after a successful start; zeroing the counter gives restart two more allowed
     * restarts.
     */
    public static void startSuccess()
    {
        getSharedPreferences().edit().putInt(KEY_RESTART, 0).commit();
    }
    /**
     * Relaunches the launcher activity in a new, cleared task and then kills this process so the
     * app starts again from scratch.
     */
    public static void restart(Context context)
    {
        TheoLog.log(Log_Channel.INIT, "Try Restart");
        if (!mayRestart())
            return;

        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                    // NEW_TASK is needed to start an activity from a non-activity context;
                    // CLEAR_TASK drops the existing back stack.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(launchIntent);
                } else {
                    TheoLog.error(Log_Channel.INIT, "Was not able to restart application, pm null");
                    // Without a package manager nothing is relaunched; after a one-second pause
                    // the process is still killed below.
                    try{TimeUnit.SECONDS.sleep(1);}
                    catch(InterruptedException e)
                    {
                        TheoLog.warning(Log_Channel.DATABASE,"interupted sleep");
                    }
                }
            } else {
                TheoLog.error("Was not able to restart application, context null");
            }
            // Also reached when context is null, so the process ends even without a relaunch; an
            // exception in the steps above skips the kill and leaves the process running.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        catch (Exception e)
        {
            TheoLog.exception(e);
        }

    }
    public static boolean newVersionAvailable()
    {
        // True when the available version packs to a larger number than the installed one.
        return versionCompare(available_version,getSWVersion())>0;
    }
    public static boolean newVersionRequired()
    {
        return versionCompare(required_version,getSWVersion())>0;
    }
    /**
     * Packs each dot-separated part into hex digit positions and returns n1-n2. A positive result
     * means version1 is newer. For example, "1.2.3" becomes 0x123 = 291. The worked values assume
     * every part stays below 16.
     */
    public static int versionCompare(String version1, String version2) {
        // Uppercasing lets a-f count like A-F; characters other than digits, A-F, "." and "-" are
        // skipped.
        version1=version1.toUpperCase();
        version2=version2.toUpperCase();

        int n1=0;
        int n2=0;
        int s1=0;
        int s2=0;
        for (int i=0;i<version1.length();i++)
        {
            // A digit multiplies the value in the lowest hex position by ten and adds itself: for
            // part "10", "1" gives 1, then "0" adds 10*1-1, leaving 10 there. A-F add 10 to 15
            // without shifting, a dot shifts left by one hex position and counts a part, and "-"
            // ends the scan so a suffix such as "-beta" is ignored.
            if (version1.charAt(i)>='0'&&version1.charAt(i)<='9')
                n1+=10*(n1%16)-(n1%16)+(version1.charAt(i)-'0');
            else if (version1.charAt(i)>='A'&&version1.charAt(i)<='F')
                n1+=(version1.charAt(i)-'A'+10);
            else if (version1.charAt(i)=='.') {
                n1*=16;
                s1++;
            }
            else if (version1.charAt(i)=='-')
                break;
        }
        for (int i=0;i<version2.length();i++)
        {
            if (version2.charAt(i)>='0'&&version2.charAt(i)<='9')
                n2+=10*(n2%16)-(n2%16)+(version2.charAt(i)-'0');
            else if (version2.charAt(i)>='A'&&version2.charAt(i)<='F')
                n2+=(version2.charAt(i)-'A'+10);
            else if (version2.charAt(i)=='.') {
                n2*=16;
                s2++;
            }
            else if (version2.charAt(i)=='-')
                break;
        }
        // Pads the string with fewer dots by shifting in zero parts, so "1.2" (18, one dot)
        // becomes 288 and equals "1.2.0".
        while(s1!=s2)
        {
            if (s1<s2)
            {
                n1*=16;
                s1++;
            }
            else
            {
                n2*=16;
                s2++;
            }
        }
        // Callers only test the sign of the difference against zero.
        return n1-n2;
    }
    /**
     * Reports memory in MiB by dividing bytes by 1048576; getMemoryClass already returns
     * megabytes.
     */
    public static String mem_info() {
        Context context=Theo_APP.getContext();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        String message="\navailMem = " + mi.availMem / 1048576L;
        message=message + "\nthreshold = " + mi.threshold / 1048576L;
        message=message + "\ntotalMem = " + mi.totalMem / 1048576L;
        message=message + "\nlowMemory = " + mi.lowMemory;
        message=message + "\ngMemoryClass = " + activityManager.getMemoryClass();
        return  message;
    }
    /**
     * Builds a multi-line diagnostic report; calling get_deviceID here can create the hidden image
     * or generate and store a new ID as a side effect.
     */
    public static String app_info() {
        String message="\ndevice = " + SYSTEM.get_deviceID();
        message=message + "\ndeviceName = " + SYSTEM.get_deviceName();
        message=message + "\nApp-Version = " + SYSTEM.getSWVersion();
        message=message + "\nDB-Version = " + ContentManager.getDBVersion()
            + "(" + Theo.getContentSelection() + ")";
        message=message + "\nAndroid-Version = " + SYSTEM.getAndroidVersion();
        message=message + "\nLocale = " + Locale.getDefault().getDisplayLanguage();
        message=message + "\nUser = " + Theo.getUsername();
        message=message + "\nActivation State = " + Theo.Activation;
        message=message + "\nCode = " + Theo.getActivationCode();
        message=message + "\nLanguage = " + Theo.getLanguage().getName();
        message=message + "\nQuestionCount = " + Theo.cntTotalQuestions;


        return  message;
    }
}
