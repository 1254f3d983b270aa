/*
 * Wraps one native call object, referenced by a long handle, and exposes it to Java as getters,
 * asynchronous actions and event listeners. Getters call a NativeLibrary function with Out
 * holders, pass the returned status to checkStatus, and map returned handles to Java wrappers
 * through ProjectedObjectCache, giving null where a handle is 0. Actions that return a
 * CompletableFuture run their native call on one static cached thread pool shared by every Call,
 * while addParticipant runs on the caller's thread. Each event kind has a listener list walked by
 * a private static handler that first finds the Call by handle; adding a listener also records it
 * in ProjectedObjectEventHandlerCache, so restoreEventHandlers can re-add it when a wrapper is
 * built while deserializing.
 */
package com.azure.android.communication.calling;

import android.content.Context;

import com.azure.android.communication.common.CommunicationIdentifier;
import com.azure.android.communication.common.PhoneNumberIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.concurrent.CompletableFuture;

/**
 * Call representation for the ongoing call.
 */
public final class Call {
    /**
     * Static, so one pool serves every Call; a cached pool reuses idle threads and creates new
     * ones when none are free, so actions on several calls do not queue behind each other. Every
     * runAsync below passes it explicitly instead of the common pool.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * One list per event kind. Listeners are notified in the order they were added. The lists
     * copy on write, so a listener may remove itself, or another thread add or remove one, while
     * an event is being dispatched.
     */
    private List<PropertyChangedListener> OnIdChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * The six other lists follow the same pattern; each is walked only by its own static handler
     * and filled only by its own add method.
     */
    private List<PropertyChangedListener> OnStateChangedListeners = new CopyOnWriteArrayList<>();
    private List<ParticipantsUpdatedListener> OnRemoteParticipantsUpdatedListeners = new CopyOnWriteArrayList<>();
    private List<LocalVideoStreamsUpdatedListener> OnLocalVideoStreamsUpdatedListeners = new CopyOnWriteArrayList<>();
    private List<PropertyChangedListener> OnIsRecordingActiveChangedListeners = new CopyOnWriteArrayList<>();
    private List<PropertyChangedListener> OnIsTranscriptionActiveChangedListeners = new CopyOnWriteArrayList<>();
    private List<PropertyChangedListener> OnIsMutedChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * Native handle for this call, set by the constructor and read by every native call; finalize
     * sets it to 0 after releasing it. Package-private, so other classes in the package read it
     * directly.
     */
    long handle;

