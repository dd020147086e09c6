package com.talreto.light.chat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Process-wide handler for uncaught exceptions: appends the stack trace to crash.txt in
 * StoragePaths.logDir, then hands the exception to the system's handler, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = CrashHandler.class.getSimpleName();

	private Thread.UncaughtExceptionHandler systemHandler;

	public CrashHandler(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Installed again on each activity creation: keep the system's handler, not a previous one.
		systemHandler = current instanceof CrashHandler ? ((CrashHandler) current).systemHandler : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
		try {
			new File(StoragePaths.logDir).mkdirs();
			PrintWriter writer = new PrintWriter(new FileWriter(StoragePaths.logDir + "crash.txt", true));
			writer.println(new Date() + " " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			// no storage: the log cat entry above is all there is
		}
		if (systemHandler != null)
			systemHandler.uncaughtException(thread, ex);
	}
}
