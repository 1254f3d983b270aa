// Stand-in for the calling SDK's CreateViewOptions.
package com.azure.android.communication.calling;

/**
 * Options for a video view.
 */
public final class CreateViewOptions {
    private final ScalingMode mScalingMode;

    /** Options with the given scaling mode. */
    public CreateViewOptions(ScalingMode scalingMode) {
        mScalingMode = scalingMode;
    }
}
