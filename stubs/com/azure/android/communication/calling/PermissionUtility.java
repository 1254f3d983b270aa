// Stand-in for the calling SDK's PermissionUtility: checks the runtime permissions a call needs.
package com.azure.android.communication.calling;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

final class PermissionUtility {
    private PermissionUtility() {
    }

    /** Throws unless RECORD_AUDIO (for audio) and CAMERA (for video) are granted. */
    static void throwIfNotAppropriatePermissions(Context context, boolean audio, boolean video) {
        if (audio && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new CallingCommunicationException(CallingCommunicationErrors.NO_AUDIO_PERMISSION);
        }
        if (video && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new CallingCommunicationException(CallingCommunicationErrors.NO_VIDEO_PERMISSION);
        }
    }

    /** Same check, for the audio and video options a call is accepted with. */
    static void throwIfNotAppropriatePermissions(Context context, VideoOptions videoOptions, AudioOptions audioOptions) {
        throwIfNotAppropriatePermissions(context, audioOptions != null, videoOptions != null);
    }
}
