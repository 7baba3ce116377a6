/*
 * Sends messages to Android logcat and appends them to a small rotating set of text files in the
 * directory given to init, tagging each entry with the simple class and method name of the caller
 * read from the stack. The public log methods build that name with create_Prefix, then _log
 * formats a semicolon-separated line, get_log_file picks the file and the append or overwrite
 * mode, and the line is written. get_log_files calls listFiles on logdir, so init has to run
 * before get_log or reset_log. Errors also create a flag file; sendLogToServer reports it and
 * reset_log removes it together with the logs.
 */
package com.lorvotro.theo2.Utilities.Logging;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class TheoLog {

    /**
     * These level words fill the second field of each file line.
     */
    private final static String EXCEPTION = "exception";
    private final static String LOG = "log";
    private final static String ERROR = "error";
    private final static String WARNING = "warning";

    /**
     * The flag's state is only whether a file with this name exists in logdir.
     */
    private final static String LOGFLAG = "logflag";
    /**
     * Index 0 gives theolog_0.txt; get_log_files accepts any name that starts with "theolog", so
     * other files with that prefix are counted and rotated too.
     */
    private final static String LOGPATH = "theolog_%d.txt";

    private final static int MAX_LOG_FILES = 2;
    /**
     * 512 * 1024 = 524288 bytes; a file is only left once it is already larger than this, so one
     * entry may push it past the limit.
     */
    private static final int MAX_LOG_SIZE = 512 * 1024;

    /**
     * logfile is picked again by get_log_file on every write and has no meaning between writes.
     */
    private static File logdir, logfile;

    public static void debug(Log_Channel channel, CharSequence s) {
        // Only this overload honours the channel's active flag.
        if (channel.active) {
            Log.d(channel.name, create_Prefix(4) + " : " + s);
        }
    }

    public static void debug(CharSequence s) {
        Log.d(Log_Channel.DEFAULT.name, create_Prefix(4) + " : " + s);
    }

    public static void error(Log_Channel channel, String s) {
        // The flag is set before the write, so it is raised even when writing the file fails.
        set_sendLogToServer();
        String line = create_Prefix(4) + " : " + s;
        // Both prefixes use depth 4 because each create_Prefix call sits directly in this method,
        // so they name the same caller.
        _log(create_Prefix(4), ERROR, channel, s, null);
        // _log already sends the formatted line to logcat with Log.d, so every error shows up
        // twice in logcat, once at debug and once at error level.
        Log.e(channel.name, line);
    }

    public static void error(String s) {
        set_sendLogToServer();
        String line = create_Prefix(4) + " : " + s;
        _log(create_Prefix(4), ERROR, Log_Channel.DEFAULT, s, null);
        Log.e(Log_Channel.DEFAULT.name, line);
    }

    public static void warning(Log_Channel channel, String s) {
        // Unlike error, warnings do not set the send flag.
        _log(create_Prefix(4), WARNING, channel, s, null);
        Log.w(channel.name, create_Prefix(4) + " : " + s);
    }

    public static void warning(String s) {
        _log(create_Prefix(4), WARNING, Log_Channel.DEFAULT, s, null);
        Log.w(Log_Channel.DEFAULT.name, create_Prefix(4) + " : " + s);
    }


    /**
     * A null message is concatenated as the text "null".
     */
    public static void exception(Log_Channel channel, Exception e) {
        String s = create_Prefix(4) + " : " + e.getMessage();
        // The exception itself is passed on so that _log adds its toString as the sixth field and
        // its stack trace to the file.
        _log(create_Prefix(4), EXCEPTION, channel, e.getMessage(), e);
        Log.w(channel.name, s);
        e.printStackTrace();
    }

    public static void exception(Exception e) {
        String s = create_Prefix(4) + " : " + e.getMessage();
        _log(create_Prefix(4), EXCEPTION, Log_Channel.DEFAULT, e.getMessage(), e);
        Log.w(Log_Channel.DEFAULT.name, s);
        e.printStackTrace();
    }


    /**
     * depth counts frames from the top of the current stack. It only names the right caller while
     * create_Prefix is called directly inside a public logging method, so wrapping those methods
     * shifts the name. For example, class com.lorvotro.theo2.models.UserData and method save give
     * "UserData.save". A stack too short falls back to "unknown".
     */
    private static String create_Prefix(int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String prefix = "unknown";
        if (stack.length > depth) {
            // The dot is escaped because split takes a regular expression; keeping only the last
            // part drops the package but keeps any inner-class suffix.
            String[] parts = stack[depth].getClassName().split("\\.");
            prefix = parts[parts.length - 1] + "." + stack[depth].getMethodName();
        }
        return prefix;
    }

    public static void log(Log_Channel channel, String msg) {
        // log writes the file and logcat at debug level only, through _log.
        _log(create_Prefix(4), LOG, channel, msg, null);
    }

    public static void log(String msg) {
        _log(create_Prefix(4), LOG, Log_Channel.DEFAULT, msg, null);
    }

    private static void _log(String prefix, String level, Log_Channel channel, String msg, Exception exception) {
        // Fields are time, level, channel, caller, message and exception; without an exception the
        // last field stays null and is written as "null", giving a line such as
        // "…;error;DATABASE;UserData.save;write failed;null".
        String[] fields = new String[6];
        // A new formatter is built per call; HH gives a 24-hour clock.
        fields[0] = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.GERMANY).format(new Date());
        fields[1] = level;
        fields[2] = channel.name;
        fields[3] = prefix;
        fields[4] = msg;
        if (exception != null) {
            fields[5] = exception.toString();
        }

        String s = fields[0];
        for (int i = 1; i < 6; i++) {
            s += ";" + fields[i];
        }
        Log.d(channel.name, s);
        // The newline is added after the logcat call, so only the file line ends with it.
        s += "\n";

        try {
            // This has to come before opening the stream because it sets logfile and decides
            // whether the stream appends or truncates.
            boolean append = get_log_file();
            FileOutputStream fos = new FileOutputStream(logfile, append);
            PrintStream ps = new PrintStream(new BufferedOutputStream(fos));
            ps.write(s.getBytes());
            if (exception != null) {
                // The stack trace follows the line, so an exception entry spans several lines in
                // the file.
                exception.printStackTrace(ps);
                exception.printStackTrace();
            }
            ps.flush();
            ps.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Selects the log file to write to and returns whether it should be appended.
     * When the newest file is full, the oldest file is overwritten or a new one is started.
     */
    private static boolean get_log_file() {
        File[] files = get_log_files();
        if (files.length == 0) {
            // With no log files yet, writing starts at theolog_0.txt.
            logfile = new File(logdir, String.format(Locale.GERMAN, LOGPATH, 0));
            return false;
        } else {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // signum is applied to the long difference before the cast, so large time gaps
                    // cannot overflow int; the result sorts newest first.
                    return (int) Math.signum(rhs.lastModified() - lhs.lastModified());
                }
            });
            logfile = files[0];
            // Example: the newest file is 600 KB; with two files present the older one is reused,
            // with one file present theolog_1.txt is created.
            if (logfile.length() > MAX_LOG_SIZE) {
                if (files.length >= MAX_LOG_FILES) {
                    logfile = files[files.length - 1];
                } else {
                    logfile = new File(logdir, String.format(Locale.GERMAN, LOGPATH, files.length));
                }
                // false makes the caller truncate, so a reused oldest file starts empty.
                return false;
            } else {
                return true;
            }
        }
    }


    public static void init(File logdir) {
        TheoLog.logdir = logdir;
    }

    public static void stacktrace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            // Each frame goes to the DEFAULT channel through debug, including the frames of
            // getStackTrace and this method.
            debug("theotrace " + element.toString());
        }
    }


    public static String get_log() {
        StringBuffer sb = new StringBuffer();
        File[] files = get_log_files();
        debug("#logfiles = " + files.length);
        if (files.length > 0) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Oldest first, so the concatenated text runs in time order.
                    return (int) Math.signum(lhs.lastModified() - rhs.lastModified());
                }
            });
            for (int i = 0; i < files.length; i++) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(files[i]));
                    String s = br.readLine();
                    while (s != null) {
                        // Reading line by line rewrites every line ending as "\n".
                        sb.append(s).append("\n");
                        s = br.readLine();
                    }
                    br.close();
                } catch (Exception e) {
                    // An unreadable file is skipped and the remaining files are still read.
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public static void reset_log() {
        File[] files = get_log_files();
        for (File file : files) {
            file.delete();
        }
        // Removing the flag makes sendLogToServer return false until the next error.
        new File(logdir, LOGFLAG).delete();
    }

    private static File[] get_log_files() {
        return logdir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File folder, String fileName) {
                // Matches by prefix only, so the flag file, named logflag, is never counted as a
                // log.
                return fileName.startsWith("theolog");
            }
        });
    }

    public static void set_sendLogToServer() {
        try {
            // createNewFile leaves an existing flag in place, so repeated errors keep one flag.
            new File(logdir, LOGFLAG).createNewFile();
        } catch (IOException e) {
            // warning does not call set_sendLogToServer, so this failure cannot loop back here.
            warning("Kann logflag nicht setzen");
        }
    }

    public static boolean sendLogToServer() {
        // True while the flag file exists, that is after an error and before reset_log.
        return new File(logdir, LOGFLAG).exists();
    }

}
