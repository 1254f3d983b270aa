// Stand-in for the calling SDK's RendererListener.
package com.azure.android.communication.calling;

/**
 * Listener for a VideoStreamRenderer's progress.
 */
public interface RendererListener {
    /** The first frame was drawn. */
    void onFirstFrameRendered();

    /** The renderer could not start. */
    void onRendererFailedToStart();
}
