package com.bt.voiceapps.dolby.util;

import android.content.Context;

import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.StartActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Utility class for storing data to disk.
 */
public class StorageUtils {

    /**
     * Saved data into a file
     *
     * @param context  the application context.
     * @param filename the filename.
     * @param data     the data to store.
     */
    public static void saveToFile(Context context, String filename, String data) {
        // reset the new version reminder
        Preferences.setLongPreference(context, StartActivity.PREF_NEW_VERSION_REMINDER, -1L);
        FileOutputStream outputStream;
        try {
            // MODE_PRIVATE replaces any existing file of the same name; errors are only printed,
            // and the caller is not told.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read data from a file.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return the contents of file.
     */
    public static String readFromFile(Context context, String filename) {

        StringBuilder sb = new StringBuilder();
        String newline = System.getProperty("line.separator");

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
            String line;

            // A line separator is appended after every line, including the last, so the result may
            // differ from the stored text by a trailing newline.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append(newline);
            }
            bufferedReader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // null on any read error, including a missing file.
        return null;
    }

    /**
     * Query a file's existence.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return true if file exists, false otherwise.
     */
    public static boolean exists(Context context, String filename) {
        // Looks in the same directory that openFileOutput and openFileInput use.
        return context.getFileStreamPath(filename).exists();
    }

    /**
     * Return a file from the assets.
     *
     * @param context
     * @param filename
     * @return
     */
    public static String readFromAssets(Context context, String filename) {

        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined with no separator, e.g. "a\nb" reads as "ab".
                sb.append(line);
            }
            bufferedReader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // null if the asset is missing or unreadable.
        return null;
    }
}
