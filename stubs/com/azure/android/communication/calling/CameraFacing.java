// Stand-in for the calling SDK's CameraFacing.
package com.azure.android.communication.calling;

/**
 * Which way a camera faces.
 */
public enum CameraFacing {
    FRONT
}
