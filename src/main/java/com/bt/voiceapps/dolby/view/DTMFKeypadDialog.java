/*
 * A keypad dialog that sends each tapped digit, star or hash as a DTMF tone through the audio
 * device and echoes it in a text field. onCreate inflates the keypad and routes the keys to
 * onClick, which maps the view id to a one-character code. sendDTMF hands that code to the device
 * and appends it to the field only when the send did not throw. The delete key removes the last
 * character on a tap and clears the field on a long press. Any other registered view, such as the
 * done key, dismisses the dialog. show pins the window full width to the bottom of the screen
 * without dimming.
 */
package com.bt.voiceapps.dolby.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.service.AudioDevice;

public class DTMFKeypadDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {

    public DTMFKeypadDialog(Context context, AudioDevice device) {
        super(context);
        this.device = device;
    }

    /**
     * Only the display is trimmed to the newest 20 characters; sending is never limited.
     */
    private static final int MAX_LENGTH = 20; // the max length of the DTMF text displayed
    /**
     * Target for every tone sent from the keypad.
     */
    AudioDevice device;
    TextView mDtmfCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialler_keypad);

        mDtmfCodes = findViewById(R.id.dtmfCodes);

        findViewById(R.id.one_btn).setOnClickListener(this);
        findViewById(R.id.two_btn).setOnClickListener(this);
        findViewById(R.id.three_btn).setOnClickListener(this);
        findViewById(R.id.four_btn).setOnClickListener(this);
        findViewById(R.id.five_btn).setOnClickListener(this);
        findViewById(R.id.six_btn).setOnClickListener(this);
        findViewById(R.id.seven_btn).setOnClickListener(this);
        findViewById(R.id.eight_btn).setOnClickListener(this);
        findViewById(R.id.nine_btn).setOnClickListener(this);
        findViewById(R.id.zero_btn).setOnClickListener(this);
        findViewById(R.id.star_btn).setOnClickListener(this);
        findViewById(R.id.hash_btn).setOnClickListener(this);
        findViewById(R.id.done_btn).setOnClickListener(this);

        View deleteDtmfButton = findViewById(R.id.delete_btn);
        deleteDtmfButton.setOnClickListener(this);
        // A long press clears the whole field; see onLongClick.
        deleteDtmfButton.setLongClickable(true);
        deleteDtmfButton.setOnLongClickListener(this);
    }

    @Override
    public void show() {
        super.show();

        // Runs after the base show, so the window is already created when its layout is adjusted.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        // Clearing this flag leaves the screen behind the keypad at full brightness.
        params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Any id not listed below, done_btn included, lands here; placing default first does
            // not change which case matches.
            default:
                // Just dismiss the dialog
                this.dismiss();
                break;
            case R.id.delete_btn:
                deleteChar();
                break;

            case R.id.star_btn:
                sendDTMF("*");
                break;
            case R.id.zero_btn:
                sendDTMF("0");
                break;
            case R.id.one_btn:
                sendDTMF("1");
                break;
            case R.id.two_btn:
                sendDTMF("2");
                break;
            case R.id.three_btn:
                sendDTMF("3");
                break;
            case R.id.four_btn:
                sendDTMF("4");
                break;
            case R.id.five_btn:
                sendDTMF("5");
                break;
            case R.id.six_btn:
                sendDTMF("6");
                break;
            case R.id.seven_btn:
                sendDTMF("7");
                break;
            case R.id.eight_btn:
                sendDTMF("8");
                break;
            case R.id.nine_btn:
                sendDTMF("9");
                break;
            case R.id.hash_btn:
                sendDTMF("#");
                break;
        }
    }

    private void sendDTMF(String code) {
        // Send the DTMF code to the phone
        // If sending it fails, don't update the DTMF text
        boolean success = false;
        try {
            device.sendDtmf(code);
            success = true;
        } catch (Exception e) {
            // ignored, the text is left unchanged
        }

        if (success) {
            // Append the digits to the DTMF code text field
            // Set a restriction on the length in case it gets out of control
            String codes = mDtmfCodes.getText() + code;
            // E.g. with 20 characters shown, sending 5 gives 21, and substring(1) drops the oldest
            // character, keeping 20.
            if (codes != null && codes.length() > MAX_LENGTH) {
                codes = codes.substring(codes.length() - MAX_LENGTH);
            }
            mDtmfCodes.setText(codes);
        }
    }

    private void deleteChar() {
        try {
            String codes = mDtmfCodes.getText().toString();
            // On an empty field the end index is -1 and substring throws; the catch absorbs it and
            // the field stays empty.
            mDtmfCodes.setText(codes.substring(0, codes.length() - 1));
        } catch (Exception e) {
            // nothing to delete
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.delete_btn:
                mDtmfCodes.setText("");
                // Returning true consumes the long press, so no tap follows and deleteChar does
                // not run as well.
                return true;
        }
        // Long presses on other views are reported as unhandled.
        return false;
    }
}
