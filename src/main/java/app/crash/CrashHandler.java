/*
 * Writes a plain-text crash report into an errors directory under the app's files directory, then
 * hands the crash on to the handler held in defaultHandler. The static fields are shared across
 * the process: appContext, packageInfo and defaultHandler must be assigned before a crash arrives,
 * because both methods dereference them. writeErrorLog can also be called directly with a message,
 * which then heads the report.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import app.intent.Utils;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
   public static Context appContext;
   public static Thread.UncaughtExceptionHandler defaultHandler;
   public static PackageInfo packageInfo;
   /**
    * Set by the first uncaught exception, so later ones skip the report but still reach
    * defaultHandler; volatile so every thread sees the change.
    */
   public static volatile boolean handlingCrash = false;

   public static void writeErrorLog(String message, Throwable throwable) {
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      File filesDir = appContext.getFilesDir();
      File errorDir = new File(Utils.appendFilePath(filesDir, new StringBuilder(), "/errors"));
      if (!errorDir.exists()) {
         // If the directory cannot be made, opening the file below throws FileNotFoundException
         // and the method returns without writing a report.
         errorDir.mkdirs();
      }

      // kk gives the hour as 1 to 24; two reports in the same second get the same file name and
      // the later one replaces the earlier.
      String timestamp = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
      File logFile = new File(errorDir, Utils.concat2(timestamp, ".txt"));
      PrintWriter writer;
      try {
         writer = new PrintWriter(new FileOutputStream(logFile));
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         return;
      }

      // Null for uncaught crashes, so such a report starts with the device name.
      if (message != null) {
         writer.println(message);
      }

      writer.println(Build.DEVICE);
      writer.println(Build.MODEL);
      writer.println(Build.VERSION.SDK_INT);
      writer.println(packageInfo.packageName + " " + packageInfo.versionName);
      writer.println(throwable);
      StringBuilder builder = new StringBuilder();

      // Each frame becomes one line such as "app.Main#run:42"; the builder is cleared and reused
      // for every frame.
      for (StackTraceElement element : stackTrace) {
         builder.setLength(0);
         builder.append(element.getClassName());
         builder.append("#");
         builder.append(element.getMethodName());
         builder.append(":");
         builder.append(element.getLineNumber());
         writer.println(builder.toString());
      }

      writer.close();
   }

   @Override
   public final void uncaughtException(Thread thread, Throwable throwable) {
      try {
         if (!handlingCrash) {
            handlingCrash = true;
            writeErrorLog((String)null, throwable);
         }
      } finally {
         // In finally so defaultHandler receives every exception, including when writing the
         // report itself throws.
         defaultHandler.uncaughtException(thread, throwable);
      }

   }
}
