package com.azure.android.communication.calling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * VideoOptions
 */
public final class VideoOptions {
    /**
     * Internal use only.
     *
     * @param handle The handle of the object in the native C++ dynamic library.
     * @param skipRefCountIncrement Whether or not to increment reference count for the handle
     * @exclude
     */
    VideoOptions(long handle, boolean skipRefCountIncrement) {
        this.handle = handle;
        if (!skipRefCountIncrement) {
            NativeLibrary.sam_video_options_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * Internal use only.
     *
     * @return The handle of the object in the native C++ dynamic library.
     * @exclude
     */
    long getHandle() {
        return this.handle;
    }

    public  VideoOptions(LocalVideoStream[] videoStreams)
    {
        // Only a null array, an empty array or a null first element is rejected, and this happens
        // before any native call.
        if (videoStreams == null || videoStreams.length == 0 || videoStreams[0] == null) {
            throw new CallingCommunicationException(CallingCommunicationErrors.INVALID_LOCAL_VIDEO_STREAM_FOR_VIDEO_OPTIONS);
        }
        long[] videoStreamHandles = new long[videoStreams.length];
        for (int i = 0; i < videoStreamHandles.length; ++i) {
            // Only the native handles are passed on. getLocalVideoStreams rebuilds the wrappers
            // from those handles.
            videoStreamHandles[i] = videoStreams[i].handle;
        }
        Out<Long> nativeHandle = new Out<Long>();
        status st;
        st = NativeLibrary.sam_video_options_create_local_video_streams(
            videoStreamHandles,
            videoStreams.length,
            nativeHandle
        );
        // The handle is stored before the status check so checkStatus can report against it.
        this.handle = nativeHandle.value;

        // The status is checked before caching, so a failed creation throws and is never
        // registered.
        NativeLibraryHelpers.checkStatus(this.handle, st);
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * Destructor.
     */
    @Override
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(this.handle,
                NativeLibrary.sam_video_options_release(this.handle));
        this.handle = 0;
    }

    public List<LocalVideoStream> getLocalVideoStreams() {
        Out<long[]> videoStreamHandles = new Out<long[]>();
        Out<Integer> videoStreamHandlesCount = new Out<Integer>();
        status st = NativeLibrary.sam_video_options_get_local_video_streams(
            this.handle,
            videoStreamHandles,
            videoStreamHandlesCount);
        NativeLibraryHelpers.checkStatus(this.handle, st);

        ArrayList<LocalVideoStream> videoStreams = new ArrayList<LocalVideoStream>();
        // Wrappers come from the cache, so a handle that already has a Java object yields that
        // same object.
        for (int i = 0; i < videoStreamHandles.value.length; ++i) {
            videoStreams.add(
                    ProjectedObjectCache.getOrCreate(videoStreamHandles.value[i],
                            ModelClass.LocalVideoStream,
                            LocalVideoStream.class,
                            true));    
        }
        return Collections.unmodifiableList(videoStreams);
    }

    /** The handle of the object in the native C++ dynamic library. */
    long handle;
}
