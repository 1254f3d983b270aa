/*
 * A text button with two looks, default and selected, and a grey look while disabled. Each of the
 * two looks has its own background colour, compound image, text and text colour. The layout
 * constructor reads both looks from styled attributes, builds a grey copy of the default image and
 * draws the default look. setChecked and toggleState switch looks, while updateImagery and
 * updateStates swap images or text and redraw the current look. setRequestInProgress disables the
 * button, which draws the grey look, and re-enabling redraws whichever look checked selects.
 */
package com.bt.voiceapps.dolby.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.bt.voiceapps.dolby.R;

public class ConferenceCustomButton extends AppCompatButton implements ConferenceControl {

    /**
     * Side of the text where the image is drawn; each value carries the integer stored in the
     * buttonImagePosition attribute, e.g. 2 maps to Bottom.
     */
    public enum imagePosition {
        Top(0),
        Right(1),
        Bottom(2),
        Left(3);

        private int value;

        imagePosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the four constants; an integer that no constant carries yields null.
         */
        public static imagePosition fromValue(int value) {
            for (imagePosition position : imagePosition.values()) {
                if (position.getValue() == value) {
                    return position;
                }
            }
            return null;
        }
    }

    /**
     * True means the selected look is shown; change it through setChecked, since a direct write
     * does not redraw the view.
     */
    public boolean checked = false;

    public ConferenceCustomButton(Context context) {
        super(context);
    }

    public Drawable selectedImage;
    public Drawable defaultImage;
    /**
     * Grey copy of the default image shown while disabled; only the layout constructor sets it, so
     * a button made in code has none.
     */
    public Drawable disabledImage;

    public int selectedColour;
    public int defaultColour;

    public int defaultTextColour;
    public int selectedTextColour;

    public String selectedText;
    public String defaultText;

    /**
     * Left unless the layout says otherwise, also for a button made in code.
     */
    public imagePosition position = imagePosition.Left;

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

    public void setDefaultText(String defaultText) { this.defaultText = defaultText; }

    public void setSelectedText(String selectedText) { this.selectedText = selectedText; }

    @Override
    public void updateImagery(Drawable defaultImage, Drawable selectedImage) {
        setDefaultImage(defaultImage);
        setSelectedImage(selectedImage);
        // Redraws at once with the current checked state, so the new images appear without a state
        // change.
        updateButtonState(isChecked());
    }

    public void updateStates(Drawable defaultImage, Drawable selectedImage, String defaultText, String selectedText) {
        setDefaultImage(defaultImage);
        setSelectedImage(selectedImage);
        setDefaultText(defaultText);
        setSelectedText(selectedText);
        // Images and text are all replaced before a single redraw of the current look.
        updateButtonState(isChecked());
    }

    public ConferenceCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is pooled, so every attribute read must happen before recycle below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConferenceCustomButton, 0, 0);

        defaultImage = a.getDrawable(R.styleable.ConferenceCustomButton_defaultImage);
        // Unset colours default to alpha 0: transparent white for the default look, transparent
        // black for the selected one, so nothing shows.
        defaultColour = a.getColor(R.styleable.ConferenceCustomButton_defaultColour, 0x00FFFFFF);
        defaultText = a.getString(R.styleable.ConferenceCustomButton_defaultText);
        defaultTextColour = a.getColor(R.styleable.ConferenceCustomButton_defaultTextColour, 0x00FFFFFF);

        selectedImage = a.getDrawable(R.styleable.ConferenceCustomButton_selectedImage);
        selectedColour = a.getColor(R.styleable.ConferenceCustomButton_selectedColour, 0x00000000);
        selectedText = a.getString(R.styleable.ConferenceCustomButton_selectedText);
        selectedTextColour = a.getColor(R.styleable.ConferenceCustomButton_selectedTextColour, 0x00000000);

        // The attribute is read a second time to get a separate drawable, and mutate gives it its
        // own state, so the grey filter does not tint the default image or other users of the same
        // resource.
        disabledImage = convertDrawableToGrayScale(a.getDrawable(R.styleable.ConferenceCustomButton_defaultImage));

        position = imagePosition.fromValue(a.getInt(R.styleable.ConferenceCustomButton_buttonImagePosition, imagePosition.Left.getValue()));
        a.recycle();


        // checked is still false here, so a button inflated from a layout starts in the default
        // look.
        updateButtonState(checked);
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean toggleState() {
        // Returns the new state, e.g. a false state becomes true and true is returned.
        setChecked(!checked);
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
            setImageWithLocation(selectedImage);
            setText(selectedText);
            setTextColor(selectedTextColour);
        } else {
            setBackgroundColor(defaultColour);
            setImageWithLocation(defaultImage);
            setText(defaultText);
            setTextColor(defaultTextColour);
        }
    }

    /**
     * Puts image in one of the four compound slots and clears the other three, so a change of
     * position leaves no stale image; intrinsic bounds draw it at its natural size.
     */
    private void setImageWithLocation(Drawable image) {
        switch(position) {
            case Top:
                setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
                break;
            case Right:
                setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
                break;
            case Bottom:
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, image);
                break;
            case Left:
            default:
                setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
        }
    }

    @Override
    public void setRequestInProgress(boolean inProgress) {
        // A request in progress disables the button, which blocks taps and draws the grey look.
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
            setImageWithLocation(disabledImage);
            // Text turns grey but keeps whichever string the current state last set.
            setTextColor(Color.GRAY);
        }
    }

    private Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable res = drawable.mutate();
        // SRC_IN keeps the image's shape and alpha but paints every visible pixel grey.
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }
}
