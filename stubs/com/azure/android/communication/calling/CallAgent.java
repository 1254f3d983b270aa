// Stand-in for the calling SDK's CallAgent: places calls on the stand-in engine (NativeLibrary).
package com.azure.android.communication.calling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.azure.android.communication.common.CommunicationIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Places calls for one identity.
 */
public final class CallAgent {
    private final String mDisplayName;
    private final List<CallsUpdatedListener> mCallsUpdatedListeners = new ArrayList<>();

    CallAgent(String displayName) {
        mDisplayName = displayName;
    }

    /** Adds a listener told on the main thread when a call is added or removed. */
    public void addOnCallsUpdatedListener(CallsUpdatedListener listener) {
        mCallsUpdatedListeners.add(listener);
    }

    /**
     * Starts a call to the participants. The call comes back CONNECTING; every event, this agent's
     * included, arrives later on the main looper, so the caller can attach its listeners first.
     */
    public Call startCall(Context context, List<CommunicationIdentifier> participants, StartCallOptions options) {
        List<String> targets = new ArrayList<>();
        for (CommunicationIdentifier participant : participants) {
            targets.add(IdentifierHelpers.toMRI(participant));
        }
        AudioOptions audioOptions = options.getAudioOptions();
        String alternateId = options.getAlternateCallerId() != null ? IdentifierHelpers.toMRI(options.getAlternateCallerId()) : null;
        long handle = NativeLibrary.startCall(mDisplayName, targets, alternateId, audioOptions != null && audioOptions.isMuted());
        Call call = ProjectedObjectCache.getOrCreate(handle, ModelClass.Call, Call.class, true);

        new Handler(Looper.getMainLooper()).post(() -> notifyCallsUpdated(Collections.singletonList(call), Collections.emptyList()));
        call.addOnStateChangedListener(event -> {
            if (call.getState() == CallState.DISCONNECTED) {
                notifyCallsUpdated(Collections.emptyList(), Collections.singletonList(call));
            }
        });
        return call;
    }

    /** Releases the agent: its listeners are told nothing more. */
    public void dispose() {
        mCallsUpdatedListeners.clear();
    }

    private void notifyCallsUpdated(List<Call> added, List<Call> removed) {
        CallsUpdatedEvent event = new CallsUpdatedEvent(added, removed);
        for (CallsUpdatedListener listener : new ArrayList<>(mCallsUpdatedListeners)) {
            listener.onCallsUpdated(event);
        }
    }
}
