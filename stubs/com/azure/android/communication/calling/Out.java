// Stand-in for the calling SDK's Out holder, which carries a native call's output value back.
package com.azure.android.communication.calling;

final class Out<T> {
    T value;
}
