// Stand-in for the calling SDK's NativeLibrary, the bridge to its native engine (which cannot load on
// this JVM): a plain in-memory engine. Every object is a non-zero handle with a small property map.
// Calls move through their states, and events reach the main looper through the wrappers' own private
// static On<Name>StaticHandler(contextHandle, eventHandle) methods, with event handle 0.
package com.azure.android.communication.calling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory calling engine. Its test hooks are public; the rest is for the SDK classes.
 */
public final class NativeLibrary {
    private static final String TAG = "NativeLibrary";
    private static final long OK = 0;

    // Properties by handle. Calls come from the SDK's thread pools, so the class lock guards all state.
    private static final Map<Long, Map<String, Object>> sObjects = new HashMap<>();
    private static long sNextHandle = 1;
    private static volatile long sLastCall;

    private NativeLibrary() {
    }

    /** Test hook: the DTMF tones sent in the call, in order. */
    public static synchronized List<DtmfTone> getSentDtmfTones(Call call) {
        return new ArrayList<>(tones(call.getHandle()));
    }

    /** Test hook: the call started last, or null if none was. */
    public static Call getLastCall() {
        long handle = sLastCall;
        return handle != 0 ? ProjectedObjectCache.getOrCreate(handle, ModelClass.Call, Call.class, false) : null;
    }

    /** Starts an outgoing call, as the engine behind CallAgent.startCall. */
    static long startCall(String displayName, List<String> targets, String alternateId, boolean muted) {
        long handle = newCall(CallDirection.OUTGOING, muted);
        Log.debug1(TAG, "startCall %d as '%s' to %s from %s", handle, displayName, targets, alternateId);
        sLastCall = handle;
        return handle;
    }

    /**
     * A new call is CONNECTING and becomes CONNECTED on the main looper. Its events are only posted,
     * so the caller attaches its listeners before any arrives.
     */
    private static synchronized long newCall(CallDirection direction, boolean muted) {
        long handle = newHandle();
        Map<String, Object> call = props(handle);
        call.put("id", UUID.randomUUID().toString());
        call.put("direction", direction);
        call.put("muted", muted);
        call.put("tones", new ArrayList<DtmfTone>());
        setState(handle, CallState.CONNECTING);
        moveLater(handle, CallState.CONNECTED);
        return handle;
    }

    /** A call ends: DISCONNECTING now, then DISCONNECTED on the main looper. A second end does nothing. */
    private static synchronized void end(long handle) {
        Object state = props(handle).get("state");
        if (state == CallState.DISCONNECTING || state == CallState.DISCONNECTED) {
            return;
        }
        // The reason's code and subcode read as 0, a normal end.
        props(handle).put("call_end_reason", newHandle());
        setState(handle, CallState.DISCONNECTING);
        moveLater(handle, CallState.DISCONNECTED);
    }

    // ---- Engine state

    private static synchronized long newHandle() {
        long handle = sNextHandle++;
        sObjects.put(handle, new HashMap<>());
        return handle;
    }

    private static synchronized Map<String, Object> props(long handle) {
        return sObjects.computeIfAbsent(handle, key -> new HashMap<>());
    }

    private static status create(Out<Long> out) {
        out.value = newHandle();
        return status.OK;
    }

    /** Fills out with the property, or with the fallback if it was never set. */
    @SuppressWarnings("unchecked")
    private static synchronized <T> long read(long handle, String key, T fallback, Out<T> out) {
        Object value = props(handle).get(key);
        out.value = value != null ? (T) value : fallback;
        return OK;
    }

    private static synchronized long write(long handle, String key, Object value) {
        props(handle).put(key, value);
        return OK;
    }

    @SuppressWarnings("unchecked")
    private static synchronized List<Long> handles(long handle, String key) {
        return (List<Long>) props(handle).computeIfAbsent(key, k -> new ArrayList<Long>());
    }

    private static synchronized long readHandles(long handle, String key, Out<long[]> out, Out<Integer> length) {
        List<Long> items = handles(handle, key);
        out.value = new long[items.size()];
        for (int i = 0; i < out.value.length; i++) {
            out.value[i] = items.get(i);
        }
        length.value = out.value.length;
        return OK;
    }

    private static synchronized long addHandle(long handle, String key, long item) {
        handles(handle, key).add(item);
        return OK;
    }

    private static synchronized long removeHandle(long handle, String key, long item) {
        handles(handle, key).remove(Long.valueOf(item));
        return OK;
    }

    @SuppressWarnings("unchecked")
    private static synchronized List<DtmfTone> tones(long handle) {
        return (List<DtmfTone>) props(handle).get("tones");
    }

    // ---- Events

