/*
 * Lists every analytics event as an enum constant with four values: a section name, a base code,
 * an optional link and an action flag. OmnitureTag reads these when it is built. The section goes
 * into its attribute map, the constant's name becomes the tag name, and the base code plus link
 * form its state. Every constant with a null link has action false, and every constant with a link
 * has action true.
 */
package com.bt.voiceapps.dolby.omniture;

public class OmnitureBaseTags {

    public static enum Tags {
        /**
         * Arguments are section, base code, link and action. A null link makes the state the base
         * code alone, here Setup_PersonalDetails.
         */
        OMMeetMeSetupPersonalDetails("Setup", "Setup_PersonalDetails", null, false),
        /**
         * With a link, the state joins base code and link with a colon, giving
         * Setup_AddChairpersonCode:SaveAccount.
         */
        OMSetupAddChairpersonCodeSaveAccountClicked("Setup", "Setup_AddChairpersonCode", "SaveAccount", true),
        OMSetupAddChairpersonCodeSkipClicked("Setup", "Setup_AddChairpersonCode", "Skip", true),
        OMJoinChairpersonStartClicked("Join", "Join_Chairperson", "Start", true),
        OMJoinStart("Join", "Join_Start", null, false),
        OMJoinContinueClicked("Join", "Join_Continue", "Continue", true),
        OMJoinInvalidDetails("Join", "Join_InvalidDetails", null, false),
        OMJoinOptions("Join", "Join_Options", null, false),
        /**
         * Several constants share the base code Join_Options and differ only by link, so the Voip,
         * DialOut and DialIn constants still produce distinct states.
         */
        OMJoinVoipClicked("Join", "Join_Options", "Voip", true),
        OMJoinDialOutClicked("Join", "Join_Options", "DialOut", true),
        OMErrorUnableToConnectToServer("Error", "Error_UnableToConnectToServer", null, false),
        OMErrorDialoutBlocked("Error", "Error_DialoutBlocked", null, false),
        OMErrorInvalidPasscode("Error", "Error_InvalidPasscode", null, false),
        OMJoinDialInClicked("Join", "Join_Options", "DialIn", true),
        OMJoinWifi("Join", "Join_Wifi", null, false),
        OMJoinData("Join", "Join_Data", null, false),
        OMEndChairpersonDialInClicked("End", "End_Chairperson", "DialIn", true),
        OMEndParticipantDialInClicked("End", "End_Participant", "DialIn", true),
        OMEndChairpersonVoipClicked("End", "End_Chairperson", "Voip", true),
        OMEndParticipantVoipClicked("End", "End_Participant", "Voip", true),
        OMEndChairpersonDialOutClicked("End", "End_Chairperson", "DialOut", true),
        OMEndParticipantDialOutClicked("End", "End_Participant", "DialOut", true),
        OMInCallChairperson("InCall", "InCall_Chairperson", null, false),
        OMInCallParticipant("InCall", "InCall_Participant", null, false),
        OMInCallControlLockMeetingClicked("InCall", "InCall_Control", "LockMeeting", true),
        OMInCallControlOperatorClicked("InCall", "InCall_Control", "Operator", true),
        OMInCallUnpromptedDisconnect("InCall", "InCall_UnpromptedDisconnect", null, false),
        OMEndCallQualityLikeClicked("EndCall", "End_CallQuality", "Like", true),
        OMEndCallQualityDislikeClicked("EndCall", "End_CallQuality", "Dislike", true),
        OMHelpFAQ("Help", "Help_FAQ", null, false),
        OMHelpContactSupport("Help", "Help_ContactSupport", null, false),
        OMHelpFeedback("Help", "Help_Feedback", null, false),
        OMGeneralCrashDetected("General", "General_CrashDetected", null, false);

        /**
         * Set once by the constructor and only read through the getters below.
         */
        private String section;
        private String basecode;
        private String link;
        private boolean action;

        Tags(String section, String basecode, String link, boolean action) {
            this.section = section;
            this.basecode = basecode;
            this.link = link;
            this.action = action;
        }

        public String getSection() {
            return section;
        }

        public String getBasecode() {
            return basecode;
        }

        /**
         * May return null, and OmnitureTag checks for that before joining it to the base code.
         */
        public String getLink() {
            return link;
        }

        /**
         * True exactly for the constants that carry a link.
         */
        public boolean isAction() {
            return action;
        }

    }

}
