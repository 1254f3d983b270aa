// Stand-in for the calling SDK's PropertyChangedEvent. The stand-in engine sends its property events
// with handle 0 (a null event), so listeners read the property itself.
package com.azure.android.communication.calling;

/**
 * A property of a call object changed.
 */
public final class PropertyChangedEvent {
    PropertyChangedEvent(long handle, boolean addRef) {
    }
}
