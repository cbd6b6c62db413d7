/*
 * Installs as the process-wide uncaught-exception handler. Each crash's stack trace is turned into
 * text and, when a local path was given, appended to a timestamped log file in a WebAccess folder
 * on external storage. The crash is then handed to the handler that was the default when this one
 * was built, so the usual crash handling still runs afterwards. Write failures are logged and sent
 * to Crashlytics rather than replacing the original crash.
 */
package com.talbenia.advantech.webaccessmobile.Log;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private String localPath;
    /**
     * Captured at construction; in MainActivity that happens after Fabric.with, so crashes are
     * passed on to whatever handler was installed at that point.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CustomExceptionHandler(String localPath) {
        this.localPath = localPath;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Printing into a StringWriter turns the whole trace, causes included, into one string.
        final StringWriter stackTrace = new StringWriter();
        PrintWriter pw = new PrintWriter(stackTrace);
        e.printStackTrace(pw);
        String errorReport = stackTrace.toString();
        pw.close();

        //Write the stacktrace to SD
        if(localPath != null){
            writeToFile(errorReport);
        }
        // Runs after the file write so the report is on disk before control passes on.
        defaultHandler.uncaughtException(t, e);
    }

    private void writeToFile(String currentStacktrace){
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "/" + "WebAccess");
            boolean exist = true;
            if(!root.exists())
                exist = root.mkdirs();
            if(exist) {
                // The file-name stamp has one-second resolution, and the file is opened in append
                // mode, so two crashes in the same second share one file.
                SimpleDateFormat FileTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                String date_file = FileTime.format(new Date());
                SimpleDateFormat LogTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                String date_Log = LogTime.format(new Date());
                String filename = "Exception_"+date_file + ".log";
                File file = new File(root, filename);

                OutputStream os = new FileOutputStream(file, true);
                os.write((date_Log + " " + currentStacktrace + "\n").getBytes());
                os.close();
            }
        }catch (Exception e){
            Log.e("ExceptionHandler", e.getMessage());
            Crashlytics.log("ExceptionHandler");
            Crashlytics.logException(e);
        }
    }


}
