// Stand-in for the calling SDK's CreateViewOptions.
package com.azure.android.communication.calling;

/**
 * Options for a video view. The stand-in draws no video, so it keeps none of them.
 */
public final class CreateViewOptions {

    /** Options with the given scaling mode. */
    public CreateViewOptions(ScalingMode scalingMode) {
    }
}
