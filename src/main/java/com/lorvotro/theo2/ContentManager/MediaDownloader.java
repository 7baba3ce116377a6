/*
 * Runs one background thread that downloads the app's media files over HTTPS into the media
 * folder, one at a time. downloadmedia starts the thread only when none is running, and run first
 * touches every known media entry in the folder before looping. Each round sorts the shared
 * download list, checks storage, network, connection type and free space for its first entry,
 * downloads it through download, and reports progress to ContentManager. The static flags running,
 * interupt and media_checked carry state between the thread and its callers, and stopit ends the
 * loop at its next check.
 */
package com.lorvotro.theo2.ContentManager;

import android.os.Message;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class MediaDownloader extends Thread {


    /**
     * Pause in milliseconds (30 s) after a round whose media did not end as OK or
     * DOWNLOADFINISHED, giving storage or network time to change before retrying.
     */
    private static final long IDLEFORENVCHANGE = 30000;

    private final static String URL = "https://media.example/app/";


    /**
     * Set under the class lock in downloadmedia and cleared in run's finally block, so at most one
     * download thread is started per run.
     */
    private static boolean running = false;
    /**
     * Checked only at the top of the loop, so a thread in its 30 s sleep finishes sleeping before
     * it sees a stop request.
     */
    private static boolean interupt = false;
    /**
     * Stays false until every entry of ContentManager.mediamap has been touched, and is reset to
     * false each time a thread starts.
     */
    private static boolean media_checked = false;
    /**
     * Static and shared: each new thread replaces it with the list given to downloadmedia.
     */
    private static List<Media> downloadlist;
    private final static int TIMEOUT = 15000;

    private MediaDownloader(List<Media> downloadlist) {
        MediaDownloader.downloadlist = downloadlist;
    }

    /**
     * A call made while a thread is running does nothing, and the list it passes is not stored.
     */
    static synchronized void downloadmedia(List<Media> downloadlist) {
        if (!running) {
            running = true;
            interupt = false;
            new MediaDownloader(downloadlist).start();
        }
    }

    @Override
    public void run() {
        TheoLog.log(Log_Channel.CONTENT_MEDIADOWNLOAD, this + " now starting media-download");
        media_checked = false;

        try {
            File folder = ContentManager.getMediaFolder();

            for (Media m : ContentManager.mediamap.values()) {
                m.touch(folder);
            }

            TheoLog.log(Log_Channel.CONTENT_MEDIADOWNLOAD, this + " all media touched in Folder " + folder.getAbsolutePath());
            media_checked = true;

            // Each round handles only the entry sorted first by Media's own ordering, so an entry
            // stays first until its priority changes.
            while (!interupt) {
                // download of all avail. media
                Collections.sort(downloadlist);

                // An empty list makes get(0) throw, which the catch below logs before the thread
                // finishes.
                final Media m = downloadlist.get(0);

                Message msg = new Message();
                msg.obj = m;

                if (m != null) {

                    TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "handling " + m);

                    // A success sets priority to -1 and a failure halves it, so an entry starting
                    // at 1.0 is tried at 1.0, 0.5, 0.25 and 0.125; after the fourth failure it
                    // drops to 0.0625 and the thread stops.
                    if (m.getPrio() >= 0.1f) {


                        // The checks run in this order and each one sets a state and skips the
                        // download for this round; the round then ends in the 30 s pause.
                        if (!ContentManager.storage_ready()) {
                            TheoLog.log(Log_Channel.CONTENT_MEDIADOWNLOAD, m.getId() + ": " + ContentManager.DOWNLOADTSTATE.NOSTORAGE);
                            m.setDownloadstate(ContentManager.DOWNLOADTSTATE.NOSTORAGE);
                        } else if (!ContentManager.isOnline()) {
                            TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, m.getId() + ": " + ContentManager.DOWNLOADTSTATE.NONETWORK);
                            m.setDownloadstate(ContentManager.DOWNLOADTSTATE.NONETWORK);
                        } else if (ContentManager.isMobileData() && ContentManager.allowMobileData() != ContentManager.DOWNLOADCONECCTIONTYPE.MOBILE) {
                            TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, m.getId() + ": " + ContentManager.DOWNLOADTSTATE.MOBILEDATA);
                            m.setDownloadstate(ContentManager.DOWNLOADTSTATE.MOBILEDATA);
                        } else

                            if (ContentManager.getFreeMem() <= m.getsize(Theo.getResolution())) {
                                TheoLog.warning(Log_Channel.CONTENT_MEDIADOWNLOAD, m.getId() + ": " + ContentManager.DOWNLOADTSTATE.INSUFFICIENTSTORAGE);
                                m.setDownloadstate(ContentManager.DOWNLOADTSTATE.INSUFFICIENTSTORAGE);
                            } else {

                                // Reached only when free memory exceeds the media's size at the
                                // current resolution.
                                m.setDownloadstate(ContentManager.DOWNLOADTSTATE.INPROGRESS);
                                if (download(m)) {
                                    m.setPrio(-1);
                                    m.setDownloadstate(ContentManager.DOWNLOADTSTATE.OK);
                                } else {
                                    m.setPrio(m.getPrio() / 2f);
                                    m.setDownloadstate(ContentManager.DOWNLOADTSTATE.FAILED);
                                }
                                TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "prio = " + m.getPrio());

                            }
                    } else {
                        // A priority between 0 and 0.1 means repeated failures; a priority of -1
                        // means the entry was already downloaded, so no warning is logged.
                        if (m.getPrio() > 0f)
                            TheoLog.warning(Log_Channel.CONTENT_MEDIADOWNLOAD, " Download-Thread wird jetzt abgebrochen, da fer Download zu oft fehlgeschlagen ist");

                        m.setDownloadstate(ContentManager.DOWNLOADTSTATE.DOWNLOADFINISHED);
                        interupt = true;
                    }
                } else {
                    TheoLog.error(Log_Channel.CONTENT_MEDIADOWNLOAD, "Media Objekt nicht vorhanden !?");
                    interupt = true;
                }

