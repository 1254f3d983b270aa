// Stand-in for the calling SDK's LocalVideoStream.
package com.azure.android.communication.calling;

/**
 * Video sent from one of the device's cameras.
 */
public final class LocalVideoStream {
    long handle;

    LocalVideoStream(long handle, boolean addRef) {
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    /** The camera the stream comes from; none, as the stand-in engine has no cameras. */
    public VideoDeviceInfo getSource() {
        return null;
    }
}
