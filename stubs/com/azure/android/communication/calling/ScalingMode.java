// Stand-in for the calling SDK's ScalingMode.
package com.azure.android.communication.calling;

/**
 * How video is fitted into its view.
 */
public enum ScalingMode {
    CROP
}
