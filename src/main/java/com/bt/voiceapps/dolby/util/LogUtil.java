/*
 * Static helpers around app logging. getLogger obtains the logger from the application object
 * through a context stored by setContext, which must run first. getZippedAppLogs first pushes any
 * ACRA crash log into the logger and deletes the crash file, then zips the logs directory for
 * sharing. Other helpers delete zips and the crash file, copy a file through channels, and
 * hex-encode bytes.
 */
package com.bt.voiceapps.dolby.util;

import android.app.Activity;
import android.content.Context;

import com.bt.voiceapps.dolby.DolbyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

/**
 * Utility class for accessing logging and related data.
 */
public class LogUtil {

    public static final String LOG_DIR = "logs" + File.separator;
    public static final String MEETME_LOG_ZIP = "btmeetme_logs.zip";
    public static final String DOLBY_LOGS_ZIP = "dolbyvoice_log.zip";
    public static final String DOLBY_LOGS = "dolbyvoice_log.log";
    public static final String DOLBY_DETAILED_LOGGING = "dvc_sample.log";
    /**
     * getLogger casts this context's application context to DolbyApplication, so it must be set
     * before any logging call.
     */
    private static Context mContext;

    /**
     * Aggregate the MeetMe and Dolby Voice logs. crash logs are appended to the MeetMe logs.
     *
     * @param context
     * @return
     */
    public static File getZippedAppLogs(Activity context) {

        Logger log = getLogger();
        String path = context.getFilesDir().getPath() + File.separator;
        log.debug("LogUtil::getZippedAppLogs " + path);

        try {

            // Runs before zipFile. It emits the crash log through the logger and deletes the crash
            // file; the archive itself is taken only from the logs directory.
            appendCrashLogsToSystemLogs(context);

            return zipFile(path + LOG_DIR, path + MEETME_LOG_ZIP);
        } catch (Exception x) {
            log.error("LogUtil::getZippedAppLogs unable to zip logs", x);
        }

        // Any failure in appending or zipping yields null, so callers must check before attaching
        // the file.
        return null;
    }

    /**
     * Append the crash logs to the system logs.
     *
     * @param context
     */
    private static void appendCrashLogsToSystemLogs(Activity context){

        BufferedReader bufferedReader = null;
        Logger log = getLogger();
        log.debug("LogUtil::appending crash logs");

        String newline = System.getProperty("line.separator");

        try {
            if (hasCrashLogs(context)) {
                log.debug("LogUtil::appending crash logs from memory");
                FileInputStream fis = new FileInputStream(new File(context.getFilesDir(), CrashReportHandler.CRASH_LOGS_FILENAME));
                bufferedReader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();

                // The whole crash file is gathered, under a marker header, into one string that is
                // logged as a single debug entry.
                sb.append(newline + newline + "===== CRASH LOGS =====" + newline);
                String str;
                while ((str = bufferedReader.readLine()) != null) {

                    sb.append(str);
                    sb.append(newline);

                }

                getLogger().debug(sb.toString());
                // The file is deleted only after its contents were logged. An IOException while
                // reading skips the deletion, so the crash log is tried again next time.
                removeCrashLogFile(context);
            }
        } catch (IOException x) {
            log.error("LogUtil::Could not gather logs", x);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * Zip a file.
     *
     * @param directoryToZip
     * @param destinationFile
     * @return the zipped file.
     * @throws IOException
     */
    private static File zipFile(String directoryToZip, String destinationFile) throws IOException {

        Logger log = getLogger();
        log.info("LogUtil::Zipping: " + directoryToZip + " to: " + destinationFile);

        FileInputStream fis;
        byte[] buffer = new byte[2048];
        int len;

        File zipFile = new File(destinationFile);
        File directory = new File(directoryToZip);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

        try {
            // Each direct entry of the directory becomes a zip entry named by its file name alone,
            // so the archive has no folder structure.
            if (directory.isDirectory()) {
                for (File file : directory.listFiles()) {
                    log.info("Adding file: " + file.getName());
                    fis = new FileInputStream(file);
                    zos.putNextEntry(new ZipEntry(file.getName()));

                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }

                    zos.closeEntry();
                    fis.close();
                }
            } else {

                // When the path is not a directory, it is zipped as a single file named after the
                // text following the last "/".
                FileInputStream fi = new FileInputStream(directoryToZip);
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                try {

                    ZipEntry entry = new ZipEntry(directoryToZip.substring(directoryToZip.lastIndexOf("/") + 1));
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(buffer, 0, 2048)) != -1) {

                        zos.write(buffer, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            // Closing the stream writes the archive's central directory. If an exception escapes
            // the loop, a partial zip is left at the destination.
            zos.close();
        }

        return zipFile;
    }

    /**
     * Remove all the logs files.
     *
     * @param context
     */
    public static void removeLogFiles(Context context) {

        getLogger().info("LogUtil::Deleting log files...");

        File file = null;
        try {
            file = new File(context.getFilesDir(), DOLBY_LOGS_ZIP);
            // Only the two zip outputs are removed; the files under the logs directory stay.
            // delete returns false without error when a file is absent.
            file.delete();

            file = new File(context.getFilesDir(), MEETME_LOG_ZIP);
            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context
     */
    public static void removeCrashLogFile(Context context) {

        getLogger().info("LogUtil::Deleting crash log file...");

        try {
            File file = new File(context.getFilesDir(), CrashReportHandler.CRASH_LOGS_FILENAME);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param sourceFile      the original file to copy.
     * @param destinationFile the location to copy the file.
     * @throws IOException
     */
    public static void copyFileToSDCard(File sourceFile, File destinationFile) throws IOException {

        FileChannel sourceChannel = new FileInputStream(sourceFile).getChannel();
        FileChannel destinationChannel = null;
        try {
            // Opened inside the try, so the source is closed when the destination cannot be opened.
            destinationChannel = new FileOutputStream(destinationFile).getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destinationChannel != null) {
                destinationChannel.close();
            }
        }
    }

    /**
     * Query is crash logs are present.
     *
     * @param context
     * @return true if crash logs found.
     */
    public static boolean hasCrashLogs(Context context) {

        File file = new File(context.getFilesDir(), CrashReportHandler.CRASH_LOGS_FILENAME);

        getLogger().debug("LogUtil::Crash log path " + file);

        boolean crashLogsExist = file.exists();

        getLogger().info("LogUtil::Crash logs in memory " + crashLogsExist);

        return crashLogsExist;
    }

    public static Logger getLogger(){
        return ((DolbyApplication) mContext.getApplicationContext()).getLogger();
    }

    public static void setContext(Context context){
        mContext = context;
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF stops sign
     * extension, so byte -1 maps to "FF" instead of a negative index.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
