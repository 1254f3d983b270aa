package com.bt.voiceapps.dolby.util;

import android.content.Context;

import com.bt.voiceapps.dolby.activity.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.model.Element;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.slf4j.Logger;

/**
 * Used by ACRA to sanitise and write crash logs to disk.
 */
public class CrashReportHandler implements ReportSender {

    /**
     * Written in the app's files directory; LogUtil reads and deletes it by this same name.
     */
    public static final String CRASH_LOGS_FILENAME = "BTMeetMeWithDolbyVoiceCrashLog.log";
    public static final String PREFERENCE_SHOW_CRASH_DIALOG = "pref_show_crash_dialog";
    /**
     * Each entry is used as a regular expression followed by ".*", so the key and the rest of its
     * line are removed. Regex metacharacters in new entries change what matches. ACRA writes the
     * shared preferences as one line of JSON, so everything from the first listed key on goes.
     */
    private static String[] mBlacklistedItems = {
            "\"pref_chairperson_email\":",
            "\"pref_mobile_country_prefix\":",
            "\"pref_email\":",
            "\"pref_mobile_country\":",
            "\"pref_mobile_number\":",
            "\"pref_name\":",
            "\"pref_chairperson_pin\":"
    };

    private Context mContext;
    private Logger mLog = LogUtil.getLogger();

    public CrashReportHandler(Context context) {
        mContext = context;

    }

    @Override
    public void send(Context context, CrashReportData crashReportData) throws ReportSenderException {

        // Set before writing, so the crash dialog flag is raised even if the file cannot be
        // written.
        Preferences.setBooleanPreference(mContext, PREFERENCE_SHOW_CRASH_DIALOG, true);
        FileOutputStream outputStream = null;
        File file = new File(context.getFilesDir(), CRASH_LOGS_FILENAME);
        StringBuilder sb = new StringBuilder();
        String newline = System.getProperty("line.separator");
        try {
            // Opened without append: only the latest crash report is kept on disk.
            outputStream = new FileOutputStream(file);
            for (Map.Entry<ReportField, Element> entry : crashReportData.entrySet()) {
                String value = removeSensitiveData(entry.getValue().toString());
                sb.append(entry.getKey() + value);
                sb.append(newline);
            }
            outputStream.write(sb.toString().getBytes());
        } catch (FileNotFoundException x) {
            mLog.error("CrashReportHandler::Unable to open " + file.getAbsolutePath(), x);
        } catch (IOException x) {
            mLog.error("CrashReportHandler::Unable to write to " + file.getAbsolutePath(), x);
        } finally {
            if (outputStream != null){
                try{outputStream.close();}catch(Exception x){}
            }
        }
    }

    private String removeSensitiveData(String data){
        for (String itemToRemove : mBlacklistedItems){
            // ".*" does not match line breaks, so only the matching line is cut and later lines
            // survive.
            data = data.replaceAll(itemToRemove + ".*", "");
        }

        return data;
    }
}
