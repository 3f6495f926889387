/*
 * Mirrors each debug and error line to Logcat. Once init has set the folder, it also appends the
 * line with a millisecond timestamp to app.log in the "log" folder under the app's files
 * directory; MainActivity's createLogZip archives that folder.
 */
package me.welvelor.support.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 写 Logcat，并在 init 之后把每一行追加到应用的日志文件里
 */
public class LogUtil {

    private static File sLogDir;

    public static void init(Context context) {
        sLogDir = new File(context.getFilesDir(), "log");
    }

    /**
     * @return 日志文件所在的目录，init 之前为 null
     */
    public static File getLogDir() {
        return sLogDir;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    /**
     * Synchronized so lines written from several threads are appended one at a time and do not
     * interleave.
     */
    private static synchronized void write(String level, String tag, String msg) {
        // Before init, or when the folder cannot be created, only Logcat receives the line.
        if (sLogDir == null || !(sLogDir.isDirectory() || sLogDir.mkdirs())) {
            return;
        }
        // Locale.US keeps the timestamp in ASCII digits whatever the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(sLogDir, "app.log"), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("LogUtil", "Cannot write the log file", e);
        }
    }
}
