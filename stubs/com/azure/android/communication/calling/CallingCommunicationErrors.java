// Stand-in for the calling SDK's CallingCommunicationErrors.
package com.azure.android.communication.calling;

/**
 * Reasons a calling operation is refused.
 */
public enum CallingCommunicationErrors {
    INVALID_LOCAL_VIDEO_STREAM_FOR_VIDEO_OPTIONS,
    MULTIPLE_RENDERERS_NOT_SUPPORTED,
    MULTIPLE_VIEWS_NOT_SUPPORTED,
    NO_AUDIO_PERMISSION,
    NO_VIDEO_PERMISSION
}
