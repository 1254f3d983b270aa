// Stand-in for the calling SDK's ModelClass: names the kind of object behind a native handle.
package com.azure.android.communication.calling;

enum ModelClass {
    AudioOptions,
    Call,
    CallEndReason,
    CallerInfo,
    DeviceManager,
    GroupCallLocator,
    IncomingCall,
    InternalTokenProvider,
    LocalVideoStream,
    LocalVideoStreamsUpdatedEvent,
    ParticipantsUpdatedEvent,
    PropertyChangedEvent,
    RemoteParticipant,
    VideoDeviceInfo,
    VideoDevicesUpdatedEvent,
    VideoOptions
}
