// Stand-in for the calling SDK's VideoRenderer, which draws a remote stream. The stand-in engine has
// no frames, so starting and stopping draw nothing.
package com.azure.android.communication.calling;

import android.content.Context;
import android.view.View;

import com.skype.android.video.render.GLTextureView;

final class VideoRenderer {
    /** What the renderer reports. */
    interface Callback {
        void onBindingAttached();

        void onBindingDetached();

        void onBindingFailed();

        void onRendererDisposed(VideoRenderer renderer, View view);

        void onSizeChanged(View view, int width, int height);

        void onFirstFrameRendered(View view);
    }

    VideoRenderer(Callback callback, int streamId) {
    }

    void startVideo(RemoteVideoStream stream) {
    }

    void stopVideo(RemoteVideoStream stream) {
    }

    /** A view the stream would be drawn in. */
    GLTextureView createView(Context context, GLTextureView.SurfaceTextureAvailableListener listener) {
        return new GLTextureView(context);
    }
}
