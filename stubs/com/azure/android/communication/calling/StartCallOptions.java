// Stand-in for the calling SDK's StartCallOptions.
package com.azure.android.communication.calling;

import com.azure.android.communication.common.PhoneNumberIdentifier;

/**
 * Options for starting a call.
 */
public final class StartCallOptions {
    private PhoneNumberIdentifier mAlternateCallerId;
    private AudioOptions mAudioOptions;

    /** Sets the number shown to the called party as the caller. */
    public StartCallOptions setAlternateCallerId(PhoneNumberIdentifier alternateCallerId) {
        mAlternateCallerId = alternateCallerId;
        return this;
    }

    /** Sets the audio options the call starts with. */
    public StartCallOptions setAudioOptions(AudioOptions audioOptions) {
        mAudioOptions = audioOptions;
        return this;
    }

    PhoneNumberIdentifier getAlternateCallerId() {
        return mAlternateCallerId;
    }

    AudioOptions getAudioOptions() {
        return mAudioOptions;
    }
}
