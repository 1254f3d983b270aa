// Stand-in for the calling SDK's StreamSize.
package com.azure.android.communication.calling;

/**
 * Width and height of a video stream.
 */
public final class StreamSize {
    private final int mWidth;
    private final int mHeight;

    StreamSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