    /** Keeps the wrapper and context handle that an event of this object is delivered to. */
    private static long listen(long handle, String event, long contextHandle, Object target) {
        return write(handle, event, new Object[] {contextHandle, target});
    }

    private static synchronized void setState(long handle, CallState state) {
        props(handle).put("state", state);
        announce(handle, "OnStateChanged");
    }

    /** Sets the state on the main looper, after the events posted before it, and announces it. */
    private static void moveLater(long handle, CallState state) {
        new Handler(Looper.getMainLooper()).post(() -> {
            write(handle, "state", state);
            dispatch(handle, "OnStateChanged");
        });
    }

    private static void announce(long handle, String event) {
        new Handler(Looper.getMainLooper()).post(() -> dispatch(handle, event));
    }

    /** Calls the target's private static <event>StaticHandler, if a listener was set by then. */
    private static void dispatch(long handle, String event) {
        Object[] listener;
        synchronized (NativeLibrary.class) {
            listener = (Object[]) props(handle).get(event);
        }
        if (listener == null) {
            return;
        }
        try {
            Method method = listener[1].getClass().getDeclaredMethod(event + "StaticHandler", long.class, long.class);
            method.setAccessible(true);
            method.invoke(null, listener[0], 0L);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Call. References are not counted: objects live as long as the process.

    static long sam_call_addref(long h) {
        return OK;
    }

    static long sam_call_release(long h) {
        return OK;
    }

    static long sam_call_get_id(long h, Out<String> out) {
        return read(h, "id", null, out);
    }

    static long sam_call_get_state(long h, Out<CallState> out) {
        return read(h, "state", null, out);
    }

    static long sam_call_get_direction(long h, Out<CallDirection> out) {
        return read(h, "direction", null, out);
    }

    static long sam_call_get_call_end_reason(long h, Out<Long> out) {
        return read(h, "call_end_reason", 0L, out);
    }

    static long sam_call_get_caller_info(long h, Out<Long> out) {
        return read(h, "caller_info", 0L, out);
    }

    static long sam_call_get_is_muted(long h, Out<Boolean> out) {
        return read(h, "muted", false, out);
    }

    static long sam_call_get_is_recording_active(long h, Out<Boolean> out) {
        return read(h, "recording_active", false, out);
    }

    static long sam_call_get_is_transcription_active(long h, Out<Boolean> out) {
        return read(h, "transcription_active", false, out);
    }

    static long sam_call_get_remote_participants(long h, Out<long[]> out, Out<Integer> length) {
        return readHandles(h, "remote_participants", out, length);
    }

    static long sam_call_get_local_video_streams(long h, Out<long[]> out, Out<Integer> length) {
        return readHandles(h, "local_video_streams", out, length);
    }

    static long sam_call_set_on_id_changed(long h, long context, Object target) {
        return listen(h, "OnIdChanged", context, target);
    }

    static long sam_call_set_on_state_changed(long h, long context, Object target) {
        return listen(h, "OnStateChanged", context, target);
    }

    static long sam_call_set_on_remote_participants_updated(long h, long context, Object target) {
        return listen(h, "OnRemoteParticipantsUpdated", context, target);
    }

    static long sam_call_set_on_local_video_streams_updated(long h, long context, Object target) {
        return listen(h, "OnLocalVideoStreamsUpdated", context, target);
    }

    static long sam_call_set_on_is_recording_active_changed(long h, long context, Object target) {
        return listen(h, "OnIsRecordingActiveChanged", context, target);
    }

    static long sam_call_set_on_is_transcription_active_changed(long h, long context, Object target) {
        return listen(h, "OnIsTranscriptionActiveChanged", context, target);
    }

    static long sam_call_set_on_is_muted_changed(long h, long context, Object target) {
        return listen(h, "OnIsMutedChanged", context, target);
    }

    static long sam_call_mute_internal(long h) {
        write(h, "muted", true);
        announce(h, "OnIsMutedChanged");
        return OK;
    }

    static long sam_call_unmute_internal(long h) {
        write(h, "muted", false);
        announce(h, "OnIsMutedChanged");
        return OK;
    }

    static long sam_call_hold(long h) {
        setState(h, CallState.LOCAL_HOLD);
        return OK;
    }

    static long sam_call_resume(long h) {
        setState(h, CallState.CONNECTED);
        return OK;
    }

    static synchronized long sam_call_send_dtmf(long h, DtmfTone tone) {
        // Tones are only recorded for getSentDtmfTones and reach no one, whereas the calling SDK
        // sends them into the call.
        tones(h).add(tone);
        return OK;
    }

    static long sam_call_start_video_internal(long h, long stream) {
        return addHandle(h, "local_video_streams", stream);
    }

    static long sam_call_stop_video_internal(long h, long stream) {
        return removeHandle(h, "local_video_streams", stream);
    }

    /** Hangs up with a normal end reason (code 0, subcode 0). */
    static long sam_call_hang_up(long h, long options) {
        // The options handle is not read, so a for-everyone hang-up only ends this call's own
        // state here, unlike the calling SDK, where a for-everyone hang-up ends the call for all
        // participants.
        end(h);
        return OK;
    }

    static long sam_call_remove_participant(long h, long participant) {
        return removeHandle(h, "remote_participants", participant);
    }

    static long sam_call_add_participant_string_participant(long h, String participant, Out<Long> out) {
        // The participant string is ignored: the new handle carries no identity and stays in the
        // list until removed, while the calling SDK adds the given person to the call.
        out.value = newHandle();
        return addHandle(h, "remote_participants", out.value);
    }

    static long sam_call_add_participant_string_participant_add_phone_number_options_options(long h, String participant,
                                                                                            long options, Out<Long> out) {
        return sam_call_add_participant_string_participant(h, participant, out);
    }

    // ---- CallEndReason (the stand-in's own accessors)

    static long sam_call_end_reason_get_code(long h, Out<Integer> out) {
        return read(h, "code", 0, out);
    }

    static long sam_call_end_reason_get_subcode(long h, Out<Integer> out) {
        return read(h, "subcode", 0, out);
    }

    // ---- Options objects

    static status sam_accept_call_options_create(Out<Long> out) {
        return create(out);
    }

    static long sam_accept_call_options_addref(long h) {
        return OK;
    }

    static status sam_accept_call_options_release(long h) {
        return status.OK;
    }

    static long sam_accept_call_options_get_video_options(long h, Out<Long> out) {
        return read(h, "video_options", 0L, out);
    }

    static long sam_accept_call_options_set_video_options(long h, long value) {
        return write(h, "video_options", value);
    }

    static status sam_add_phone_number_options_create(Out<Long> out) {
        return create(out);
    }

    static long sam_add_phone_number_options_addref(long h) {
        return OK;
    }

    static status sam_add_phone_number_options_release(long h) {
        return status.OK;
    }

    static long sam_add_phone_number_options_get_alternate_id(long h, Out<String> out) {
        return read(h, "alternate_id", null, out);
    }

    static long sam_add_phone_number_options_set_alternate_id(long h, String value) {
        return write(h, "alternate_id", value);
    }

    static status sam_audio_options_create(Out<Long> out) {
        return create(out);
    }

    static long sam_audio_options_addref(long h) {
        return OK;
    }

    static status sam_audio_options_release(long h) {
        return status.OK;
    }

    static long sam_audio_options_get_muted(long h, Out<Boolean> out) {
        return read(h, "muted", false, out);
    }

    static long sam_audio_options_set_muted(long h, boolean value) {
        return write(h, "muted", value);
    }

    static status sam_hang_up_options_create(Out<Long> out) {
        return create(out);
    }

    static long sam_hang_up_options_addref(long h) {
        return OK;
    }

    static long sam_hang_up_options_release(long h) {
        return OK;
    }

    static long sam_hang_up_options_get_for_everyone(long h, Out<Boolean> out) {
        return read(h, "for_everyone", false, out);
    }

    static long sam_hang_up_options_set_for_everyone(long h, boolean value) {
        return write(h, "for_everyone", value);
    }

    static status sam_join_call_options_create(Out<Long> out) {
        return create(out);
    }

    static long sam_join_call_options_addref(long h) {
        return OK;
    }

    static long sam_join_call_options_release(long h) {
        return OK;
    }

    static long sam_join_call_options_get_video_options(long h, Out<Long> out) {
        return read(h, "video_options", 0L, out);
    }

    static long sam_join_call_options_set_video_options(long h, long value) {
        return write(h, "video_options", value);
    }

    static long sam_join_call_options_get_audio_options(long h, Out<Long> out) {
        return read(h, "audio_options", 0L, out);
    }

    static long sam_join_call_options_set_audio_options(long h, long value) {
        return write(h, "audio_options", value);
    }

    static status sam_initialization_options_create(Out<Long> out) {
        return create(out);
    }

    static long sam_initialization_options_addref(long h) {
        return OK;
    }

    static long sam_initialization_options_release(long h) {
        return OK;
    }

    static long sam_initialization_options_get_data_path(long h, Out<String> out) {
        return read(h, "data_path", null, out);
    }

    static long sam_initialization_options_set_data_path(long h, String value) {
        return write(h, "data_path", value);
    }

    static long sam_initialization_options_get_log_file_name(long h, Out<String> out) {
        return read(h, "log_file_name", null, out);
    }

    static long sam_initialization_options_set_log_file_name(long h, String value) {
        return write(h, "log_file_name", value);
    }

    static long sam_initialization_options_get_is_encrypted(long h, Out<Boolean> out) {
        return read(h, "is_encrypted", false, out);
    }

    static long sam_initialization_options_set_is_encrypted(long h, boolean value) {
        return write(h, "is_encrypted", value);
    }

    static long sam_initialization_options_get_stdout_logging(long h, Out<Boolean> out) {
        return read(h, "stdout_logging", false, out);
    }

    static long sam_initialization_options_set_stdout_logging(long h, boolean value) {
        return write(h, "stdout_logging", value);
    }

    // ---- Other objects

    static status sam_internal_token_provider_create(Out<Long> out) {
        return create(out);
    }

    static long sam_internal_token_provider_addref(long h) {
        return OK;
    }

    static long sam_internal_token_provider_release(long h) {
        return OK;
    }

    static long sam_internal_token_provider_set_on_token_requested(long h, long context, Object target) {
        return listen(h, "OnTokenRequested", context, target);
    }

    static long sam_internal_token_provider_set_token(long h, String token, String refreshToken, String expireDate,
                                                      String userName) {
        return write(h, "token", token);
    }

    static long sam_internal_token_provider_set_error(long h, String errorMessage) {
        return write(h, "error", errorMessage);
    }

    static long sam_video_options_addref(long h) {
        return OK;
    }

    static long sam_video_options_release(long h) {
        return OK;
    }

    static status sam_video_options_create_local_video_streams(long[] streams, int count, Out<Long> out) {
        create(out);
        for (int i = 0; i < count; i++) {
            addHandle(out.value, "local_video_streams", streams[i]);
        }
        return status.OK;
    }

    static status sam_video_options_get_local_video_streams(long h, Out<long[]> out, Out<Integer> length) {
        readHandles(h, "local_video_streams", out, length);
        return status.OK;
    }

    static long sam_device_manager_addref(long h) {
        return OK;
    }

    static long sam_device_manager_release(long h) {
        return OK;
    }

    /** The stand-in engine has no cameras. */
    static long sam_device_manager_get_cameras(long h, Out<long[]> out, Out<Integer> length) {
        return readHandles(h, "cameras", out, length);
    }

    static long sam_device_manager_set_device_orientation_internal(long h, int orientation) {
        return write(h, "device_orientation", orientation);
    }

    static long sam_device_manager_set_on_cameras_updated(long h, long context, Object target) {
        return listen(h, "OnCamerasUpdated", context, target);
    }

    static long sam_incoming_call_addref(long h) {
        return OK;
    }

    static long sam_incoming_call_release(long h) {
        return OK;
    }

    static long sam_incoming_call_get_id(long h, Out<String> out) {
        return read(h, "id", null, out);
    }

    static long sam_incoming_call_get_call_end_reason(long h, Out<Long> out) {
        return read(h, "call_end_reason", 0L, out);
    }

    static long sam_incoming_call_get_caller_info(long h, Out<Long> out) {
        return read(h, "caller_info", 0L, out);
    }

    static long sam_incoming_call_get_is_video_enabled(long h, Out<Boolean> out) {
        return read(h, "is_video_enabled", false, out);
    }

    static long sam_incoming_call_set_on_call_ended(long h, long context, Object target) {
        return listen(h, "OnCallEnded", context, target);
    }

    static long sam_incoming_call_accept_with_context(long h, Context context, long options, Out<Long> out) {
        // The incoming call's handle and the options are ignored: acceptance starts a fresh
        // unmuted INCOMING call with no video streams, whereas the calling SDK answers this
        // particular call with the video options it is given.
        out.value = newCall(CallDirection.INCOMING, false);
        return OK;
    }

    static long sam_incoming_call_reject(long h) {
        // Nothing happens here, so the incoming call keeps no end reason and no OnCallEnded event
        // fires, unlike a reject in the calling SDK, which ends the incoming call.
        return OK;
    }

    static long sam_video_devices_updated_event_args_addref(long h) {
        return OK;
    }

    static long sam_video_devices_updated_event_args_release(long h) {
        return OK;
    }

    static long sam_video_devices_updated_event_args_get_added_video_devices(long h, Out<long[]> out,
                                                                            Out<Integer> length) {
        return readHandles(h, "added_video_devices", out, length);
    }

    static long sam_video_devices_updated_event_args_get_removed_video_devices(long h, Out<long[]> out,
                                                                              Out<Integer> length) {
        return readHandles(h, "removed_video_devices", out, length);
    }

    /** Group call locators are the only polymorphic handles. */
    static long sam_get_handle_type(long h, Out<HandleType> out) {
        // Every handle reports GROUP_CALL_LOCATOR whatever h is, while the calling SDK reports the
        // actual kind of the given handle.
        out.value = HandleType.GROUP_CALL_LOCATOR;
        return OK;
    }
}
