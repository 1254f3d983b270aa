package com.azure.android.communication.calling;

/**
 * Options for muting audio.
 */
public final class AudioOptions {
    AudioOptions(long nativeHandle, boolean own) {
        this.nativeHandle = nativeHandle;

        // A borrowed handle takes an extra reference, which the release in finalize balances.
        if (!own) {
            NativeLibrary.sam_audio_options_addref(this.nativeHandle);
        }

        //Cache projected object.
        ProjectedObjectCache.add(this, this.nativeHandle);
    }

    /**
     * Get Access to C ABI
     * @return
     */
    long getHandle() {
        return this.nativeHandle;
    }

    /**
     * C ABI handle.
     */
    long nativeHandle;

    /**
     * Constructor.
     */
    public AudioOptions() {

        Out<Long> nativeOut = new Out<>();
        status status = NativeLibrary.sam_audio_options_create(nativeOut);
        this.nativeHandle = nativeOut.value;
        NativeLibraryHelpers.checkStatus(this.nativeHandle, status);

        //Cache projected object.
        ProjectedObjectCache.add(this, this.nativeHandle);
    }

    @Override
    protected void finalize() {
        // The handle is read into a local so the release and the status check use the same value
        // before the field is zeroed.
        long nativeHandle = this.nativeHandle;
        status status = NativeLibrary.sam_audio_options_release(nativeHandle);
        NativeLibraryHelpers.checkStatus(nativeHandle, status);
        this.nativeHandle = 0;
    }


    /**
     * Whether the audio is muted.
     *
     * @return is call muted
     */
    public boolean isMuted() {
        Out<Boolean> nativeOut = new Out<>();
        NativeLibraryHelpers.checkStatus(
                this.nativeHandle, 
                NativeLibrary.sam_audio_options_get_muted(
                    this.nativeHandle, 
                    nativeOut));

        return nativeOut.value;
    }

    /**
     * Sets whether the audio is muted
     *
     * @return audioOptions itself
     */
    public AudioOptions setMuted(final boolean value) {
        NativeLibraryHelpers.checkStatus(
          this.nativeHandle, 
          NativeLibrary.sam_audio_options_set_muted(
            this.nativeHandle, 
            value));

        // Returning this lets setters be chained.
        return this;
    }
}
