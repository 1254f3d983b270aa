// Stand-in for the calling SDK's LocalVideoStream.
package com.azure.android.communication.calling;

/**
 * Video sent from one of the device's cameras.
 */
public final class LocalVideoStream {
    long handle;
    private final VideoDeviceInfo mSource;

    LocalVideoStream(long handle, boolean addRef) {
        this.handle = handle;
        // The stand-in engine has no cameras, so a stream rebuilt from a handle has no source.
        mSource = null;
    }

    long getHandle() {
        return handle;
    }

    /** The camera the stream comes from. */
    public VideoDeviceInfo getSource() {
        return mSource;
    }
}
