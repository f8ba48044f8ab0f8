/*
 * Static logging helper that appends timestamped entries carrying device details to a log file,
 * and also writes to logcat when debug is set. logException records only the exception message,
 * while logThrowable records the full stack trace; both pass their text to writeLog. The public
 * static fields are shared configuration that writeLog reads on every call, so they should be set
 * before logging starts.
 */
package com.solvalix.util;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

public class AppLog {
    public static File logDir;
    public static String extraInfo = "";
    public static String flavor = "", supportEmail = "support@mail.example";
    public static String siteUrl = "https://product.example/";
    public static int appVersion;
    public static String channel = "a", pageExtension = ".htm";
    public static boolean debug = false;
    public static String logTag = "ARADAR", logFileName = "app.log";

	public static void logException(Exception e) 
	{
		if (e != null) {
			writeLog(e.getMessage() != null? e.getMessage() : "null error string");
			if (debug)
				e.printStackTrace();
		}
	}

    public static void logThrowable(Throwable e) {
        if (e != null) {
            writeLog(Log.getStackTraceString(e));
            if (debug)
                e.printStackTrace();
        }
    }

	public static void writeLog(String str) 
	{
        if (debug)
            Log.e(logTag, str);

		FileWriter fw = null;
		try {
            Calendar now = Calendar.getInstance();
            String format = "%tF %tT";
            String dateTimeInfo = String.format(format, now, now);
			File logFile = new File(logDir, logFileName);
			// Once the file passes 1 MiB (1048576 bytes), it is deleted before the append, so the
			// log starts over instead of growing without limit.
			if (logFile.exists() && logFile.length() > 1048576L) {
				logFile.delete();
			}
			fw = new FileWriter(logFile, true);
            if(appVersion > 0)
                dateTimeInfo += " v=" + appVersion;
            // extraInfo defaults to the empty string, which still adds "()". Only a null value
            // leaves the brackets out.
            if(extraInfo != null)
                dateTimeInfo += "(" + extraInfo + ")";

            dateTimeInfo += "av=" + Build.VERSION.RELEASE + "&&";
            dateTimeInfo += "sdk=" + Build.VERSION.SDK_INT + "&&";
            dateTimeInfo += "fw=" + Build.VERSION.INCREMENTAL + "&&";

            String model = Build.MANUFACTURER + " " + Build.MODEL;

            if(model != null && model.length() > 1) {
                dateTimeInfo += "devmodel=" + model.trim().replace(" ", "_") + "&&";
            }
				// Each entry is the header line, then a fixed "Unhandled exception" line, then the
				// text passed in.
				fw.write(dateTimeInfo + "\nUnhandled exception \n" + str + "\n");

			fw.flush();
			fw.close();
		} catch (Exception e) {

			e.printStackTrace();
			try { if (fw != null) fw.close(); } catch (Exception ignored) { }
		}
	}


}
