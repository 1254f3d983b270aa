/*
 * An image button with two looks, default and selected, each a background colour plus an image,
 * and a grey version of the default image while disabled. The layout constructor reads both looks
 * from styled attributes and builds the grey copy. setChecked and toggleState switch looks, and
 * updateImagery swaps images and redraws. setRequestInProgress disables the button so it shows the
 * grey image until it is re-enabled.
 */
package com.bt.voiceapps.dolby.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.bt.voiceapps.dolby.R;

public class ConferenceToggleButton extends ImageButton implements ConferenceControl {

    /**
     * Selected look when true; write it through setChecked so the view is redrawn.
     */
    public boolean checked = false;

    public ConferenceToggleButton(Context context) {
        super(context);
    }

    public Drawable selectedImage;
    public Drawable defaultImage;
    /**
     * Grey copy of the default image; only the layout constructor sets it, so a button made in
     * code has none.
     */
    public Drawable disabledImage;

    public int selectedColour;
    public int defaultColour;

    public void setDefaultImage(Drawable defaultImage) {
        this.defaultImage = defaultImage;
    }

    public void setSelectedImage(Drawable selectedImage) {
        this.selectedImage = selectedImage;
    }

    public void setDefaultColour(int defaultColour) {
        this.defaultColour = defaultColour;
    }

    public void setSelectedColour(int selectedColour) {
        this.selectedColour = selectedColour;
    }

    public void updateImagery(Drawable defaultImage, Drawable selectedImage) {
        setDefaultImage(defaultImage);
        setSelectedImage(selectedImage);
        // Redraws with the current checked state so the new images show at once.
        updateButtonState(isChecked());
    }

    public ConferenceToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unset colours are fully transparent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConferenceToggleButton, 0, 0);


        defaultImage = a.getDrawable(R.styleable.ConferenceToggleButton_defaultImage);
        selectedImage = a.getDrawable(R.styleable.ConferenceToggleButton_selectedImage);
        defaultColour = a.getColor(R.styleable.ConferenceToggleButton_defaultColour, 0x00FFFFFF);
        selectedColour = a.getColor(R.styleable.ConferenceToggleButton_selectedColour, 0x00000000);
        // A second read gives a separate drawable; mutate keeps the grey filter off the default
        // image and off other users of the same resource.
        disabledImage = convertDrawableToGrayScale(a.getDrawable(R.styleable.ConferenceToggleButton_defaultImage));
        // The constructor draws neither look, so the view shows what the layout gave it until a
        // state change, updateImagery or re-enabling redraws it.
        a.recycle();
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean toggleState() {
        setChecked(!checked);
        // Returns the state after the flip.
        return checked;
    }

    public void setChecked(boolean checked) {
        // Setting the same value returns early, with no redraw.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        updateButtonState(checked);
    }

    private void updateButtonState(boolean isSelectedState) {
        if (isSelectedState) {
            setBackgroundColor(selectedColour);
            setImageDrawable(selectedImage);
        } else {
            setBackgroundColor(defaultColour);
            setImageDrawable(defaultImage);
        }
    }

    @Override
    public void setRequestInProgress(boolean inProgress) {
        // Disabling blocks taps and shows the grey image on the default background.
        setEnabled(!inProgress);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // Put back the correct state
            updateButtonState(checked);
        } else {
            // Show default state but a grey image
            setBackgroundColor(defaultColour);
            setImageDrawable(disabledImage);
        }
    }

    private Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable res = drawable.mutate();
        // SRC_IN keeps the shape and alpha of the image and paints its visible pixels grey.
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }

}
