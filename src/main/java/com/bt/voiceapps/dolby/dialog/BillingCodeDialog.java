/*
 * Lets the user enter a billing code for a conference and offers earlier codes from the
 * DataManager as auto-complete suggestions. One layout holds four panels: entry, in progress,
 * success and error. onCreateDialog wires each panel's button and keeps the panels in fields. Save
 * calls updateBillingCode, which stores the code locally, shows the progress panel and sends the
 * code to the conferencing API as the customer reference. The Retrofit callback then swaps the
 * progress panel for the success or error panel, and each of those panels has a button that closes
 * the dialog.
 */
package com.bt.voiceapps.dolby.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.database.DataManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BillingCodeDialog extends DialogFragment {

    @SuppressWarnings({"UnusedDeclaration"})
    public static final int BTN_CANCEL = 0;
    public static final int BTN_SAVE = 1;

    private View mEntry;
    private View mProgress;
    private View mSuccess;
    private View mError;
    private DataManager mDataManager;
    private BTConferencingAPI mBTConfAPI;
    private String mConfId;

    /**
     * Argument key for the conference id. onCreateDialog reads mConfId from the arguments, so the
     * id is available even when the framework re-creates the fragment with the no-argument
     * constructor.
     */
    private static final String KEY_CONF_ID = "BillingCodeDialog.KEY_CONF_ID";

    /**
     * Used when the framework re-creates the dialog; the conference id comes from the arguments.
     */
    public BillingCodeDialog() {
    }

    /**
     * Only fills the arguments. The fields are set later in onCreateDialog, which runs after
     * either constructor.
     */
    public BillingCodeDialog(String confId) {
        Bundle args = new Bundle();
        args.putString(KEY_CONF_ID, confId);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();

        final View view = inflater.inflate(R.layout.billing_code, null);
        builder.setView(view);

        DolbyApplication application = (DolbyApplication)activity.getApplication();
        mDataManager = application.getDataManager();
        mBTConfAPI = application.getBTConferencingAPI();
        // Needs arguments that contain the id, as the one-argument constructor sets them.
        mConfId = getArguments().getString(KEY_CONF_ID);
        final String[] autoList = mDataManager.getAllBillingHints();

        final AutoCompleteTextView textView = view.findViewById(R.id.billing_code);
        // The suggestion list is fixed when the dialog is created, so a code saved during this
        // dialog only appears the next time the dialog opens.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, autoList);
        textView.setAdapter(adapter);
        builder.setTitle(R.string.menu_billing);
        final Dialog dialog = builder.create();

        mEntry = view.findViewById(R.id.billingEntry);
        // Several panels each contain a view with the btnCancel id. Looking the button up inside
        // the panel, not in the whole layout, picks the button that belongs to that panel.
        Button cancel = mEntry.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button save = mEntry.findViewById(R.id.btnSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is clicked. An empty entry is passed on
                // unchanged and is saved and sent like any other code.
                updateBillingCode(textView.getText().toString());
            }
        });

        mProgress = view.findViewById(R.id.billingUpdate_InProgress);

        mSuccess = view.findViewById(R.id.billingUpdate_Success);
        Button success = mSuccess.findViewById(R.id.btnCancel);
        success.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        mError = view.findViewById(R.id.billingUpdate_Error);
        Button error = mError.findViewById(R.id.btnCancel);
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    private void updateBillingCode(String billingCode) {
        // The code is saved before the request goes out, so it joins the local hints even if the
        // server call fails.
        mDataManager.saveBillingCode(billingCode);
        mProgress.setVisibility(View.VISIBLE);
        mEntry.setVisibility(View.GONE);
        // The entry panel stays hidden after the request, so the user sees either success or
        // error, never the form again. Both result panels only offer closing the dialog.
        mBTConfAPI.setCustomerReference(mConfId, billingCode, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
                mSuccess.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                mError.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }
        });
    }
}
