package com.bt.voiceapps.dolby.service;

/**
 * Interface defining the set of operations that can be performed on any given audio device.
 */
public interface AudioDevice {
    /**
     * Device type defined for Bluetooth device types.
     */
    int DVCCL_DEVICE_PHYSICAL_TYPE_BLUETOOTH = 0x1;
    /**
     * Device type defined for handset device types.
     */
    int DVCCL_DEVICE_PHYSICAL_TYPE_HANDSET = 0x2;
    /**
     * Device type defined for speakerphone device types.
     */
    int DVCCL_DEVICE_PHYSICAL_TYPE_SPEAKERPHONE = 0x3;

    /**
     * Mute mic on active device.
     *
     * @param mute true will mute, false will unmute.
     */
    void setMute(boolean mute);

    /**
     * Get the status of the device mic mute.
     *
     * @return true if mute, false if not mute.
     */
    boolean getMuteStatus();

    /**
     * Send dual tone multiple frequency (DTMF) digits to the active conference.
     *
     * @param digits sequence of digits to send.
     */
    void sendDtmf(String digits);
}
