/*
 * Runs a background thread that wakes every six hours and, at most about once a day, checks
 * whether the local database should be replaced. A check reads the installed, temporary,
 * bundled-asset and server versions and compares them as case-insensitive strings. It takes the
 * newer of the asset and server versions and installs it only if it is newer than both the
 * installed and temporary versions. The server version comes from a POST of device data to one
 * endpoint. A server database is downloaded into a randomly named cache file and handed to
 * ContentManager for unpacking.
 */
package com.lorvotro.theo2.ContentManager;

import android.os.Build;
import android.util.Pair;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * The static instance is started through dbcheck, and its loop runs until the thread is
 * interrupted.
 */
public class DBChecker extends Thread {
    private static DBChecker instance = new DBChecker();

    public static void dbcheck() {
        instance.start();
    }

    /**
     * Polls happen every POLLINTERVALL, but a full check only runs once more than CHECKINTERVALL
     * has passed since the previous check finished.
     */
    private static final long CHECKINTERVALL = SYSTEM.DAY; //24h
    private static final long POLLINTERVALL = 6 * SYSTEM.HOUR; //6h
    /**
     * Starting at 0 makes the first poll always run a check, because the current epoch time is far
     * larger than one day.
     */
    private long lastcheck = 0;

    private static final int BUFFERSIZE = 16384;//2^14
    private static final int SO_TIMEOUT = 5000; //ms
    private static final int CONN_TIMEOUT = SO_TIMEOUT * 3; //ms

    private static final String URL_DOWNLOADDB = "https://www.app-vendor.example/app/db/";
    private static final String URL_GETDB = "https://www.app-vendor.example/app/4_7_0/getSqlite.php";

