// Stand-in for the media engine's GLTextureView: a plain TextureView.
package com.skype.android.video.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * View that video is drawn into.
 */
public class GLTextureView extends TextureView {

    /** Told when the view's surface texture can be drawn to. */
    public interface SurfaceTextureAvailableListener {
        void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);
    }

    /** A view in the given context. */
    public GLTextureView(Context context) {
        super(context);
    }
}
