package com.azure.android.communication.calling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * VideoDevicesUpdatedEvent
 */
public final class VideoDevicesUpdatedEvent {
    /**
     * Internal use only.
     *
     * @param handle The handle of the object in the native C++ dynamic library.
     * @param skipRefCountIncrement Whether or not to increment reference count for the handle
     * @exclude
     */
    VideoDevicesUpdatedEvent(long handle, boolean skipRefCountIncrement) {
        this.handle = handle;
        // When skipRefCountIncrement is true the caller hands over a native reference it already
        // holds. Otherwise this wrapper takes its own. Either way the wrapper owns exactly one
        // reference, which finalize releases.
        if (!skipRefCountIncrement) {
            NativeLibrary.sam_video_devices_updated_event_args_addref(this.handle);
        }
        // Registering the wrapper lets ProjectedObjectCache.getOrCreate map this handle back to
        // this same Java object.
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

    /**
     * Destructor.
     */
    @Override
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(this.handle,
                NativeLibrary.sam_video_devices_updated_event_args_release(this.handle));
        // The handle is cleared once its reference is released, so it no longer counts as owned.
        this.handle = 0;
    }

    /**
     * The added video devices
     * @throws CallingCommunicationException in case of failure
     * @return added video devices
     */
    public List<VideoDeviceInfo> getAddedVideoDevices() {
        Out<long[]> deviceHandles = new Out<long[]>();
        Out<Integer> deviceHandlesArrayLength = new Out<Integer>();
        NativeLibraryHelpers.checkStatus(this.handle,
                NativeLibrary.sam_video_devices_updated_event_args_get_added_video_devices(this.handle,
                        deviceHandles, deviceHandlesArrayLength));
        ArrayList<VideoDeviceInfo> deviceList = new ArrayList<VideoDeviceInfo>();
        // The loop is bounded by the returned array, not the reported length. Zero handles gives
        // an empty list.
        for (int i = 0; i < deviceHandles.value.length; ++i) {
            deviceList.add(
                    ProjectedObjectCache.getOrCreate(
                            deviceHandles.value[i],
                            ModelClass.VideoDeviceInfo,
                            VideoDeviceInfo.class,
                            true)
            );
        }
        // Callers get a read-only snapshot. A later update arrives as a new event with its own
        // list.
        return Collections.unmodifiableList(deviceList);
    }

    /**
     * The removed video devices
     * @throws CallingCommunicationException in case of failure
     * @return removed video devices
     */
    public List<VideoDeviceInfo> getRemovedVideoDevices() {
        Out<long[]> deviceHandles = new Out<long[]>();
        Out<Integer> deviceHandlesArrayLength = new Out<Integer>();
        NativeLibraryHelpers.checkStatus(this.handle,
                NativeLibrary.sam_video_devices_updated_event_args_get_removed_video_devices(this.handle,
                        deviceHandles, deviceHandlesArrayLength));
        ArrayList<VideoDeviceInfo> deviceList = new ArrayList<VideoDeviceInfo>();
        for (int i = 0; i < deviceHandles.value.length; ++i) {
            deviceList.add(
                    ProjectedObjectCache.getOrCreate(
                            deviceHandles.value[i],
                            ModelClass.VideoDeviceInfo,
                            VideoDeviceInfo.class,
                            true)
            );
        }
        return Collections.unmodifiableList(deviceList);
    }

    /** The handle of the object in the native C++ dynamic library. */
    long handle;
}
