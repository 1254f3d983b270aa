package com.bt.voiceapps.dolby.view;

import android.content.Context;
import android.graphics.Color;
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
            // opaque green and keeps its shape.
            getIndeterminateDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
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
