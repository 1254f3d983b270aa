// Stand-in for the calling SDK's StreamSize.
package com.azure.android.communication.calling;

/**
 * Width and height of a video stream. Nothing reads them, so the stand-in keeps neither.
 */
public final class StreamSize {
    StreamSize(int width, int height) {
    }
}
