// Stand-in for the calling SDK's ParticipantsUpdatedEvent. The stand-in engine sends no participant
// events, so a wrapper built from a handle holds empty lists.
package com.azure.android.communication.calling;

import java.util.Collections;
import java.util.List;

/**
 * Remote participants joined or left a call.
 */
public final class ParticipantsUpdatedEvent {
    ParticipantsUpdatedEvent(long handle, boolean addRef) {
    }

    /** The participants who joined. */
    public List<RemoteParticipant> getAddedParticipants() {
        return Collections.emptyList();
    }

    /** The participants who left. */
    public List<RemoteParticipant> getRemovedParticipants() {
        return Collections.emptyList();
    }
}
