/*
 * Holds one analytics event ready to send: a name, a state string, an action flag, its base enum
 * constant and a map of four attributes. Instances come only from TagBuilder, which takes a base
 * constant plus optional user, connection and call types. Its build method copies them in through
 * the private constructor. The setters are public, so any value can still be changed after build.
 */
package com.bt.voiceapps.dolby.omniture;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OmnitureTag implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Keys of the attribute map that the constructor fills.
     */
    public final static String CALLTYPE = "CallType";
    public final static String USERTYPE = "UserType";
    public final static String CONNECTIONTYPE = "ConnectionType";
    public final static String SECTION = "Section";

    private String name;
    private String state;
    private boolean action;
    private Map<String, Object> map;
    private OmnitureBaseTags.Tags baseTag = null;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isAction() {
        return action;
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }

    public void setBaseTag(OmnitureBaseTags.Tags tag) {
        baseTag = tag;
    }

    public OmnitureBaseTags.Tags getBaseTag() {
        return baseTag;
    }

    /**
     * The map always holds all four keys, and a type the builder never set is stored as null
     * rather than left out. For example,
     * TagBuilder(OMJoinVoipClicked).withCallType(CALLTYPE_VOIP).build() gives name
     * OMJoinVoipClicked, state Join_Options:Voip and action true. Its map is Section=Join,
     * CallType=Voip, UserType=null, ConnectionType=null.
     */
    private OmnitureTag(TagBuilder tb) {
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put(CALLTYPE, tb.callType);
        tagMap.put(USERTYPE, tb.userType);
        tagMap.put(CONNECTIONTYPE, tb.connectionType);
        // Throws NullPointerException if the builder was given a null base constant.
        tagMap.put(SECTION, tb.baseTag.getSection());
        this.setMap(tagMap);
        this.setName(tb.baseTag.name());
        this.setState(tb.baseTag.getLink() == null ?
                tb.baseTag.getBasecode() :
                tb.baseTag.getBasecode() + ":" + tb.baseTag.getLink());
        this.setAction(tb.baseTag.isAction());
        this.setBaseTag(tb.baseTag);
    }

    public static class TagBuilder {
        /**
         * Ready-made values for the with methods, which still accept any string, including null.
         */
        public static final String USERTYPE_NONE = "None";
        public static final String USERTYPE_CHAIRPERSON = "Chairperson";
        public static final String USERTYPE_PARTICIPANT = "Participant";
        public static final String CONNECTIONTYPE_NONE = "None";
        public static final String CONNECTIONTYPE_WIFI = "Wifi";
        public static final String CONNECTIONTYPE_DATA = "Data";
        public static final String CALLTYPE_NONE = "None";
        public static final String CALLTYPE_VOIP = "Voip";
        public static final String CALLTYPE_DIALOUT = "DialOut";
        public static final String CALLTYPE_DIALIN = "DialIn";

        private String userType;
        private String connectionType;
        private String callType;
        /**
         * Required by the only constructor; the three type fields are optional and stay null
         * unless set.
         */
        private final OmnitureBaseTags.Tags baseTag;

        public TagBuilder(OmnitureBaseTags.Tags bt) {
            baseTag = bt;
        }

        public TagBuilder withUserType(String userType) {
            this.userType = userType;
            return this;
        }

        public TagBuilder withConnectionType(String connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public TagBuilder withCallType(String callType) {
            this.callType = callType;
            return this;
        }

        /**
         * Each call makes a new tag from the builder's current values, so one builder can produce
         * several tags.
         */
        public OmnitureTag build() {
            return new OmnitureTag(this);
        }
    }
}
