// Stand-in for the calling SDK's VideoStreamRendererView: the view a VideoStreamRenderer draws into.
// The stand-in engine has no frames, so it stays empty.
package com.azure.android.communication.calling;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.widget.FrameLayout;

/**
 * View showing one video stream.
 */
public final class VideoStreamRendererView extends FrameLayout {
    VideoStreamRendererView(VideoStreamRenderer renderer, VideoOrientationManager orientationManager,
                            CreateViewOptions options, Context context) {
        this(renderer, options, context);
    }

    VideoStreamRendererView(VideoStreamRenderer renderer, CreateViewOptions options, Context context) {
        super(context);
    }

    void attachVideo(CameraFacing cameraFacing, int causeId) {
        Log.debug1("VideoStreamRendererView", "attachVideo %s causeId: 0x%08x", cameraFacing, causeId);
    }

    void dispose(int causeId) {
        removeAllViews();
    }

    void onFrameSizeChanged(SurfaceTexture surface, int width, int height) {
    }
}
