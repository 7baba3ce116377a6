/*
 * Prepares all app state when the process starts and serves the application context to static
 * helpers. onCreate stores the context first, because SYSTEM and other helpers fetch it through
 * getContext, and on devices below API 21 it then updates the security provider. It next copies
 * the bundled SQLite database from the assets into private storage, then initialises the content
 * manager, database check and persistence, restores or creates the main state, loads learning
 * units, starts a sync and fills the media map, logging elapsed times along the way. openDB opens
 * the copied database read-only and relies on init having set its path.
 */
package com.lorvotro.theo2;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.ContentManager.DBChecker;
import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.DAO.TheoSQLITE;
import com.lorvotro.theo2.HTTPClient.Http_Connection;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.main.SyncHandler;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class Theo_APP extends Application {

    private static final String THEO_DB = "theo.sqlite";
    private static String path = "";
    /**
     * One shared handler, passed to the synchronize call started in onCreate.
     */
    public static final SyncHandler syncHandler = new SyncHandler();

    /**
     * 1 MiB, used both as the stream buffer size and as the copy buffer.
     */
    private static final int BUFFERSIZE=1024 * 1024;

    private static Context appcontext;

    @Override
    public void onCreate() {
        super.onCreate();
        appcontext = this;

        long starttime = System.currentTimeMillis();
        // Ensure the security provider is updated if needed.
        if (Build.VERSION.SDK_INT < SYSTEM.MINSECUREANDROIDVERSION) {
            try {
                // Updates the security provider through Google Play services; if that fails, the
                // error is logged and startup continues with the platform provider.
                ProviderInstaller.installIfNeeded(getApplicationContext());
                // hopefully SSL can be used from now on
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                // Creating an engine checks that the TLSv1.2 context is usable; the engine itself
                // is not kept.
                sslContext.createSSLEngine();

            } catch (GooglePlayServicesRepairableException |
                    GooglePlayServicesNotAvailableException | NoSuchAlgorithmException |
                    KeyManagementException e) {
                TheoLog.exception(Log_Channel.SERVER_CLIENT, e);
            }
        }
        TheoLog.debug(Log_Channel.INIT, "ProviderInstaller.init =" +
                (System.currentTimeMillis() - starttime) + " ms");
        init();
        TheoLog.debug(Log_Channel.INIT, "init =" + (System.currentTimeMillis() - starttime) + " ms");
        TheoLog.log(Log_Channel.INIT, "applicationId  =com.lorvotro.theo2");
        if (TheoLog.sendLogToServer())
        {
            Http_Connection.log_to_server();
        }
        ContentManager.init();
        TheoLog.debug(Log_Channel.INIT, "ContentManager.init =" +
                (System.currentTimeMillis() - starttime) + " ms");
        DBChecker.dbcheck();
        TheoLog.debug(Log_Channel.INIT, "startDBCheck =" +
                (System.currentTimeMillis() - starttime) + " ms");
        Persistenz.init(ContentManager.getDataFolder());
        TheoLog.debug(Log_Channel.INIT, "Persistenz.init =" +
                (System.currentTimeMillis() - starttime) + " ms");
        Theo.setReferenceDates();
        // When the stored state cannot be restored, defaults are created, written, and also saved
        // as a fallback copy.
        if (!Theo.deserialize(Persistenz.read_theo()))
        {
            Theo.create_default();
            TheoLog.debug(Log_Channel.INIT, "Theo.create_default =" +
                    (System.currentTimeMillis() - starttime) + " ms");
            Persistenz.write_theo();
            TheoLog.debug(Log_Channel.INIT, "Persistenz.write_theo =" +
                    (System.currentTimeMillis() - starttime) + " ms");
            Persistenz.write_fallback(); // create a backup of the current system
        }
        LearningUnit.deserializeList(Persistenz.read_learningunits());
        Http_Connection.synchronize(syncHandler,false);
        TheoLog.debug(Log_Channel.INIT, "Persistenz.read_theo =" +
                (System.currentTimeMillis() - starttime) + " ms");
        ContentManager.populateMediaMap();
        TheoLog.log(Log_Channel.INIT, "duration of APP init =" +
                (System.currentTimeMillis() - starttime) + " ms");
        TheoLog.log(Log_Channel.INIT, SYSTEM.app_info());
    }
    public static Context getContext() {
        return appcontext;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        TheoSQLITE.close();
    }


    private void init() {
        TheoLog.init(getFilesDir());
        // path is static and empty on the first call in a process, so each process start copies
        // the asset again, and openFileOutput in private mode replaces any earlier copy. If
        // copying fails, path stays empty.
        if (path.length() == 0) {
            TheoLog.debug(Log_Channel.INIT,"copy assetdb");
            try (BufferedInputStream is = new BufferedInputStream(getAssets().open(
                        "databases/" + THEO_DB),BUFFERSIZE);
                BufferedOutputStream os=new BufferedOutputStream(openFileOutput(THEO_DB,
                        Context.MODE_PRIVATE),BUFFERSIZE)) {
                byte[] buffer=new byte[BUFFERSIZE];
                int len;
                // Copies in chunks until read returns -1 at the end of the stream.
                while ((len = is.read(buffer)) != -1)
                {os.write(buffer,0,len);}
                os.flush();
                // path of the copied database
                path = getFilesDir().getAbsolutePath() + "/" + THEO_DB;
                TheoLog.debug(Log_Channel.INIT,path);
            } catch (IOException e) {
				TheoLog.error(Log_Channel.INIT,"kann die Klassen/Sprachen-Datenbank nicht öffnen");
                TheoLog.exception(e);
			}
        }
    }
    /**
     * Read-only, without localized collators; needs init to have set path first.
     */
    public static SQLiteDatabase openDB() {
        return SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
    }
}
