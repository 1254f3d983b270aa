/*
 * Shows a non-cancelable yes/no alert when a calendar event starts, titled from the EXTRA_TITLE
 * extra and stating the start time from EXTRA_TIME when it parses. Yes launches MainActivity in a
 * fresh task and closes this activity; No just closes it.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bt.voiceapps.dolby.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * This activity shows a chooser when the calendar start an event
 * U-Dial in the future.
 */
public class CalendarStartDialog extends Activity
{
    /**
     * Formats only the hour and minute of the event start, in 24-hour form.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * Carries the start time as a string of epoch milliseconds, which displayAlert parses with
     * Long.parseLong.
     */
    public static final String EXTRA_TIME =  "com.bt.voiceapps.dolby.activity.EXTRA_TIME";
    public static final String EXTRA_TITLE =  "com.bt.voiceapps.dolby.activity.EXTRA_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        displayAlert();
    }

    /*
     * Display a dialog chooser and
     * open MainActivity if the user wants to use U-Dial in now
     */
    private void displayAlert()
    {
        Bundle bundle = getIntent().getExtras();

        String title = bundle.getString(EXTRA_TITLE, "");
        String msg = "";
        // A missing or non-numeric EXTRA_TIME, such as "soon", makes parsing throw, so the message
        // falls back to the wording without a time.
        try {
            long starttime = Long.parseLong(getIntent().getExtras().getString(EXTRA_TIME));
            msg = String.format(getString(R.string.calendar_start_msg), DATE_FORMAT.format(new Date(starttime)));
        }
        catch (Exception e)
        {
            msg = getString(R.string.calendar_start_msg_ambiguous);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back presses and outside taps leave the dialog up; each button
        // finishes the activity itself.
        builder.setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Open MainActivity
                        Intent intent = new Intent(CalendarStartDialog.this, MainActivity.class);
                        // Clearing the task makes MainActivity the only activity in it, so back
                        // from there does not return to this dialog.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();                 }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Finish
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