    @Override
    public void run() {
        try {
            while (true)
            {
                TheoLog.log(Log_Channel.DATABASE, "POLLING");
                if (System.currentTimeMillis() - lastcheck > CHECKINTERVALL)
                {
                    TheoLog.log(Log_Channel.DATABASE, "CHECKING");
                    String dbv = ContentManager.getNormalizedDBVersion(),
                            assetv = ContentManager.getAssetDBVersion(),
                            serverv = getServerDBVersion(),
                            tmpv = ContentManager.getTempDBVersion();

                    TheoLog.log(Log_Channel.DATABASE, "dbversion=" + dbv);
                    TheoLog.log(Log_Channel.DATABASE, "assetversion=" + assetv);
                    TheoLog.log(Log_Channel.DATABASE, "serverversion=" + serverv);

                    TheoLog.log(Log_Channel.DATABASE, "CHECKING");
                    String update = assetv;
                    // An empty server version, from a failed request or a reply without DB lines,
                    // falls back to the assets; for example asset "DB_5" and server "DB_6" selects
                    // the server.
                    if (serverv.length() > 0 && serverv.compareToIgnoreCase(assetv) > 0 ) {
                        update = serverv;
                    }

                    TheoLog.debug(Log_Channel.DATABASE, "updateversion=" + update);
                    // Both comparisons are strict, so an update version equal to the installed or
                    // temporary version is not installed again.
                    if (update.compareToIgnoreCase(dbv) > 0 && update.compareToIgnoreCase(tmpv) > 0 ) {
                        TheoLog.log(Log_Channel.DATABASE, "onUpdate DB auf ="+update);
                        // Reference comparison: this is true only when the branch above assigned
                        // serverv, so an equal string coming from the assets still takes the asset
                        // path.
                        if (update == serverv) {
                            TheoLog.log(Log_Channel.DATABASE, "starte download von " + update);
                            downloadDB(update);
                        } else {
                            TheoLog.log(Log_Channel.DATABASE, "übertrage DB " + update + " aus den Assets");
                            ContentManager.unzipDBfromAssets();
                        }
                    }
                    // Set after the check whether or not the install succeeded, so a failed update
                    // is only retried after the next full interval.
                    lastcheck=System.currentTimeMillis();
                }
                Thread.sleep(POLLINTERVALL);
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    private void downloadDB(final String dbversion)
    {
        TheoLog.log(Log_Channel.DATABASE, "downlaoding " + dbversion);
        File tmpfile;
        // Picks a five-character UUID prefix and repeats until no file of that name exists in the
        // download cache.
        do {
            String rand = UUID.randomUUID().toString().substring(0, 5);
            tmpfile = new File(ContentManager.getDownloadCache(), rand + ".tmp");
            TheoLog.debug(Log_Channel.CONTENT_DBCHECK, "tmpfile " + tmpfile.getAbsolutePath());
        } while (tmpfile.exists());

        // Stays -1 if the request fails before the headers are read, and getContentLength also
        // returns -1 when the length is unknown.
        int filesize = -1;
        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new URL(URL_DOWNLOADDB + dbversion);
            TheoLog.debug(Log_Channel.CONTENT_DBCHECK, url.toString());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONN_TIMEOUT);
            urlConnection.setReadTimeout(SO_TIMEOUT);

            urlConnection.connect();

            filesize = urlConnection.getContentLength();

            in = urlConnection.getInputStream();
            out = new FileOutputStream(tmpfile);
            byte[] buffer = new byte[BUFFERSIZE];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            TheoLog.log(Log_Channel.CONTENT_DBCHECK, "succeed downlaoding " + dbversion);
        }
        catch (Exception e) {
            TheoLog.exception(e);
        }
        finally{
            try {
                // The output is closed before tmpfile is measured and reopened, so every written
                // byte is in the file when unzipDB reads it.
                if(out!=null)
                    out.close();
                if(in!=null)
                    in.close();
                if (tmpfile.exists())
                {
                    // The file is unpacked only when its length matches the Content-Length header;
                    // with -1 no file length can match, so it is logged as corrupted.
                    if (filesize == tmpfile.length())
                    {
                        ContentManager.unzipDB(new BufferedInputStream(new FileInputStream(tmpfile)), dbversion);
                        if (!tmpfile.delete()) {
                            TheoLog.warning(Log_Channel.DATABASE, "Temporäre Dataenbank konnte nicht gelöscht werden");
                        }
                    }
                    else
                    {
                        TheoLog.warning(Log_Channel.CONTENT_DBCHECK, "corrupted download");
                    }
                }
                else
                {
                    TheoLog.warning(Log_Channel.CONTENT_DBCHECK, "no download");
                }
            }
            catch (IOException e)
            {
                TheoLog.exception(e);
            }
            // Disconnects only after the streams are handled, whether the download succeeded or
            // threw.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
    }

    private String getServerDBVersion()
    {
        ArrayList<String> dbList = new ArrayList<>();
        String dbversion = "";
        HttpsURLConnection urlConnection = null;
        try
        {
            URL url = new URL(URL_GETDB);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(SO_TIMEOUT);
            urlConnection.setConnectTimeout(CONN_TIMEOUT);
            // Sends the device data as a form-encoded POST body built by getQuery.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            ArrayList<Pair<String, String>> data = provide_data();
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(data));
            writer.flush();
            writer.close();
            os.close();

            // getOutputStream has already opened the connection, so this call is ignored.
            urlConnection.connect();
            //receive inputstream from conversation
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // Only lines starting with "DB" in any case are kept, upper-cased and normalized
                // before comparison.
                if (line.toUpperCase().startsWith("DB"))
                    dbList.add(ContentManager.normalize_dbname(line.toUpperCase()));
            }
            // An ascending string sort leaves the lexicographically highest name last, and that
            // name is returned.
            Collections.sort(dbList);
            br.close();
            if (dbList.size() > 0)
                dbversion = dbList.get(dbList.size() - 1);
            else
                TheoLog.error(Log_Channel.DATABASE, "Keine Datenbankversion vom Server erhalten");
        }
        catch (IOException e)
        {
            // Failures are only logged, and the empty string is returned so run falls back to the
            // asset version.
            TheoLog.warning(Log_Channel.DATABASE, e.getMessage());
        }
        if(urlConnection != null)
            urlConnection.disconnect();
        return dbversion;
    }

    private ArrayList<Pair<String, String>> provide_data()
    {
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        // Device and app details sent to the server with every version request, one form field per
        // pair.
        pairs.add(new Pair<>("genid", SYSTEM.get_deviceID()));
        pairs.add(new Pair<>("devicename", SYSTEM.get_deviceName()));
        pairs.add(new Pair<>("date", "" + SYSTEM.get_date()));
        pairs.add(new Pair<>("code", SYSTEM.getCode()));
        pairs.add(new Pair<>("appversion", SYSTEM.getSWVersion()));
        pairs.add(new Pair<>("questioncounter", Theo.cntTotalQuestions + ""));
        pairs.add(new Pair<>("gzgaccept", SYSTEM.formatDatetoServerReadable(Theo.GZGAcceptDate) + ""));
        pairs.add(new Pair<>("connection_type", SYSTEM.get_ConnectivityInfo()));
        pairs.add(new Pair<>("osversion", "A-" + Build.VERSION.RELEASE));
        return pairs;
    }

    private String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Each key and value is URL-encoded and joined with "&"; for example ("a","x y") and
        // ("b","1") give "a=x+y&b=1".
        for (Pair<String, String> pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");
            TheoLog.debug(Log_Channel.SERVER_CLIENT, pair.first + "=" + pair.second);
            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        return result.toString();
    }
}
