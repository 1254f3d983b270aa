// Stand-in for the calling SDK's InternalPreviewRenderer, which draws a local camera stream. The
// stand-in engine has no cameras, so it draws nothing.
package com.azure.android.communication.calling;

import android.graphics.SurfaceTexture;

final class InternalPreviewRenderer {
    InternalPreviewRenderer(VideoStreamRenderer renderer) {
    }

    void createBinding(LocalVideoStream stream) {
    }

    void releaseBinding(LocalVideoStream stream) {
    }

    void attachSurface(SurfaceTexture surface) {
    }

    void detachSurface(SurfaceTexture surface) {
    }
}
