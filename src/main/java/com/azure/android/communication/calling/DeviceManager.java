package com.azure.android.communication.calling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contains APIs to enumerate all capturer devices connected to the device.
 */
public final class DeviceManager {
    long handle;


    /**
     * When addRefHandle is false the wrapper takes its own native reference; when true it adopts
     * the caller's reference as is. Either way it owns one reference, dropped in finalize. It is
     * then registered in the cache so later lookups by this handle return this instance.
     */
    DeviceManager(long handle, boolean addRefHandle) {
        this.handle = handle;

        if (!addRefHandle) {
            NativeLibrary.sam_device_manager_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * Passing true reattaches the listeners cached for this handle, so a rebuilt wrapper keeps
     * delivering events to them.
     */
    DeviceManager(long handle, boolean addRefHandle, boolean restoreEventHandlers) {
        this(handle, addRefHandle);

        if (restoreEventHandlers) {
            restoreEventHandlers();
        }
    }

    long getHandle() {
        return this.handle;
    }

    /**
     * Relinquish ownership of all the Azure Communication Calling resources associated with DeviceManager.
     * This object will no longer be usable after releasing it.
     */
    protected void finalize() {
        // Drops the one reference this wrapper owns; the handle is zeroed afterwards so it is not
        // used again.
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_device_manager_release(this.handle));
        this.handle = 0;
    }
    /**
     * Enumerate the local camera devices connected to the device.
     * @return  List of local camera devices connected to the device.
     */
    public List<VideoDeviceInfo> getCameras() {
        Out<long[]> resultRef = new Out<>();
        Out<Integer> countRef = new Out<>();
         // The count output is not read. The array length alone decides how many cameras are
         // returned, and an empty array gives an empty list.
         NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_device_manager_get_cameras(this.handle, resultRef, countRef));
        final long[] nativeValues = resultRef.value;

        List<VideoDeviceInfo> result = new ArrayList<>();

        for (int i = 0; i < nativeValues.length; i++)
        {
            // true: the reference on each returned camera handle is adopted, not add-ref'd.
            result.add(ProjectedObjectCache.<VideoDeviceInfo>getOrCreate(nativeValues[i], ModelClass.VideoDeviceInfo, VideoDeviceInfo.class, true));
        }
        // Callers cannot change the returned list.
        return Collections.unmodifiableList(result);
    }

    /* package protected */ void setDeviceOrientation(int deviceOrientation) {
        setDeviceOrientationInternal(deviceOrientation);
    };

    // Copy on write, so a listener may be added or removed while an event is being dispatched.
    private List<VideoDevicesUpdatedListener> OnCamerasUpdatedListeners = new CopyOnWriteArrayList<>();
    /**
     * Native calls this with the source handle, which getInstance maps to the cached wrapper. A
     * zero args handle reaches listeners as null.
     */
    private static void OnCamerasUpdatedStaticHandler(long sourceObjectHandle, long nativeEventArgsAsLong)
    {
        final DeviceManager target = getInstance(sourceObjectHandle);
        if (target != null) {
            final VideoDevicesUpdatedEvent args = nativeEventArgsAsLong != 0 ? ProjectedObjectCache.<VideoDevicesUpdatedEvent>getOrCreate(
                    nativeEventArgsAsLong, ModelClass.VideoDevicesUpdatedEvent, VideoDevicesUpdatedEvent.class, false) : null;

            for (VideoDevicesUpdatedListener listener : target.OnCamerasUpdatedListeners) {
                        listener.onVideoDevicesUpdated(args);
                    }
        }
    }

    /**
     * Add event listener on DeviceManager for camera list updates.
     */
    public void addOnCamerasUpdatedListener(final VideoDevicesUpdatedListener listener) {
        // Every add also re-sends the native registration, pointing native at this wrapper.
        OnCamerasUpdatedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnCamerasUpdated", listener);
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_device_manager_set_on_cameras_updated(this.handle, this.getHandle(), this));
    }

    /**
     * Remove the specified OnCamerasUpdated event listener.
     */
    public void removeOnCamerasUpdatedListener(final VideoDevicesUpdatedListener listener) {
        // Only the Java list and the cache entry are removed. The native registration stays, so
        // once the list is empty later events reach no one.
        OnCamerasUpdatedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this,  this.getHandle(), "OnCamerasUpdated", listener);
    }

    private void setDeviceOrientationInternal(int deviceOrientation) {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_device_manager_set_device_orientation_internal(this.handle, deviceOrientation));
    }

    private static DeviceManager getInstance(long nativeHandle) {
        return ProjectedObjectCache.getOrCreate(nativeHandle, ModelClass.DeviceManager, DeviceManager.class, false);
    }

    /* package protected */ void restoreEventHandlers() {
        // Each cached listener goes through the normal add path, so it is put back in the list and
        // the native registration is renewed.
        for(VideoDevicesUpdatedListener listener : ProjectedObjectEventHandlerCache.<VideoDevicesUpdatedListener>getEventHandlers(this, this.getHandle(), "OnCamerasUpdated")) {
            addOnCamerasUpdatedListener(listener);
        }
    }
}
