// Stand-in for the calling SDK's DtmfTone.
package com.azure.android.communication.calling;

/**
 * A DTMF tone that can be sent in a call.
 */
public enum DtmfTone {
    ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE,
    A, B, C, D,
    POUND,
    STAR
}
