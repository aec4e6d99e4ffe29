/*
 * Writes log entries to a file that init creates through MediaStore under a relative folder, by
 * default Documents/Lorvevel/Log/. init must succeed before print is used, since it opens the
 * output stream and sets the file name that getPrinterName returns and that print matches entries
 * against. A default log takes every entry, while a file named through file_name only takes
 * entries aimed at it. Text and structured entries are written with a timestamp, binary entries as
 * raw bytes, and destroy closes the stream.
 */
package com.lorvevel.liblogger.printer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvevel.liblogger.LogInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class FilePrinter implements IPrinter {
    static final String TAG = "FilePrinter";
    File mFile;
    String mFileName;
    String mFolderPath;
    boolean mIsDefaultLog;

    FileOutputStream mFos;

    private Context mCtx;

    public FilePrinter(Context ctx) {
        mCtx = ctx;
    }

    private OutputStream outputStream;

    public final void print(LogInfo logInfo) {

        // Default logs take every entry; a named file only takes entries whose target printer name
        // equals its file name.
        if (mIsDefaultLog || Objects.equals(logInfo.getTargetPrinterName(), mFileName)) {

            switch (logInfo.getLogType()) {
                case TEXT:
                    // Text lines come out as "yyyyMMdd_HH:mm:ss.SSS--tag:text".
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HH:mm:ss.SSS", Locale.US);
                    String line = df.format(logInfo.getTimeStamp()) + "--" + logInfo.getTag() + ":" + logInfo.getText() + "\n";

                    logToFile(line);

                    break;
                case BINARY:
                    // Binary payloads are written unchanged, with no timestamp or line break
                    // added.
                    logToFile(logInfo.getRaw());
                    break;
                case STRUCTED_LOG:
                    // Produces "time = yyyy-MM-dd_HH:mm:ss.SSS, level = <level text>, tag = <tag>,
                    // <text>", and the tag part is left out when the tag is empty.
                    SimpleDateFormat dfStructLog = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US);
                    String structLogStr = "time = " + dfStructLog.format(logInfo.getTimeStamp());

                    structLogStr += ", level = " + logInfo.getLogLevelText();

                    if (logInfo.getTag().length() > 0) {
                        structLogStr += ", tag = " + logInfo.getTag();
                    }

                    structLogStr += ", " + logInfo.getText();
                    structLogStr += "\n";

                    logToFile(structLogStr);

                    break;
                default:
                    break;
            }
        }
    }

    public final void destroy() {

        try {
            // The stream is null when init was never called or failed before opening it.
            if (null != outputStream) {
                outputStream.close();
            }
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }

    public final String getPrinterName() {
        // Stays null until init succeeds; it doubles as the key LorvevelLogger uses to detect and
        // remove this printer.
        return mFileName;
    }

    /**
     * Passing null for folderPath gives the default Documents/Lorvevel/Log/ folder in init.
     */
    public final boolean init(String folderPath, HashMap<String, String> extInfo) {
        mFolderPath = folderPath;
        return init(extInfo);
    }

    public final boolean init(HashMap<String, String> extInfo) {

        String fileName;
        SimpleDateFormat df = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US);

        Calendar cal = Calendar.getInstance();

        String timeStamp = df.format(cal.getTime());

        // A path left by init(String, ...) is kept; otherwise the default relative path ends with
        // a separator.
        if (mFolderPath == null) {
            mFolderPath = Environment.DIRECTORY_DOCUMENTS + File.separator +
                    "Lorvevel" + File.separator +
                    "Log" + File.separator;
        }

        // folder_name is appended directly, so with the default path it becomes
        // Documents/Lorvevel/Log/<folder_name>.
        if (extInfo.get("folder_name") != null) {
            mFolderPath += extInfo.get("folder_name");
        }

        // file_name is used as-is with no timestamp or extension and makes this a targeted log;
        // device_name or the fallback gives e.g. "LorvevelLog_20240101_093000.txt" and a default
        // log.
        if (extInfo.get("file_name") != null) {
            fileName = extInfo.get("file_name");
            mIsDefaultLog = false;
        } else if (extInfo.get("device_name") != null) {
            fileName = extInfo.get("device_name") + timeStamp + ".txt";
            mIsDefaultLog = true;
        } else {
            fileName = "LorvevelLog" + timeStamp + ".txt";
            mIsDefaultLog = true;
        }

        try {
            ContentResolver resolver = mCtx.getContentResolver();
            final ContentValues logFile = new ContentValues();
            logFile.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            logFile.put(MediaStore.MediaColumns.RELATIVE_PATH, mFolderPath);

            // insert creates an entry in the external Files collection with the given display name
            // and relative path, and openOutputStream opens it for writing. Any failure is logged
            // and init returns false.
            outputStream = resolver.openOutputStream(resolver.insert(MediaStore.Files.getContentUri("external"), logFile));

            // Set only once the stream has opened, so a failed init leaves the previous name.
            mFileName = fileName;
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
            return false;
        }

        return true;
    }

    final void logToFile(byte[] raw) {
        try {
            outputStream.write(raw);

        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }

    final void logToFile(String text) {
        try {
            // getBytes uses the platform default charset; a failed write is only logged, so later
            // entries are still attempted.
            outputStream.write(text.getBytes());

        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }
}
