/*
 * Contract for conference buttons: flip state, swap images, and block during requests.
 */
package com.bt.voiceapps.dolby.view;

import android.graphics.drawable.Drawable;

public interface ConferenceControl {

    boolean toggleState();

    void updateImagery(Drawable defaultImage, Drawable selectedImage);

    void setRequestInProgress(boolean inProgress);
}
