package com.bt.voiceapps.dolby.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bt.voiceapps.dolby.R;

/**
 * Dialog whose only content is a spinner, styled by CustomIndeterminateEmptyDialogStyle.
 */
public class CustomIndeterminateEmptyDialog extends Dialog {
    /**
     * Show an indeterminate progress dialog without text or incidental message
     *
     * @param title the dialog title
     */
    public static CustomIndeterminateEmptyDialog show(Context context, CharSequence title, CharSequence message) {
        // Not cancellable by default.
        return show(context, title, message, false);
    }

    /**
     * Show an indeterminate progress dialog without text or incidental message
     *
     * @param title        the dialog title
     */
    public static CustomIndeterminateEmptyDialog show(Context context, CharSequence title, CharSequence message,
                                                      boolean cancellable) {
        return show(context, title, message, cancellable, false, null);
    }

    /**
     * Show an indeterminate progress dialog without text or incidental message
     *
     * @param title              the dialog title
     * @param cancellableOutside true if a touch outside the dialog cancels it too
     */
    public static CustomIndeterminateEmptyDialog show(Context context, CharSequence title, CharSequence message,
                                               boolean cancellable, boolean cancellableOutside) {
        // The shorter overloads all end here with a null cancel listener.
        return show(context, title, message, cancellable, cancellableOutside, null);
    }

    /**
     * Show an indeterminate progress dialog without text or incidental message
     *
     * @param title              the dialog title
     * @param cancellableOutside true if a touch outside the dialog cancels it too
     * @param cancelListener     to be invoked when the dialog is canceled
     */
    public static CustomIndeterminateEmptyDialog show(Context context, CharSequence title, CharSequence message,
                                               boolean cancellable, boolean cancellableOutside,
                                               DialogInterface.OnCancelListener cancelListener) {
        CustomIndeterminateEmptyDialog dialog = new CustomIndeterminateEmptyDialog(context);
        dialog.setTitle(title);
        // Back cancels when cancellable; outside touches cancel when cancellableOutside as well.
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(cancellableOutside);
        dialog.setOnCancelListener(cancelListener);
        ProgressBar progressbar = new ProgressBar(context);
        // The spinner is sized to its own content, not stretched to the dialog.
        dialog.addContentView(progressbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Already showing when returned. Callers keep the reference to dismiss it.
        dialog.show();
        return dialog;
    }

    public CustomIndeterminateEmptyDialog(Context context) {
        super(context, R.style.CustomIndeterminateEmptyDialogStyle);
    }
}
