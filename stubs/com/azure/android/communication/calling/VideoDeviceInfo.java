// Stand-in for the calling SDK's VideoDeviceInfo. The stand-in engine reports no cameras.
package com.azure.android.communication.calling;

/**
 * A camera of the device.
 */
public final class VideoDeviceInfo {
    VideoDeviceInfo(long handle, boolean addRef) {
    }

    /** Which way the camera faces. */
    public CameraFacing getCameraFacing() {
        return CameraFacing.FRONT;
    }
}
