// Stand-in for the calling SDK's ProjectedObjectEventHandlerCache: keeps each handle's listeners so a
// rebuilt wrapper can attach them again.
package com.azure.android.communication.calling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProjectedObjectEventHandlerCache {
    private static final Map<String, List<Object>> sHandlers = new HashMap<>();

    private ProjectedObjectEventHandlerCache() {
    }

    /** Records a listener for an event of a handle. */
    static synchronized void addEventHandler(Object owner, long handle, String event, Object listener) {
        sHandlers.computeIfAbsent(handle + ":" + event, key -> new ArrayList<>()).add(listener);
    }

    /** Forgets one occurrence of a listener. */
    static synchronized void removeEventHandler(Object owner, long handle, String event, Object listener) {
        List<Object> listeners = sHandlers.get(handle + ":" + event);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns a copy of the listeners recorded for an event of a handle. A copy, because restoring
     * them re-adds each one while the caller iterates.
     */
    @SuppressWarnings("unchecked")
    static synchronized <T> List<T> getEventHandlers(Object owner, long handle, String event) {
        List<Object> listeners = sHandlers.get(handle + ":" + event);
        return listeners != null ? new ArrayList<>((List<T>) listeners) : new ArrayList<>();
    }
}
