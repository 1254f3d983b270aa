package com.azure.android.communication.calling;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Supplier;

public final class IncomingCall {
    /**
     * One cached thread pool, shared by every incoming call, runs accept and reject off the
     * caller's thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    long handle;

    /**
     * addRefHandle false takes an extra native reference; true adopts the caller's. The wrapper is
     * cached under this handle.
     */
    IncomingCall(long handle, boolean addRefHandle) {
        this.handle = handle;

        if (!addRefHandle) {
            NativeLibrary.sam_incoming_call_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    IncomingCall(long handle, boolean addRefHandle, boolean restoreEventHandlers) {
        this(handle, addRefHandle);

        if (restoreEventHandlers) {
            restoreEventHandlers();
        }
    }

    long getHandle() {
        return this.handle;
    }

    /**
     * Relinquish ownership of all the Azure Communication Calling resources associated with IncomingCall.
     * This object will no longer be usable after releasing it.
     */
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_incoming_call_release(this.handle));
        this.handle = 0;
    }
    /**
     * Gets the reason why a call ended.
     * @return The reason why a call ended.
     */
    public CallEndReason getCallEndReason() {
        Out<Long> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_incoming_call_get_call_end_reason(this.handle, resultRef));
        final long nativeValue = resultRef.value;

        // Zero from native means no end reason and becomes null. A non-zero handle's reference is
        // adopted (true).
        return nativeValue != 0
            ? ProjectedObjectCache.<CallEndReason>getOrCreate(nativeValue, ModelClass.CallEndReason, CallEndReason.class, true)
            : null;
    }
    /**
     * Gets the caller information.
     * @return The caller information
     */
    public CallerInfo getCallerInfo() {
        Out<Long> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_incoming_call_get_caller_info(this.handle, resultRef));
        final long nativeValue = resultRef.value;

        return nativeValue != 0
            ? ProjectedObjectCache.<CallerInfo>getOrCreate(nativeValue, ModelClass.CallerInfo, CallerInfo.class, true)
            : null;
    }
    /**
     * Get the Id of the call.
     * @return The Id of a call.
     */
    public String getId() {
        Out<String> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_incoming_call_get_id(this.handle, resultRef));
        return resultRef.value;
    }
    /**
     * Get incoming call's video state.
     * @return `true` if the call is incoming with video, `false` otherwise.
     */
    public boolean isVideoEnabled() {
        Out<Boolean> resultRef = new Out<>();
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_incoming_call_get_is_video_enabled(this.handle, resultRef));
        return resultRef.value;
    }

    // Copy on write, so a listener may remove itself, or another thread add or remove one, while
    // an event is being dispatched.
    private List<PropertyChangedListener> OnCallEndedListeners = new CopyOnWriteArrayList<>();
    private static void OnCallEndedStaticHandler(long sourceObjectHandle, long nativeEventArgsAsLong)
    {
        // Native passes the source handle, which is resolved to the cached wrapper. A zero args
        // handle reaches listeners as null.
        final IncomingCall target = getInstance(sourceObjectHandle);
        if (target != null) {
            final PropertyChangedEvent args = nativeEventArgsAsLong != 0 ? ProjectedObjectCache.<PropertyChangedEvent>getOrCreate(
                    nativeEventArgsAsLong, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false) : null;

            for (PropertyChangedListener listener : target.OnCallEndedListeners) {
                        listener.onPropertyChanged(args);
                    }
        }
    }

    /**
     * Add listener on incoming call to detect call ended.
     */
    public void addOnCallEndedListener(final PropertyChangedListener listener) {
        OnCallEndedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnCallEnded", listener);
        // The native registration is re-sent on every add, pointing native at this wrapper.
        NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_incoming_call_set_on_call_ended(this.handle, this.getHandle(), this));
    }

    /**
     * Remove the specified OnCallEnded event listener.
     */
    public void removeOnCallEndedListener(final PropertyChangedListener listener) {
        // Only the Java list and the cache entry change; native stays registered, so with an empty
        // list events reach no one.
        OnCallEndedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this,  this.getHandle(), "OnCallEnded", listener);
    }

    private CompletableFuture<Call> acceptWithContext(
    Context platformContext,
    AcceptCallOptions options) {
        // The handle is read once on the calling thread, and the task uses that copy, not the
        // field.
        final long handle = this.handle;
return CompletableFuture.supplyAsync(new Supplier<Call>() {
 public Call get() {
    // Null options are passed to native as handle 0.
    final long nativeOptions = options != null ? options.getHandle() : 0;
    Out<Long> resultRef = new Out<>();
    NativeLibraryHelpers.checkStatus(handle, NativeLibrary.sam_incoming_call_accept_with_context(handle, platformContext, nativeOptions, resultRef));

    // The reference on the new Call handle is adopted (true). If a wrapper is already cached for
    // that handle, it is returned.
    return ProjectedObjectCache.<Call>getOrCreate(resultRef.value, ModelClass.Call, Call.class, true);
    }
}, executor);
    }

    /**
     * Reject an incoming call.
     */
    public CompletableFuture<Void> reject() {
        // Same as accept: the handle is captured before the task is queued.
        final long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                NativeLibraryHelpers.checkStatus(handle, NativeLibrary.sam_incoming_call_reject(handle));
            }
        }, executor);
    }

    private static IncomingCall getInstance(long nativeHandle) {
        return ProjectedObjectCache.getOrCreate(nativeHandle, ModelClass.IncomingCall, IncomingCall.class, false);
    }

    /* package protected */ void restoreEventHandlers() {
        for(PropertyChangedListener listener : ProjectedObjectEventHandlerCache.<PropertyChangedListener>getEventHandlers(this, this.getHandle(), "OnCallEnded")) {
            addOnCallEndedListener(listener);
        }
    }

    /**
     * Accept an incoming call.
     * @param options Options for accepting call.
     */
    public CompletableFuture<Call> accept(Context context, AcceptCallOptions options) {

        VideoOptions videoOptions = options != null ? options.getVideoOptions() : null;
        // Audio is always checked as unmuted here, whatever the options say; only video comes from
        // the options.
        AudioOptions audioOptions = new AudioOptions().setMuted(false);

        // Throws if the permissions needed for the given options are missing.
        PermissionUtility.throwIfNotAppropriatePermissions(context, videoOptions, audioOptions);

        // Runs only after the permission check, so a missing permission throws on this thread
        // instead of failing the future.
        return acceptWithContext(context, options);
    }

    /**
     * Accept an incoming call with default options.
     * @return CompletableFuture<Call>
     */
    public CompletableFuture<Call> accept(Context context) {
        // Defaults take the same path with a fresh options object, never null, so the permission
        // check sees that object's video options.
        AcceptCallOptions options = new AcceptCallOptions();
        return this.accept(context, options);
    }
}
