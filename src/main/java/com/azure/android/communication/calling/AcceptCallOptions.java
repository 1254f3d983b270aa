package com.azure.android.communication.calling;

/**
 * The AcceptCallOptions class contains properties related to start call respond operation.
 */
public final class AcceptCallOptions {
    AcceptCallOptions(long nativeHandle, boolean own) {
        this.nativeHandle = nativeHandle;

        // A borrowed handle takes its own reference here so the release in finalize stays
        // balanced. An owned handle already carries one.
        if (!own) {
            NativeLibrary.sam_accept_call_options_addref(this.nativeHandle);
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
    public AcceptCallOptions() {

        Out<Long> nativeOut = new Out<>();
        status status = NativeLibrary.sam_accept_call_options_create(nativeOut);
        this.nativeHandle = nativeOut.value;
        // The handle is stored before the status check, so the check sees the same value that
        // finalize later releases.
        NativeLibraryHelpers.checkStatus(this.nativeHandle, status);

        //Cache projected object.
        ProjectedObjectCache.add(this, this.nativeHandle);
    }

    @Override
    protected void finalize() {
        long nativeHandle = this.nativeHandle;
        status status = NativeLibrary.sam_accept_call_options_release(nativeHandle);
        NativeLibraryHelpers.checkStatus(nativeHandle, status);
        // Zeroing the field marks the wrapper as released so the freed handle is not reused.
        this.nativeHandle = 0;
    }


    /**
     * Gets the video options used when accepting a video call
     *
     * @return video options used when accepting a video call
     */
    public VideoOptions getVideoOptions() {

        Out<Long> nativeOut = new Out<>();
        NativeLibraryHelpers.checkStatus(
          this.nativeHandle, 
          NativeLibrary.sam_accept_call_options_get_video_options(
            this.nativeHandle, 
            nativeOut));

        // A zero handle means no video options are set, and it maps to null.
        return nativeOut.value != 0 ? ProjectedObjectCache.getOrCreate(
            nativeOut.value,
            ModelClass.VideoOptions,
            VideoOptions.class,
            true) : null;
    }

    /**
     * Sets the video options used when accepting a video call
     *
     * @return AcceptCallOptions itself
     */
    public AcceptCallOptions setVideoOptions(final VideoOptions value) {
        // A null value is sent as handle 0, the same value the getter turns back into null.
        long valueHandle = value != null ? value.getHandle() : 0;
        NativeLibraryHelpers.checkStatus(
          this.nativeHandle, 
          NativeLibrary.sam_accept_call_options_set_video_options(
            this.nativeHandle, 
            valueHandle));
          
        return this;
    }
}