// Anzeige des aktuellen Status + Speichersituation
                msg.what = ContentManager.MESSAGES.ON_DOWNLOAD_PROGRESS;
                // A progress message carrying the media is sent after every round, whatever the
                // outcome.
                ContentManager.handleMessage(msg);

                if (m != null) {
                    TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "downloadstate " + m.getDownloadState());
                    if (m.getDownloadState() != ContentManager.DOWNLOADTSTATE.OK && m.getDownloadState() != ContentManager.DOWNLOADTSTATE.DOWNLOADFINISHED) {
                        Thread.sleep(IDLEFORENVCHANGE);
                    }
                } else {
                    TheoLog.error(Log_Channel.CONTENT_MEDIADOWNLOAD, "no media !?");
                    interupt = true;
                }
            }
        } catch (Exception e) {
            // This also catches InterruptedException from the sleep, which ends the loop.
            TheoLog.exception(Log_Channel.CONTENT_MEDIADOWNLOAD, e);
        } finally {
            // running is cleared before the finish message below is sent, so downloadmedia can
            // start a new thread from then on.
            running = false;

        }

        TheoLog.log(Log_Channel.CONTENT_MEDIADOWNLOAD, "now stopping " + this);
        // This finish message is sent on every exit path, including after an exception.
        Message msg = new Message();
        msg.what = ContentManager.MESSAGES.ON_DOWNLOAD_FINISHED;
        ContentManager.handleMessage(msg);

    }

    /**
     * Streams the media into a temporary file in the download cache and moves it into the media
     * folder under the media's id only if its length matches the server's Content-Length,
     * returning whether that move happened.
     */
    private boolean download(Media m) {

        InputStream input = null;
        OutputStream output = null;
        HttpsURLConnection connection = null;
        URL url = null;
        TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, m.toString());
        boolean downloaded_success = false;
        int fileLength = -1;
        File tmpfile = null;

        // Draws a five-character name from a random UUID until one is found that is not already in
        // the cache.
        do {
            tmpfile = new File(ContentManager.getDownloadCache(), UUID.randomUUID().toString().substring(0, 5) + ".tmp");

        } while (tmpfile.exists());

        // The server path has "." and "-" percent-encoded, so "a.b-c" is requested as "a%2eb%2dc"
        // below URL.
        try {
            // download the file

            url = new URL(URL + m.getServerPath().replace(".", "%2e").replace("-", "%2d"));

            connection = (HttpsURLConnection) url.openConnection();

            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                // On a status other than 200 no temporary file is created, so the length check
                // below is skipped and the method returns false.
                TheoLog.warning(Log_Channel.CONTENT_MEDIADOWNLOAD, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                TheoLog.warning(Log_Channel.CONTENT_MEDIADOWNLOAD, "URL " + url.toString());

            } else {

                fileLength = connection.getContentLength();

                input = connection.getInputStream();

                output = new FileOutputStream(tmpfile);

                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
            }
        } catch (Exception ignored) {
            // a failed transfer is detected by the length check below
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();

                // getContentLength returns -1 when the length is unknown, and no file length can
                // be -1, so such a transfer counts as failed and its file is deleted.
                if (tmpfile.exists()) {
                    if (fileLength == tmpfile.length()) {
                        tmpfile.renameTo(new File(ContentManager.getMediaFolder(), m.getId()));
                        TheoLog.log(Log_Channel.CONTENT_MEDIADOWNLOAD, "Medien-Datei " + m.toString() + " auf das Device geladen");
                        downloaded_success = true;
                    } else {

                        TheoLog.warning(Log_Channel.CONTENT_MEDIADOWNLOAD, "(tmpfilelength = " + tmpfile.length() + ")!= contentlength =" + fileLength + ")");
                        tmpfile.delete();
                    }
                }

            } catch (IOException e) {
                TheoLog.exception(e);
            }

            // The connection is released on both success and failure paths.
            if (connection != null)
                connection.disconnect();
        }
        return downloaded_success;
    }

    static boolean isRunning() {
        return running;
    }

    static boolean isMediaChecked() {
        return media_checked;
    }

    /**
     * Only sets the flag; a running thread stops once the loop next checks it.
     */
    public static void stopit() {
        interupt = true;
    }


}
