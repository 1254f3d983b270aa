/*
 * Composes an email intent and opens it through the system chooser so the user picks the mail app.
 * invoke fills in recipient, subject, body and FileProvider attachments. sendSupportEmail builds a
 * body from the app version, OS release, device, model, brand and network state, then calls invoke
 * with the RFC822 type and the given log files.
 */
package com.bt.voiceapps.dolby.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.bt.voiceapps.dolby.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Utility class used to compose emails with possible attachments.
 *
 */
public class EmailHandler {

    public static final String MIME_TYPE_RFC822 = "message/rfc822";
    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    public static final String MIME_TYPE_HTML = "text/html";

    private EmailHandler(){

    }

    /**
     * Compose an email using options.
     *
     * @param context
     * @param emailAddress
     * @param subject
     * @param body
     * @param attachments
     * @param mimeType either of MIME_TYPE_RFC822, MIME_TYPE_TEXT_PLAIN or MIME_TYPE_HTML
     */
    public static void invoke(Context context, String emailAddress, String subject, String body,
                              ArrayList<File> attachments, String mimeType){
        LogUtil.getLogger().info("EmailHandler::Sending feedback to" + emailAddress);

        // ACTION_SEND_MULTIPLE is used even with zero or one attachment, so EXTRA_STREAM is always
        // set as a list.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        
        if (emailAddress != null){
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        }

        if (attachments != null && attachments.size() > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file: attachments){
                if(file == null){continue;}
                // Each file must lie under a path configured for this provider authority.
                // FileProvider.getUriForFile throws IllegalArgumentException otherwise, and that
                // aborts the whole email.
                Uri uri = FileProvider.getUriForFile(
                        context,
                        "com.bt.voiceapps.dolby.provider",
                        file);

                uris.add(uri);
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        
        // Only the HTML type turns the body into styled text; every other type sends the body
        // string as given.
        if(MIME_TYPE_HTML.equals(mimeType)){
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }else{
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_application)));
    }

    /**
     * Send feedback with crash logs.
     *
     * @param context
     * @param logFiles
     */
    public static void sendSupportEmail(Context context, ArrayList<File> logFiles){
        // "Unknown" is kept when the package lookup fails. For example, versionName "2.1" with
        // versionCode 21 gives "2.1 (21)".
        String version = "Unknown";
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        }catch(Exception x){

        }


        String bodyText = context.getString(R.string.feedback_with_crash_logs_body_template) + System.getProperty("line.separator");

        // The arguments must stay in the order of the placeholders in the feedback_details
        // resource.
        bodyText += String.format(context.getString(R.string.feedback_details), 
                version,
                Build.VERSION.RELEASE, 
                Build.DEVICE,
                Build.MODEL,
                context.getString(R.string.brand_name), 
                NetworkUtil.toString(context));
        
        invoke(context,
                context.getString(R.string.logs_email_address),
                String.format(context.getString(R.string.logs_email_subject), context.getString(R.string.app_title)),
                bodyText,
                logFiles,
                EmailHandler.MIME_TYPE_RFC822);
    }
}
