/*
 * Defines a fixed set of named logging channels, each with an on/off flag, which TheoLog uses to
 * tag its output. Each channel's name becomes the Android log tag and the channel column of the
 * log file. Only the debug overload that takes a channel reads the flag, so switching a channel
 * off silences just its debug output; log, warning, error and exception still write.
 */
package com.lorvotro.theo2.Utilities.Logging;

public class Log_Channel {

    /**
     * DEFAULT is the channel used by every TheoLog overload that takes no channel argument.
     */
    public final static Log_Channel DEFAULT = new Log_Channel("default", true);
    public final static Log_Channel INIT = new Log_Channel("INIT", true);
    public final static Log_Channel SERVER_CLIENT = new Log_Channel("SERVER_CLIENT", true);
    public final static Log_Channel SERVER_LOG = new Log_Channel("SERVER_LOG", true);
    public final static Log_Channel VERIFICATION = new Log_Channel("VERIFICATION", true);
    public final static Log_Channel SERVER_SYNC = new Log_Channel("SERVER_SYNC", true);
    public final static Log_Channel DATABASE = new Log_Channel("DATABASE", true);
    public final static Log_Channel DOWNLOAD = new Log_Channel("DOWNLOAD", true);
    public final static Log_Channel CONTROL = new Log_Channel("CONTROL", true);
    public final static Log_Channel THEOCORE = new Log_Channel("THEOCORE", true);
    public final static Log_Channel CONTROL_PAGER = new Log_Channel("CONTROL_PAGER", true);
    public final static Log_Channel CONTENT_DBCHECK = new Log_Channel("CONTENT_DBCHECK", true);
    public final static Log_Channel CONTENT_MEDIACHECK = new Log_Channel("CONTENT_MEDIACHECK", true);
    public final static Log_Channel CONTENT_MEDIADOWNLOAD = new Log_Channel("CONTENT_MEDIADOWNLOAD", true);
    public final static Log_Channel CONTROL_MEDIA = new Log_Channel("CONTROL_MEDIA", true);
    /**
     * CONTROL_MEDIA_INIT is the only constant created inactive, so TheoLog.debug drops messages
     * sent on it while every other level still records them.
     */
    public final static Log_Channel CONTROL_MEDIA_INIT = new Log_Channel("CONTROL_MEDIA_INIT", false);
    public final static Log_Channel CONTENT_MEDIA = new Log_Channel("CONTENT_MEDIA", true);
    public final static Log_Channel CONTROL_TOPIC = new Log_Channel("CONTROL_TOPIC", true);
    public final static Log_Channel PERSISTENZ = new Log_Channel("PERSISTENZ", true);
    public final static Log_Channel CONTROL_STATISTIC = new Log_Channel("CONTROL_STATISTIC", true);
    public final static Log_Channel TESTHISTORY = new Log_Channel("TESTHISTORY", true);
    public final static Log_Channel CONTROL_MEDIA_DOWNLOAD = new Log_Channel("CONTROL_MEDIA_DOWNLOAD", true);
    public final static Log_Channel LEGACY = new Log_Channel("LEGACY", true);
    public final static Log_Channel CONTROL_COACHCTRL = new Log_Channel("CONTROL_COACHCTRL", true);
    public final static Log_Channel ARCHIVETEST = new Log_Channel("ARCHIVETEST", true);
    public final static Log_Channel ACTIVATION = new Log_Channel("ACTIVATION", true);
    public final static Log_Channel SETTINGS = new Log_Channel("SETTINGS", true);
    public final static Log_Channel ERRORTREND = new Log_Channel("ERRORTREND", true);
    public final static Log_Channel GZG = new Log_Channel("GZG", true);
    public final static Log_Channel CONTENT = new Log_Channel("CONTENT", true);
    public final static Log_Channel LICENSECLASSSPINNER = new Log_Channel("LICENSECLASSSPINNER", true);
    public final static Log_Channel SERVER_UNIT = new Log_Channel("SERVER_UNIT", true);
    public final static Log_Channel PPDISTURB = new Log_Channel("PPDISTURB", true);
    public final static Log_Channel HELPLINK = new Log_Channel("HELPLINK", true);
    public final static Log_Channel LEARNTIME = new Log_Channel("LEARNTIME", true);
    public final static Log_Channel DEVICEID = new Log_Channel("DEVICEID", true);
    public final static Log_Channel QUESTIONSET = new Log_Channel("QUESTIONSET", true);

    /**
     * Read directly by TheoLog in the same package; it is passed as the tag to android.util.Log
     * and written as the third semicolon-separated field of each file line.
     */
    protected String name;
    /**
     * Checked only in TheoLog.debug(Log_Channel, CharSequence) within the code shown here.
     */
    protected boolean active;

    /**
     * The private constructor keeps the set of channels fixed to the constants above, so callers
     * can only pick one of them.
     */
    private Log_Channel(String name, boolean active) {
        this.name = name;
        this.active = active;
    }

}
