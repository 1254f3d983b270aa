// Stand-in for the calling SDK's VideoOrientationManager, which follows the device's rotation for video.
package com.azure.android.communication.calling;

import android.content.Context;

final class VideoOrientationManager {
    private static VideoOrientationManager sInstance;

    private VideoOrientationManager() {
    }

    /** The one manager of the process. */
    static synchronized VideoOrientationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoOrientationManager();
        }
        return sInstance;
    }
}