    /**
     * When addRef is false the constructor takes a native reference itself with sam_call_addref;
     * when true it takes none. In both cases finalize later calls sam_call_release once, and the
     * wrapper is added to ProjectedObjectCache under its handle, which is where getInstance looks
     * it up.
     */
    Call(long handle, boolean addRef) {
        this.handle = handle;
        if (!addRef) {
            NativeLibrary.sam_call_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * Delegating first sets the handle and caches the wrapper before restoreEventHandlers runs;
     * that order matters because every add method reads the handle and passes it to the native
     * setter.
     */
    Call(long handle, boolean addRef, boolean deserializing) {
        this(handle, addRef);
        if (deserializing) {
            restoreEventHandlers();
        }
    }

    /**
     * Used by the add and remove methods as the cache key and native context; it returns 0 once
     * finalize has run.
     */
    long getHandle() {
        return this.handle;
    }

    /**
     * Runs when the garbage collector finalizes the wrapper: it releases the native reference with
     * the current handle, passes the status to checkStatus, and only then zeroes the handle.
     */
    @Override
    protected void finalize() {
        long status;
        status = NativeLibrary.sam_call_release(handle);
        NativeLibraryHelpers.checkStatus(handle, status);
        // From here on any use of this wrapper passes 0 to native code rather than the released
        // handle.
        handle = 0;
    }

    /** List of remote participants for ongoing call.*/
    public List<RemoteParticipant> getRemoteParticipants() {
        long status;
        Out<long[]> remoteParticipantHandles_out = new Out<long[]>();
        Out<Integer> remoteParticipantHandles_length = new Out<Integer>();
        // The native call fills an array of participant handles, and its status is checked before
        // the array is read.
        status = NativeLibrary.sam_call_get_remote_participants(this.handle, remoteParticipantHandles_out, remoteParticipantHandles_length);
        NativeLibraryHelpers.checkStatus(handle, status);
        ArrayList<RemoteParticipant> remoteParticipants_managed = new ArrayList<>();
        // Each handle is mapped through ProjectedObjectCache.getOrCreate with true as the last
        // argument; for example three handles give a three-element list in the order native code
        // returned them.
        for (int index = 0; index < remoteParticipantHandles_out.value.length; index++) {
            remoteParticipants_managed.add(ProjectedObjectCache.getOrCreate(remoteParticipantHandles_out.value[index], ModelClass.RemoteParticipant, RemoteParticipant.class, true));
        }
        // Returns a read-only snapshot: add or remove throws UnsupportedOperationException, and
        // later participant changes are not reflected, so callers must call again or listen to
        // OnRemoteParticipantsUpdated.
        return Collections.unmodifiableList(remoteParticipants_managed);
    }

    /** The call ID.*/
    public String getId() {
        long status;
        Out<String> id_out = new Out<String>();
        // Nothing is cached on the Java side; every call reads the id from native code again.
        status = NativeLibrary.sam_call_get_id(this.handle, id_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        return id_out.value;
    }

    /** State of the call.*/
    public CallState getState() {
        long status;
        Out<CallState> state_out = new Out<CallState>();
        // The native getter writes the CallState enum directly, so no handle or cache lookup is
        // involved, unlike the object-valued getters.
        status = NativeLibrary.sam_call_get_state(this.handle, state_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        return state_out.value;
    }

    /** Call end reason.*/
    public CallEndReason getCallEndReason() {
        long status;
        Out<Long> callEndReasonHandle_out = new Out<Long>();
        status = NativeLibrary.sam_call_get_call_end_reason(this.handle, callEndReasonHandle_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        // A handle of 0 means there is no end reason object and null is returned; any other handle
        // is wrapped through the cache with true.
        return callEndReasonHandle_out.value != 0 ? ProjectedObjectCache.getOrCreate(callEndReasonHandle_out.value, ModelClass.CallEndReason, CallEndReason.class, true) : null;
    }

    /** Direction of the current call.*/
    public CallDirection getDirection() {
        long status;
        Out<CallDirection> direction_out = new Out<CallDirection>();
        // Like getState, the enum value comes straight from the native holder.
        status = NativeLibrary.sam_call_get_direction(this.handle, direction_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        return direction_out.value;
    }

    /** The current mute state.*/
    public boolean isMuted() {
        long status;
        Out<Boolean> isMuted_out = new Out<Boolean>();
        status = NativeLibrary.sam_call_get_is_muted(this.handle, isMuted_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        // Read from native code on each call; changes to this flag are delivered to the
        // OnIsMutedChanged listeners.
        return isMuted_out.value;
    }

    /** Information about the call initiator. */
    public CallerInfo getCallerInfo() {
        long status;
        Out<Long> callerInfo_out = new Out<Long>();
        status = NativeLibrary.sam_call_get_caller_info(this.handle, callerInfo_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        // Same rule as getCallEndReason: a zero handle yields null, any other is wrapped through
        // the cache.
        return callerInfo_out.value != 0 ? ProjectedObjectCache.getOrCreate(callerInfo_out.value, ModelClass.CallerInfo, CallerInfo.class, true) : null;
    }

    /**
     * List of local video streams for ongoing call.
     */
    public List<LocalVideoStream> getLocalVideoStreams() {
        long status;
        Out<long[]> outgoingVideoStreamHandles_out = new Out<long[]>();
        Out<Integer> outgoingVideoStreamHandles_length = new Out<Integer>();
        // Same steps as getRemoteParticipants: the status is checked, each handle is wrapped
        // through the cache with true, and a read-only snapshot list is returned.
        status = NativeLibrary.sam_call_get_local_video_streams(this.handle, outgoingVideoStreamHandles_out, outgoingVideoStreamHandles_length);
        NativeLibraryHelpers.checkStatus(handle, status);
        ArrayList<LocalVideoStream> outgoingVideoStreams_managed = new ArrayList<>();
        for (int index = 0; index < outgoingVideoStreamHandles_out.value.length; index++) {
            outgoingVideoStreams_managed.add(ProjectedObjectCache.getOrCreate(outgoingVideoStreamHandles_out.value[index], ModelClass.LocalVideoStream, LocalVideoStream.class, true));
        }
        return Collections.unmodifiableList(outgoingVideoStreams_managed);
    }

    /**
     * Indicates if a recording is currently being recorded for this call.
     */
    @Deprecated
    public boolean isRecordingActive() {
        long status;
        Out<Boolean> isRecordingActive_out = new Out<Boolean>();
        // Still reads the native flag; its changes go to the OnIsRecordingActiveChanged listeners.
        status = NativeLibrary.sam_call_get_is_recording_active(this.handle, isRecordingActive_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        return isRecordingActive_out.value;
    }

    /**
     * Indicates if a transcription is currently being transcribed for this call.
     */
    @Deprecated
    public boolean isTranscriptionActive() {
        long status;
        Out<Boolean> isTranscriptionActive_out = new Out<Boolean>();
        // Still reads the native flag; its changes go to the OnIsTranscriptionActiveChanged
        // listeners.
        status = NativeLibrary.sam_call_get_is_transcription_active(this.handle, isTranscriptionActive_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        return isTranscriptionActive_out.value;
    }

    /**
     * Receives the handle of the Call the event belongs to and the handle of the event object.
     * getInstance resolves the Call through the cache; if it returns null the event is dropped and
     * no listener runs.
     */
    private static void OnIdChangedStaticHandler(long contextHandle, long eventHandle) {
        Call context = getInstance(contextHandle);
        if (context == null) {
            return;
        }
        PropertyChangedEvent event = null;
        // An event handle of 0 is not wrapped, so listeners then receive a null event and must
        // tolerate it.
        if (eventHandle != 0) {
            event = ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
        }
        // Iterates the copy-on-write list's snapshot on whatever thread invoked the handler; a
        // listener that throws ends the loop, so the listeners after it are not notified.
        for (PropertyChangedListener listener : context.OnIdChangedListeners) {
            listener.onPropertyChanged(event);
        }
    }

    /**
     * Call id changed.
     */
    public void addOnIdChangedListener(
        PropertyChangedListener listener)
    {
        // The listener is stored first, then recorded in ProjectedObjectEventHandlerCache under
        // the key OnIdChanged so restoreEventHandlers can find it, and only then is the native
        // callback registered, so the list already holds it if an event arrives at once. Adding
        // the same listener twice stores it twice and notifies it twice.
        OnIdChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIdChanged", listener);
        // The native setter runs on every add, not just the first, with this wrapper and its
        // handle as context; a failing status reaches checkStatus after the listener is already in
        // the list and the cache.
        long status = NativeLibrary.sam_call_set_on_id_changed(this.handle, this.getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, status);
    }

    /**
     * Call id changed.
     */
    public void removeOnIdChangedListener(
        PropertyChangedListener listener)
    {
        // Removes one occurrence from the list and the cache; the native callback stays
        // registered, so later events still reach the static handler, which finds fewer or no
        // listeners.
        OnIdChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIdChanged", listener);
    }

    /**
     * Same dispatch as OnIdChangedStaticHandler: resolve the Call, wrap a non-zero event handle,
     * then notify the state listeners in order.
     */
    private static void OnStateChangedStaticHandler(long contextHandle, long eventHandle) {
        Call context = getInstance(contextHandle);
        if (context == null) {
            return;
        }
        PropertyChangedEvent event = null;
        if (eventHandle != 0) {
            event = ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
        }
        for (PropertyChangedListener listener : context.OnStateChangedListeners) {
            listener.onPropertyChanged(event);
        }
    }

    /**
     * Call state changed.
     */
    public void addOnStateChangedListener(
        PropertyChangedListener listener)
    {
        // Same add sequence as addOnIdChangedListener; the key OnStateChanged must match the one
        // restoreEventHandlers reads.
        OnStateChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnStateChanged", listener);
        long status = NativeLibrary.sam_call_set_on_state_changed(this.handle, this.getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, status);
    }

    /**
     * Call state changed.
     */
    public void removeOnStateChangedListener(
        PropertyChangedListener listener)
    {
        // Only the Java-side list and cache entry change; the native callback remains.
        OnStateChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnStateChanged", listener);
    }

    /**
     * Same dispatch pattern, but the event type is ParticipantsUpdatedEvent and listeners are
     * called through onParticipantsUpdated.
     */
    private static void OnRemoteParticipantsUpdatedStaticHandler(long contextHandle, long eventHandle) {
        Call context = getInstance(contextHandle);
        if (context == null) {
            return;
        }
        ParticipantsUpdatedEvent event = null;
        if (eventHandle != 0) {
            event = ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.ParticipantsUpdatedEvent, ParticipantsUpdatedEvent.class, false);
        }
        for (ParticipantsUpdatedListener listener : context.OnRemoteParticipantsUpdatedListeners) {
            listener.onParticipantsUpdated(event);
        }
    }

    /**
     * Remote participans updated. Added or removed.
     */
    public void addOnRemoteParticipantsUpdatedListener(
        ParticipantsUpdatedListener listener)
    {
        // The key OnRemoteParticipantsUpdated must match the one restoreEventHandlers reads; the
        // native setter is called on each add.
        OnRemoteParticipantsUpdatedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnRemoteParticipantsUpdated", listener);
        long status = NativeLibrary.sam_call_set_on_remote_participants_updated(this.handle, this.getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, status);
    }

    /**
     * Remote participans updated. Added or removed.
     */
    public void removeOnRemoteParticipantsUpdatedListener(
        ParticipantsUpdatedListener listener)
    {
        // Leaves the native registration in place, like the other remove methods.
        OnRemoteParticipantsUpdatedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnRemoteParticipantsUpdated", listener);
    }

    /**
     * Same dispatch pattern with LocalVideoStreamsUpdatedEvent; a 0 event handle reaches listeners
     * as null.
     */
    private static void OnLocalVideoStreamsUpdatedStaticHandler(long contextHandle, long eventHandle) {
        Call context = getInstance(contextHandle);
        if (context == null) {
            return;
        }
        LocalVideoStreamsUpdatedEvent event = null;
        if (eventHandle != 0) {
            event = ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.LocalVideoStreamsUpdatedEvent, LocalVideoStreamsUpdatedEvent.class, false);
        }
        for (LocalVideoStreamsUpdatedListener listener : context.OnLocalVideoStreamsUpdatedListeners) {
            listener.onLocalVideoStreamsUpdated(event);
        }
    }

    /**
     * Information indicating that an updated was done in the local video streams.
     */
    public void addOnLocalVideoStreamsUpdatedListener(
        LocalVideoStreamsUpdatedListener listener)
    {
        // Stored, recorded under OnLocalVideoStreamsUpdated, then registered natively, in that
        // order.
        OnLocalVideoStreamsUpdatedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnLocalVideoStreamsUpdated", listener);
        long status = NativeLibrary.sam_call_set_on_local_video_streams_updated(this.handle, this.getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, status);
    }

    /**
     * Information indicating that an updated was done in the local video streams.
     */
    public void removeOnLocalVideoStreamsUpdatedListener(
        LocalVideoStreamsUpdatedListener listener)
    {
        // One occurrence is removed from both the list and the cache.
        OnLocalVideoStreamsUpdatedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnLocalVideoStreamsUpdated", listener);
    }

    /**
     * Same dispatch pattern for the recording flag, using PropertyChangedEvent.
     */
    private static void OnIsRecordingActiveChangedStaticHandler(long contextHandle, long eventHandle) {
        Call context = getInstance(contextHandle);
        if (context == null) {
            return;
        }
        PropertyChangedEvent event = null;
        if (eventHandle != 0) {
            event = ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
        }
        for (PropertyChangedListener listener : context.OnIsRecordingActiveChangedListeners) {
            listener.onPropertyChanged(event);
        }
    }

    /**
     * Indicates if recording call for this call has started or stopped.
     */
    @Deprecated
    public void addOnIsRecordingActiveChangedListener(
        PropertyChangedListener listener)
    {
        // Same add sequence, keyed OnIsRecordingActiveChanged, so restoreEventHandlers restores it
        // despite the deprecation.
        OnIsRecordingActiveChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIsRecordingActiveChanged", listener);
        long status = NativeLibrary.sam_call_set_on_is_recording_active_changed(this.handle, this.getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, status);
    }

    /**
     * Indicates if recording call for this call has started or stopped.
     */
    @Deprecated
    public void removeOnIsRecordingActiveChangedListener(
        PropertyChangedListener listener)
    {
        // Only the Java-side state changes; native registration stays.
        OnIsRecordingActiveChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIsRecordingActiveChanged", listener);
    }

    /**
     * Same dispatch pattern for the transcription flag.
     */
    private static void OnIsTranscriptionActiveChangedStaticHandler(long contextHandle, long eventHandle) {
        Call context = getInstance(contextHandle);
        if (context == null) {
            return;
        }
        PropertyChangedEvent event = null;
        if (eventHandle != 0) {
            event = ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
        }
        for (PropertyChangedListener listener : context.OnIsTranscriptionActiveChangedListeners) {
            listener.onPropertyChanged(event);
        }
    }

    /**
     * Indicates if a transcription call for this call has started or stopped.
     */
    @Deprecated
    public void addOnIsTranscriptionActiveChangedListener(
        PropertyChangedListener listener)
    {
        // Same add sequence, keyed OnIsTranscriptionActiveChanged.
        OnIsTranscriptionActiveChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIsTranscriptionActiveChanged", listener);
        long status = NativeLibrary.sam_call_set_on_is_transcription_active_changed(this.handle, this.getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, status);
    }

    /**
     * Indicates if a transcription call for this call has started or stopped.
     */
    @Deprecated
    public void removeOnIsTranscriptionActiveChangedListener(
        PropertyChangedListener listener)
    {
        // Removes one occurrence from the list and cache only.
        OnIsTranscriptionActiveChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIsTranscriptionActiveChanged", listener);
    }

    /**
     * Same dispatch pattern for the mute flag read by isMuted.
     */
    private static void OnIsMutedChangedStaticHandler(long contextHandle, long eventHandle) {
        Call context = getInstance(contextHandle);
        if (context == null) {
            return;
        }
        PropertyChangedEvent event = null;
        if (eventHandle != 0) {
            event = ProjectedObjectCache.getOrCreate(eventHandle, ModelClass.PropertyChangedEvent, PropertyChangedEvent.class, false);
        }
        for (PropertyChangedListener listener : context.OnIsMutedChangedListeners) {
            listener.onPropertyChanged(event);
        }
    }

    public void addOnIsMutedChangedListener(
        PropertyChangedListener listener)
    {
        // Same add sequence as the other events, keyed OnIsMutedChanged.
        OnIsMutedChangedListeners.add(listener);
        ProjectedObjectEventHandlerCache.addEventHandler(this, this.getHandle(), "OnIsMutedChanged", listener);
        long status = NativeLibrary.sam_call_set_on_is_muted_changed(this.handle, this.getHandle(), this);
        NativeLibraryHelpers.checkStatus(this.handle, status);
    }

    public void removeOnIsMutedChangedListener(
        PropertyChangedListener listener)
    {
        // As with the other events, the native callback is not unregistered.
        OnIsMutedChangedListeners.remove(listener);
        ProjectedObjectEventHandlerCache.removeEventHandler(this, this.getHandle(), "OnIsMutedChanged", listener);
    }

    /*
     * Internal use only.
     */
    private CompletableFuture<Void> muteInternal() {
        // The handle is copied into a local before scheduling, so the task uses the value as of
        // this call even if finalize later zeroes the field.
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // If checkStatus throws, runAsync completes the returned future exceptionally
                // instead of throwing to the caller.
                long status = NativeLibrary.sam_call_mute_internal(handle);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    /*
     * Internal use only.
     */
    private CompletableFuture<Void> unmuteInternal() {
        // Same capture as muteInternal; only the native function differs.
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                long status = NativeLibrary.sam_call_unmute_internal(handle);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    /**
     * Send DTMF tone to other participants in the call.
     */
    public CompletableFuture<Void> sendDtmf(
        DtmfTone dtmfTone)
    {
        // dtmfTone is captured and passed as given; sending happens on an executor thread, and
        // success or failure is reported only through the future.
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                long status = NativeLibrary.sam_call_send_dtmf(handle, dtmfTone);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    /**
     * Internal use only.
     */
    private CompletableFuture<Void> startVideoInternal(
        LocalVideoStream outgoingVideoStream)
    {
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                long outgoingVideoStreamHandle;
                // A null stream is passed to native code as handle 0; the stream's handle is read
                // inside the task on the executor thread, not when startVideo is called.
                if (outgoingVideoStream == null) {
                    outgoingVideoStreamHandle = 0;
                } else {
                    outgoingVideoStreamHandle = outgoingVideoStream.getHandle();
                }
                long status = NativeLibrary.sam_call_start_video_internal(handle, outgoingVideoStreamHandle);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    /**
     * Internal use only.
     */
    private CompletableFuture<Void> stopVideoInternal(
        LocalVideoStream outgoingVideoStream)
    {
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                long outgoingVideoStreamHandle;
                // Same null-to-0 rule as startVideoInternal, also resolved on the executor thread.
                if (outgoingVideoStream == null) {
                    outgoingVideoStreamHandle = 0;
                } else {
                    outgoingVideoStreamHandle = outgoingVideoStream.getHandle();
                }
                long status = NativeLibrary.sam_call_stop_video_internal(handle, outgoingVideoStreamHandle);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    /**
     * Hangs up the call.
     */
    public CompletableFuture<Void> hangUp(
        HangUpOptions options)
    {
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                long optionsHandle;
                // Null options become handle 0; the no-argument hangUp never reaches this branch
                // because it supplies a new HangUpOptions.
                if (options == null) {
                    optionsHandle = 0;
                } else {
                    optionsHandle = options.getHandle();
                }
                long status = NativeLibrary.sam_call_hang_up(handle, optionsHandle);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    /**
     * Add a participants and returns the remote participant info.
     *
     * Web-id of the remote browser user.
     */
    private RemoteParticipant addParticipant(
        String participant)
    {
        // Unlike the future-returning actions, this runs synchronously on the caller's thread and
        // returns the participant directly.
        long status;
        Out<Long> participantInfo_out = new Out<Long>();
        status = NativeLibrary.sam_call_add_participant_string_participant(this.handle, participant, participantInfo_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        // A 0 handle from native code gives null instead of a wrapper.
        return participantInfo_out.value != 0 ? ProjectedObjectCache.getOrCreate(participantInfo_out.value, ModelClass.RemoteParticipant, RemoteParticipant.class, true) : null;
    }

    /**
     * Add a participants and returns the remote participant info.
     */
    private RemoteParticipant addParticipant(
        String participant,
        AddPhoneNumberOptions options)
    {
        // Null options become handle 0, resolved on the caller's thread before the native call.
        long optionsHandle = options == null ? 0 : options.getHandle();
        long status;
        Out<Long> participantInfo_out = new Out<Long>();
        status = NativeLibrary.sam_call_add_participant_string_participant_add_phone_number_options_options(this.handle, participant, optionsHandle, participantInfo_out);
        NativeLibraryHelpers.checkStatus(handle, status);
        return participantInfo_out.value != 0 ? ProjectedObjectCache.getOrCreate(participantInfo_out.value, ModelClass.RemoteParticipant, RemoteParticipant.class, true) : null;
    }

    /**
     * Remove a remote participant.
     */
    public CompletableFuture<Void> removeParticipant(
        RemoteParticipant participant)
    {
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                long participantHandle;
                // A null participant becomes handle 0; otherwise the participant's own handle
                // tells native code whom to remove.
                if (participant == null) {
                    participantHandle = 0;
                } else {
                    participantHandle = participant.getHandle();
                }
                long status = NativeLibrary.sam_call_remove_participant(handle, participantHandle);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    /**
     * Places the call on hold.
     */
    public CompletableFuture<Void> hold()
    {
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // Takes no input besides the captured handle; a failing status surfaces only
                // through the future.
                long status = NativeLibrary.sam_call_hold(handle);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    /**
     * Resumes a held call.
     */
    public CompletableFuture<Void> resume()
    {
        long handle = this.handle;
        return CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // Mirrors hold with the resume native call, on the same shared executor.
                long status = NativeLibrary.sam_call_resume(handle);
                NativeLibraryHelpers.checkStatus(handle, status);
            }
        }, executor);
    }

    private static Call getInstance(
        long nativeHandle)
    {
        // Used by the static handlers to turn the context handle back into a wrapper; it passes
        // false, like the event wrappers, while returned objects are fetched with true.
        return ProjectedObjectCache.getOrCreate(nativeHandle, ModelClass.Call, Call.class, false);
    }

    /**
     * Re-adds every listener recorded for this wrapper, one event kind at a time, using the same
     * seven keys the add methods write. Each goes through the public add method, so it also fills
     * this wrapper's list, writes to the cache again and re-registers the native callback.
     */
    void restoreEventHandlers() {
        // Each key is read back with the cast matching the type its add method stored, so a key
        // must only ever hold that listener type.
        for (Iterator iterator = ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnIdChanged").iterator(); iterator.hasNext();) {
            addOnIdChangedListener((PropertyChangedListener) iterator.next());
        }
        for (Iterator iterator = ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnStateChanged").iterator(); iterator.hasNext();) {
            addOnStateChangedListener((PropertyChangedListener) iterator.next());
        }
        for (Iterator iterator = ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnRemoteParticipantsUpdated").iterator(); iterator.hasNext();) {
            addOnRemoteParticipantsUpdatedListener((ParticipantsUpdatedListener) iterator.next());
        }
        for (Iterator iterator = ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnLocalVideoStreamsUpdated").iterator(); iterator.hasNext();) {
            addOnLocalVideoStreamsUpdatedListener((LocalVideoStreamsUpdatedListener) iterator.next());
        }
        for (Iterator iterator = ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnIsRecordingActiveChanged").iterator(); iterator.hasNext();) {
            addOnIsRecordingActiveChangedListener((PropertyChangedListener) iterator.next());
        }
        for (Iterator iterator = ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnIsTranscriptionActiveChanged").iterator(); iterator.hasNext();) {
            addOnIsTranscriptionActiveChangedListener((PropertyChangedListener) iterator.next());
        }
        for (Iterator iterator = ProjectedObjectEventHandlerCache.getEventHandlers(this, this.getHandle(), "OnIsMutedChanged").iterator(); iterator.hasNext();) {
            addOnIsMutedChangedListener((PropertyChangedListener) iterator.next());
        }
    }

    /**
     * Add a participants and returns the remote participant info.
     *
     * Web-id of the remote browser user.
     */
    public RemoteParticipant addParticipant(
        CommunicationIdentifier participant)
    {
        // Converts the identifier with IdentifierHelpers.toMRI and hands the string to the private
        // synchronous overload, which returns null for a 0 handle.
        return addParticipant(
            IdentifierHelpers.toMRI(participant));
    }

    /**
     * Add a participants phone number and returns the remote participant info.
     */
    public RemoteParticipant addParticipant(
        PhoneNumberIdentifier participant,
        AddPhoneNumberOptions options)
    {
        // Same conversion for a phone number, forwarding options, which may be null and then reach
        // native code as 0.
        return addParticipant(
            IdentifierHelpers.toMRI(participant),
            options
        );
    }

    /**
     * Hangs up the call.
     */
    public CompletableFuture<Void> hangUp()
    {
        // Uses a freshly built HangUpOptions, so the options handle always comes from a real
        // object here.
        return hangUp(
            new HangUpOptions()
        );
    }

    /**
     * Mutes the local microphone for the call.
     *
     * @param context The Android context.
     */
    public CompletableFuture<Void> mute(Context context) {
        // The permission check runs on the caller's thread before any task is scheduled, so
        // whatever it throws reaches the caller directly rather than through the future; mute and
        // unmute pass true, false.
        PermissionUtility.throwIfNotAppropriatePermissions(context, true, false);
        return muteInternal();
    }

    /**
     * Unmutes the local microphone for the call.
     *
     * @param context The Android context.
     */
    public CompletableFuture<Void> unmute(Context context) {
        // Same check and flags as mute, then the native unmute runs on the executor.
        PermissionUtility.throwIfNotAppropriatePermissions(context, true, false);
        return unmuteInternal();
    }

    /**
     * Enable video call by sending video streams to other participants in the call.
     *
     * @param context The Android context.
     * @param outgoingVideoStream Video stream for a call to publish.
     */
    public CompletableFuture<Void> startVideo(Context context, LocalVideoStream outgoingVideoStream) {
        // The video methods pass the opposite flag pair, false, true; the stream may be null,
        // which reaches native code as handle 0.
        PermissionUtility.throwIfNotAppropriatePermissions(context, false, true);
        return startVideoInternal(outgoingVideoStream);
    }

    /**
     * Disable video call by stopping sending video streams to other participants in the call.
     *
     * @param context The Android context.
     * @param outgoingVideoStream Video stream for a call to unpublish.
     */
    public CompletableFuture<Void> stopVideo(Context context, LocalVideoStream outgoingVideoStream) {
        // The same permission check as startVideo runs even when stopping, before the task is
        // scheduled.
        PermissionUtility.throwIfNotAppropriatePermissions(context, false, true);
        return stopVideoInternal(outgoingVideoStream);
    }
}
