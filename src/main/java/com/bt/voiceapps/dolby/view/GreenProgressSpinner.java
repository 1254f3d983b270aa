package com.bt.voiceapps.dolby.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class GreenProgressSpinner extends ProgressBar {
    public GreenProgressSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setColorFilter();
    }

    private void setColorFilter() {
        if (!isInEditMode()) {
            // Skipped in the layout editor preview. Otherwise the indeterminate drawable is tinted
            // opaque green (0xFF00FF00) and keeps its shape.
            getIndeterminateDrawable().setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN);
        }
    }

    public GreenProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorFilter();
    }

    public GreenProgressSpinner(Context context) {
        super(context);
        setColorFilter();
    }
}
