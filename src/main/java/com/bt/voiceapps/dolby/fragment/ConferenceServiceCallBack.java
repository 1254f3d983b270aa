/*
 * Operations a conference fragment can ask its host to do, including access to the conference
 * helper.
 */
package com.bt.voiceapps.dolby.fragment;

import com.bt.voiceapps.dolby.service.ConferenceHelper;

public interface ConferenceServiceCallBack {
	
	void leaveConference();
	void endConference();
	void showMinParticipantWarning();
	void showLongDurationWarning();
	ConferenceHelper getConferenceService();
    void showLeaveConferenceDialog();

}
