/*
 * Keeps a per-tag text log on external storage. The constructor creates a WebAccess folder and a
 * file named from the tag plus a second-resolution timestamp. Each log call appends one line that
 * starts with a millisecond timestamp, reopening and closing the file every time.
 */
package com.talbenia.advantech.webaccessmobile.Log;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomFileLogger {
    private File file;
    private String tag;

    public CustomFileLogger(String tag) {
        this.tag=tag;
        createFolder();
    }

    private void createFolder(){
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "/" + "WebAccess");
            if (!root.exists()) {
                // mkdir creates only the last directory level and its result is not checked, so a
                // failure shows up as the createNewFile exception below, which is only logged.
                root.mkdir();
            }
            SimpleDateFormat FileTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
            String date_file = FileTime.format(new Date());
            String filename = tag + "_" + date_file + ".log";
            file= new File(root, filename);
            file.createNewFile();
        } catch (Exception e) {
            Log.e(tag,"Error while create folder : "+ e);
        }
    }

    public void log(String str){
        try {
            SimpleDateFormat LogTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String date_Log = LogTime.format(new Date());
            // Append mode keeps earlier lines; if file was never set, the exception is caught and
            // reported to Crashlytics.
            OutputStream os = new FileOutputStream(file, true);
            os.write((date_Log + " " + str + "\n").getBytes());
            os.close();
        } catch (Exception e) {
            Log.e(tag,e.getMessage());
            Crashlytics.logException(e);
        }
    }

}
