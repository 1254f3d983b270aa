/*
 * Wraps a native join-call options object that holds its video and audio options as native
 * handles. Getters return the cached Java wrapper for the stored handle, or null when the handle
 * is zero. Setters pass the option's handle, or zero for null, and return this for chaining.
 */
package com.azure.android.communication.calling;

public final class JoinCallOptions {
    long handle;


    JoinCallOptions(long handle, boolean addRefHandle) {
        this.handle = handle;

        // When addRefHandle is false the constructor adds a native reference itself before caching
        // the wrapper.
        if (!addRefHandle) {
            NativeLibrary.sam_join_call_options_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    long getHandle() {
        return this.handle;
    }

    //
    // Initialize a new instance of class JoinCallOptions
    //
    public JoinCallOptions() {
        Out<Long> handleRef = new Out<>();
        final status sam_join_call_options_create_status = NativeLibrary.sam_join_call_options_create(handleRef);

        // The handle is stored before the status check, so checkStatus receives it even when
        // creation failed.
        this.handle = handleRef.value;

        NativeLibraryHelpers.checkStatus(this.handle, sam_join_call_options_create_status);

        // ensure cache consistency
        ProjectedObjectCache.add(this, this.handle);
    }
    //
    // Releases the native handle and zeroes it.
    //
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_join_call_options_release(this.handle));
        this.handle = 0;
    }
    public VideoOptions getVideoOptions() {
        Out<Long> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_join_call_options_get_video_options(this.handle, resultRef));
        final long nativeValue = resultRef.value;

        // A zero handle yields null; otherwise ProjectedObjectCache.getOrCreate supplies the
        // wrapper, with addRef true.
        return nativeValue != 0
            ? ProjectedObjectCache.<VideoOptions>getOrCreate(nativeValue, ModelClass.VideoOptions, VideoOptions.class, true)
            : null;
    }

    public JoinCallOptions setVideoOptions(VideoOptions value) {
        // A null argument is sent as handle zero, the same value that getVideoOptions maps back to
        // null.
        final long nativeValue = value != null ? value.getHandle() : 0;
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_join_call_options_set_video_options(this.handle, nativeValue));
        return this;
    }

    public AudioOptions getAudioOptions() {
        Out<Long> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_join_call_options_get_audio_options(this.handle, resultRef));
        final long nativeValue = resultRef.value;

        return nativeValue != 0
            ? ProjectedObjectCache.<AudioOptions>getOrCreate(nativeValue, ModelClass.AudioOptions, AudioOptions.class, true)
            : null;
    }

    public JoinCallOptions setAudioOptions(AudioOptions value) {
        // A null argument is sent as handle zero, which getAudioOptions maps back to null.
        final long nativeValue = value != null ? value.getHandle() : 0;
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_join_call_options_set_audio_options(this.handle, nativeValue));
        return this;
    }
}
