/*
 * Represents one conference participant, with Gson-exposed fields for identity, phone, role,
 * state, direction, mute, client device and line type. The talking and localName fields are local
 * only and are not exposed. Role and line-type strings are matched against the nested enums by
 * name to answer isChairperson, isVideoUser and isNameEditable. applyDeltas merges a partial
 * update into an existing instance, and equals compares the fields that change during a call, so
 * an update can be detected.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import android.util.Log;

import com.bt.voiceapps.dolby.database.model.ModelBase;
import com.bt.voiceapps.dolby.util.ValidationUtil;
import com.google.gson.annotations.Expose;

public class User extends ModelBase {

    @Expose
    private String userId;
    @Expose
    private String name;
    /**
     * These fields default to empty strings rather than null. applyDeltas skips empty values, so a
     * delta that omits them leaves the existing value in place.
     */
    @Expose
    private String phone = "";
    @Expose
    private String role = "";
    @Expose
    private String state = "";
    @Expose
    private String direction = "";
    @Expose
    private Boolean muted;
    @Expose
    private String clientDevice = ClientDevice.UNKNOWN.name();
    @Expose
    private String lineType = LineType.UNKNOWN.name();

    private boolean talking;
    private String localName;

    public String getUserId() {

        return userId;
    }

    public void setUserId(String userId) {

        this.userId = userId;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getPhone() {

        return phone;
    }

    public void setPhone(String phone) {

        this.phone = phone;
    }

    public String getRole() {

        return role;
    }

    public void setRole(String role) {

        this.role = role;
    }

    public String getState() {

        return state;
    }

    public void setState(String state) {

        this.state = state;
    }

    public String getDirection() {

        return direction;
    }

    public void setDirection(String direction) {

        this.direction = direction;
    }

    /**
     * A missing mute flag reads as false. Use isMutedSet to tell an unknown state apart from
     * unmuted.
     */
    public Boolean getMuted() {

        if(muted == null){

            return false;
        } else {

            return muted;
        }
    }

    public boolean isMutedSet() {
        return muted != null;
    }

    public void setMuted(Boolean muted) {

        this.muted = muted;
    }

    public Boolean getTalking() {

        return talking;
    }

    public void setTalking(boolean talking){

        this.talking = talking;
    }

    public String getClientDevice() {

        return clientDevice;
    }

    public void setClientDevice(String clientDevice) {

        this.clientDevice = clientDevice;
    }

    /**
     * Enum for connection states.
     */
    public static enum State{
        PENDING,
        CALLING,
        RINGING,
        ANSWERED,
        ON_HOLD,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        WITH_OPERATOR,
        TRANSFERED
    };

    /**
     * Enum for user roles.
     */
    public static enum Role {
        CHAIR,
        ATTENDEE,
        SYSTEM,
    };

    /**
     * Enum for client devices.
     */
    public static enum ClientDevice{
        DVCP,
        MOBILE,
        DESKTOP,
        PSTN,
        UNKNOWN
    };

    /**
     * Enum for lineType - e.g. PSTN or SIP
     */
    public static enum LineType {
        PSTN,
        SIP,
        VIDEO,
        VIDEO_CONTROL,
        VIDEO_VIEW_ONLY,
        UNKNOWN
    };

    /**
     * Role.valueOf is case-sensitive and throws on any unknown text, including the default empty
     * role. That case is logged and treated as not chair, so a role of lower-case chair returns
     * false.
     */
    public boolean isChairperson() {
        boolean chair = false;
        if (role != null) {
            try {
                Role userRole = Role.valueOf(role);
                chair = Role.CHAIR.equals(userRole);
            } catch (Exception e) {
                Log.w("BTMeetMe","User::isChairperson Unrecognised user role " + role);
            }
        }

        return chair;
    }

    public String getLineType() {

        return lineType;
    }

    public void setLineType(String lineType) {

        this.lineType = lineType;
    }

    public String getLocalName() {
        return localName == null ? "" : localName;
    }

    /**
     * A non-empty local name wins. Otherwise the server name is returned, and that may be null.
     */
    public String getPresentationName() {
        return getLocalName().length() > 0 ? localName : name;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    /**
     * Besides userId, only name, talking, muted and state are compared; phone, role, direction,
     * device and line type are ignored. A null name or state on this side makes the result false.
     */
    @Override
    public boolean equals(Object o) {
        // Are they the same object? This might be used in Lists
        if (this == o) {
            return true;
        }

        // If it's not an instance of User, then what are we comparing against? Assume not equal
        // Will return false on null object too
        if (!(o instanceof User)) {
            return false;
        }

        // Are userIds present, and if so, are they the same - assume not equal if not
        User rhs = (User) o;
        // A null userId on this side makes every other instance unequal, even a copy; only the
        // identity check above can still return true.
        if ((this.userId == null) || (!this.userId.equals(rhs.userId))) {
            return false;
        }

        // Continue to compare all attributes which might have changed - assume not equal if any different
        return ((this.name != null) && (this.name.equals(rhs.name)) &&
                (this.talking == rhs.talking) &&
                (this.muted == rhs.muted) &&
                (this.state != null) && (this.state.equals(rhs.state)));
    }

    public boolean isNameEditable() {

        // The name is editable when it is null, empty or equal to the phone, but a name equal to
        // the phone stays fixed on the VIDEO line type. For example, name and phone both 555 give
        // true on SIP, false on VIDEO and true on VIDEO_CONTROL.
        if ((this.name == null) || (this.name.length() < 1) || ((this.name.equals(this.phone) && !LineType.VIDEO.name().equals(lineType)))) {
            return true;
        }
        return false;
    }

    public boolean isVideoUser() {

        // Any of the three video line types counts. PSTN, SIP and UNKNOWN do not.
        return (LineType.VIDEO.name().equals(lineType) || (LineType.VIDEO_CONTROL.name().equals(lineType)) || LineType.VIDEO_VIEW_ONLY.name().equals(lineType));
    }

    public boolean isSipUser() {

        // SIP participants are recognised by a phone field that ValidationUtil accepts as an
        // email, not by lineType.
        return ValidationUtil.isValidEmail(this.phone);
    }

    /*
    Merge deltas from a delta object, do not overwrite with null/blank fields.
    NB: DO NOT overwrite display name which may have been edited locally, use separate
    mechanism for that purpose.
     */
    public void applyDeltas(User deltas) {

        // userId, clientDevice, lineType, talking and localName are never changed here.
        if (deltas == null) {
            return;
        }
        if (deltas.name != null && !deltas.name.isEmpty()) {
            this.name = deltas.name;
        }
        if (deltas.phone != null && !deltas.phone.isEmpty()) {
            this.phone = deltas.phone;
        }
        if (deltas.role != null && !deltas.role.isEmpty()) {
            this.role = deltas.role;
        }
        if (deltas.state != null && !deltas.state.isEmpty()) {
            this.state = deltas.state;
        }
        if (deltas.direction != null && !deltas.direction.isEmpty()) {
            this.direction = deltas.direction;
        }
        // Unlike the strings, muted is applied whenever it is present, so a delta can explicitly
        // set false.
        if (deltas.muted != null) {
            this.muted = deltas.muted;
        }
    }
}
