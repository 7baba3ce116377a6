/*
 * Tracks one downloadable media file: its id, its sizes at low and high resolution, a priority, a
 * still-needed flag and a download state. touch sets the priority from whether the file exists in
 * a given directory, using -1 when it is present and 1 when it is missing. isOnDevice reads that
 * sign back. compareTo orders by descending priority, so missing files sort before present ones.
 * getServerPath builds the relative download path from the app's current resolution.
 */
package com.lorvotro.theo2.ContentManager;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;

import java.io.File;

public class Media implements Comparable<Media> {
    private static final String SERVERPATH_LORES = "lores/";

    private static final String SERVERPATH_HIRES = "hires/";
    private static final String SERVERPATH_MEDIA = "media_5_3/";
    private String id;
    private ContentManager.MediaType type;
    private float prio;
    private long low_size;
    private long high_size;
    /**
     * Starts true; markforremove and markrequired switch it.
     */
    private boolean stillneeded;

    public boolean isStillneeded() {
        return stillneeded;
    }

    public Media(String id, ContentManager.MediaType type, long low_size, long high_size) {
        this.id = id;
        this.type = type;
        this.prio = 0f;
        this.low_size = low_size;
        this.high_size = high_size;
        this.stillneeded = true;
        downloadstate = ContentManager.DOWNLOADTSTATE.WAITING;
    }

    public String getId() {
        return id;
    }

    public float getPrio() {
        return prio;
    }

    public void setPrio(float prio) {
        this.prio = prio;
    }

    //Größe je Auflösung (0 = low, 1 = high)
    protected long getsize(int resolution) {
        // Any value other than the two resolution constants yields -1.
        switch (resolution) {
            case TheoCore.Resolution.lores:
                return low_size;
            case TheoCore.Resolution.hires:
                return high_size;
            default:
                return -1L;
        }
    }

    public void setSizes(long low_size, long high_size) {
        this.low_size = low_size;
        this.high_size = high_size;
    }

    void markrequired() {
        stillneeded = true;
    }

    void markforremove() {
        stillneeded = false;
    }

    void touch(File path) {
        // wenn Datei existiert wird die priorität verringert
        File f = new File(path, this.id);
        // Only moves the priority toward -1 or 1, so a value already beyond that bound from
        // setPrio is kept.
        if (f.exists()) {
            if (prio > -1.0f) {
                prio = -1.0f;
            }
        } else {
            if (prio < 1.0f) {
                prio = 1.0f;
            }
        }
    }

    //existiert Datei auf dem Gerät
    boolean isOnDevice() {
        // Reads only the priority, so it reflects the file's presence only after touch has set the
        // sign.
        return prio < 0.0f;
    }

    //sortiert
    @Override
    public int compareTo(Media media) {
        // Descending order: this.prio 1 against media.prio -1 gives signum(-2) = -1, so the
        // missing file sorts first.
        return (int) Math.signum(media.getPrio() - this.getPrio());
    }

    @Override
    public String toString() {
        return "Media{" +
                "id='" + id + '\'' +
                ", prio=" + prio +
                ", low_size=" + low_size +
                ", high_size=" + high_size +
                '}';
    }

    private ContentManager.DOWNLOADTSTATE downloadstate;

    void setDownloadstate(ContentManager.DOWNLOADTSTATE downloadstate) {
        this.downloadstate = downloadstate;
    }

    String getServerPath() {
        // For example id "abc" gives "media_5_3/hires/abc" at high resolution, and any other
        // resolution uses "lores/".
        if (Theo.getResolution() == TheoCore.Resolution.hires) {
            return SERVERPATH_MEDIA + SERVERPATH_HIRES + id;
        } else {
            return SERVERPATH_MEDIA + SERVERPATH_LORES + id;
        }
    }

    public ContentManager.DOWNLOADTSTATE getDownloadState() {
        return downloadstate;
    }
}
