/*
 * Shows the screen after a call ends. It reads the launching intent's extras and sets the header,
 * rating prompt and button groups from the disconnect reason. It also shows only the rejoin routes
 * that current connectivity allows. A broadcast receiver, registered in onResume and removed in
 * onPause, recomputes those routes whenever connectivity, service state or mobile data usage
 * changes. Each join path first sends the optional like/dislike rating, then starts the next
 * activity and finishes this one. Back is handled the same way as joining another meeting.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.util.Constants;
import com.bt.voiceapps.dolby.util.NetworkUtil;

public class PostMeetingActivity extends Activity implements View.OnClickListener  {

    Button mConnectViaDialinBtn;
    Button mConnectViaDialoutBtn;
    Button mConnectViaVoipBtn;
    View mRejoinText;
    /**
     * The launching intent's extras, read once in onCreate, then edited in place by the navigation
     * methods before being forwarded.
     */
    Bundle mBundle;
    /**
     * Intent extra holding the name of a DisconnectReason constant. onResume parses it with
     * valueOf, so any other string throws IllegalArgumentException; when it is absent the layout
     * keeps its inflated state.
     */
    public static String EXTRA_DISCONNECTED = "com.bt.voiceapps.dolby.activity.EXTRA_DISCONNECTED";
    
    private BroadcastReceiver mReceiver;
    IntentFilter mFilter;

    ToggleButton mLikeBtn;
    ToggleButton mNotLikeBtn;
    /**
     * Read from the extras in onCreate; chooses the user type reported with the rating and
     * unprompted-disconnect tracking events.
     */
    boolean mIsChairperson = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.post_meeting);

        // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
        final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Button joinDifferentMeeting = (Button) findViewById(R.id.btnJoinOtherMeeting);
        Button joinDifferentMeeting2 = (Button) findViewById(R.id.btnJoinOtherMeeting2);
        mConnectViaDialinBtn = (Button) findViewById(R.id.btnJoinViaDialin);
        mConnectViaDialoutBtn = (Button) findViewById(R.id.btnJoinViaDialout);
        mConnectViaVoipBtn = (Button) findViewById(R.id.btnJoinViaVoip);
        mRejoinText =findViewById(R.id.rejoinOptions);

        mConnectViaDialinBtn.setOnClickListener(this);
        mConnectViaDialoutBtn.setOnClickListener(this);
        mConnectViaVoipBtn.setOnClickListener(this);
        joinDifferentMeeting.setOnClickListener(this);
        joinDifferentMeeting2.setOnClickListener(this);

        Button signOutBtn = (Button) findViewById(R.id.btn_sign_out);
        signOutBtn.setOnClickListener(this);
        
        // getExtras returns null when the intent carries none, so this activity must be started
        // with extras; the chairperson lookup below reads from them directly.
        mBundle = getIntent().getExtras();
        mLikeBtn = (ToggleButton) findViewById(R.id.likeButton);
        mNotLikeBtn = (ToggleButton) findViewById(R.id.notLikeButton);

        mIsChairperson = mBundle.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON, false);
        // Run here as well as from the receiver so the rejoin buttons match current connectivity
        // from the start, before any broadcast arrives.
        updateDisconnectButtonState();
        
        RadioGroup.OnCheckedChangeListener toggleChangeListener = new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Makes the group act as a single choice: the toggle whose id was checked stays on
                // and every other child is turned off, e.g. checking dislike clears like. Each
                // child is cast to ToggleButton, so the group must hold nothing else.
                for (int i = 0; i < group.getChildCount(); i++) {
                    ToggleButton view = (ToggleButton) group.getChildAt(i);
                    view.setChecked(view.getId() == checkedId);
                }
            }
            
        };

        RadioGroup btnGrp = (RadioGroup) findViewById(R.id.rateButtonRadioGroup);
        btnGrp.setOnCheckedChangeListener(toggleChangeListener);

        
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateDisconnectButtonState();
            }
        };
        
        // Built once here and reused by every onResume registration.
        mFilter = new IntentFilter();
        mFilter.addAction(Constants.ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
        mFilter.addAction(Constants.ANDROID_SERVICE_STATE_CHANGE);
        mFilter.addAction(Constants.ACTION_MOBILE_DATA_USAGE_UPDATE);
       
    }
    
    public enum DisconnectReason {
        USER_EXIT,
        CHAIR_TERMINATED, 
        UNPROMPTED_DISCONNECT,
        MOBILEDATA,
        EJECTED        
    }

    /**
     * Click handler for a rating toggle. It assumes the toggle's direct parent is the RadioGroup;
     * check() then fires the listener above, which syncs the toggles' checked state.
     */
    public void onToggle(View v) {
        RadioGroup group = (RadioGroup) v.getParent();
        group.check(v.getId());
    }

    /**
     * Tracks only when a rating was chosen. If like is checked the like tag is sent, otherwise
     * dislike; with neither checked nothing is sent, so leaving without rating records nothing.
     */
    private void sendFeedback() {
        if(mLikeBtn.isChecked() || mNotLikeBtn.isChecked()) {
            OmnitureTracker.track(new OmnitureTag.TagBuilder(mLikeBtn.isChecked() ? OmnitureBaseTags.Tags.OMEndCallQualityLikeClicked : OmnitureBaseTags.Tags.OMEndCallQualityDislikeClicked)
                    .withUserType(mIsChairperson ? "Chairperson" : "Participant")
                    .withConnectionType(NetworkUtil.isWifiNetworkAvailable(this) ? "Wifi" : "Data").build(),this);
        }
        
    }
    
    /**
     * Called from every onResume, so the same view state is rebuilt each time, and the analytics
     * and tracking calls in these cases fire again on each resume.
     */
    private void updateLayouts(DisconnectReason reason){
        TextView postMeetingHeader = (TextView)findViewById(R.id.postMeetingHeader);
        TextView rateText = (TextView)findViewById(R.id.rateText);
        View bottomBtnLayoutDisconnected = findViewById(R.id.bottomButtonLayoutDisconnected);
        View bottomBtnLayout = findViewById(R.id.bottomButtonLayout);
        RadioGroup rateBtnGrp = (RadioGroup)findViewById(R.id.rateButtonRadioGroup);
        switch (reason) {
        case CHAIR_TERMINATED:
        case EJECTED:
            Analytics.from(this).sendEvent(AnalyticEvent.EndParticipantChairmanTerminatedCall);

            postMeetingHeader.setText(R.string.meeting_ended);
            rateText.setText(R.string.rate_sound_qualtiy);
            rateBtnGrp.setVisibility(View.VISIBLE);
            bottomBtnLayout.setVisibility(View.VISIBLE);
            bottomBtnLayoutDisconnected.setVisibility(View.GONE);
            break;
        // Keeps the rating group but swaps the normal bottom buttons for the disconnected set.
        case UNPROMPTED_DISCONNECT:
            OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMInCallUnpromptedDisconnect)
                .withUserType(mIsChairperson ? "Chairperson" : "Participant")
                .withConnectionType(NetworkUtil.isWifiNetworkAvailable(this) ? "Wifi" : "Data").build(),this);

            postMeetingHeader.setText(R.string.disconnected_from_meeting_title);
            rateText.setText(R.string.rate_sound_qualtiy);
            rateBtnGrp.setVisibility(View.VISIBLE);
            bottomBtnLayout.setVisibility(View.GONE);
            bottomBtnLayoutDisconnected.setVisibility(View.VISIBLE);
            break;
        // Hides the rating group, replaces the rating prompt with a no-mobile message and uses the
        // disconnected button set.
        case MOBILEDATA:
            postMeetingHeader.setText(R.string.disconnected_from_meeting_title);
            rateText.setText(R.string.post_mtg_no_mobile);
            rateBtnGrp.setVisibility(View.GONE);
            bottomBtnLayout.setVisibility(View.GONE);
            bottomBtnLayoutDisconnected.setVisibility(View.VISIBLE);
            break;
        case USER_EXIT:
            Analytics.from(this).sendEvent(AnalyticEvent.InCallLeave);

            postMeetingHeader.setText(R.string.left_meeting);
            rateText.setText(R.string.rate_sound_qualtiy);
            rateBtnGrp.setVisibility(View.VISIBLE);
            bottomBtnLayout.setVisibility(View.VISIBLE);
            bottomBtnLayoutDisconnected.setVisibility(View.GONE);

            default:
                break;
        }
    }
    
    /**
     * Dial-out needs both the meeting's dial-out flag and the VoIP check, while dial-in and VoIP
     * each depend on one check. The rejoin caption hides only when all three are false, e.g.
     * dial-in false and VoIP false forces dial-out false, so the caption disappears.
     */
    private void updateDisconnectButtonState() {
    	
    	Meeting mtg = getIntent().getParcelableExtra(Meeting.EXTRA_MEETING);
    	// Without a meeting extra a fresh Meeting is used, so the dial-out check below never
    	// dereferences null.
    	if (mtg == null) {
    		mtg = new Meeting();
    	}
    	
    	boolean canDialIn = JoinMeetingOptionsFragment.canConnectViaDialin(this); 
    	
    	boolean canDialOut = mtg.isDialoutEnabled() && JoinMeetingOptionsFragment.canConnectViaVoip(this);
    	
    	boolean canUseVoip = JoinMeetingOptionsFragment.canConnectViaVoip(this);

        mConnectViaDialinBtn.setVisibility(canDialIn ? View.VISIBLE : View.GONE);
        mConnectViaDialoutBtn.setVisibility(canDialOut ? View.VISIBLE : View.GONE);
        mConnectViaVoipBtn.setVisibility(canUseVoip ? View.VISIBLE : View.GONE);
        mRejoinText.setVisibility((canDialIn || canDialOut || canUseVoip) ? View.VISIBLE : View.GONE);

    }
    
    /**
     * VoIP rejoin opens ACSActivity with the same extras minus the disconnect reason, so the new
     * screen does not receive it.
     */
    private void rejoinLastMtg(){
        sendFeedback();
        
        Intent intent = new Intent(this, ACSActivity.class);

        mBundle.remove(EXTRA_DISCONNECTED);
        intent.putExtras(mBundle);
        startActivity(intent);
        finish();

    }

    private void joinViaDialout() {
        sendFeedback();

        Intent intent = new Intent(this, MainActivity.class);
        // The start-fragment and reset-on-back keys are written into the shared bundle, which then
        // goes to MainActivity; finishing removes this screen from the back stack.
        mBundle.putString("com.bt.voiceapps.dolby.activity.EXTRA_START_FRAGMENT", FragmentId.FRAGMENT_DIAL_OUT.name());
        mBundle.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_RESET_FRAGMENTS_ON_BACK", true);
        mBundle.remove(EXTRA_DISCONNECTED);

        intent.putExtras(mBundle);
        startActivity(intent);
        finish();

    }
    
    private void joinViaDialIn() {
        sendFeedback();

        Intent intent = new Intent(this, MainActivity.class);
        mBundle.putString("com.bt.voiceapps.dolby.activity.EXTRA_START_FRAGMENT", FragmentId.FRAGMENT_DIAL_IN.name());
        mBundle.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_RESET_FRAGMENTS_ON_BACK", true);
        mBundle.remove(EXTRA_DISCONNECTED);

        intent.putExtras(mBundle);
        startActivity(intent);
        finish();

    }
    
    /**
     * Unlike the other routes, no extras are forwarded. NEW_TASK with CLEAR_TASK removes every
     * existing activity in the task before MainActivity starts.
     */
    private void startNewMtg(){
    	sendFeedback();
        
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.bt.voiceapps.dolby.action.JOIN_VIA_SIP");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();    		
    }
    
    /**
     * Clears stored chair details first, then opens MainActivity at the sign-in fragment; no
     * rating is sent on this route.
     */
    private void signOut(){
    	BTConferencingAuthHelper authHelper = new BTConferencingAuthHelper(this);
    	authHelper.clearChairDetails(false);
    	
    	
    	Intent intent = new Intent(this, MainActivity.class);
    	mBundle.putString("com.bt.voiceapps.dolby.activity.EXTRA_START_FRAGMENT", FragmentId.FRAGMENT_SIGNIN_MEETME.name());
        mBundle.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_RESET_FRAGMENTS_ON_BACK", true);
        mBundle.remove(EXTRA_DISCONNECTED);

        intent.putExtras(mBundle);
    	startActivity(intent);
    	finish();
    	
    }

    @Override
    public void onClick(View v) {
        // Both join-other-meeting buttons share one action.
        switch (v.getId()) {
        case R.id.btnJoinViaDialin:
        	joinViaDialIn();        	
            break;
        case R.id.btnJoinViaDialout:
        	joinViaDialout();
        	break;
        case R.id.btnJoinViaVoip:
        	rejoinLastMtg();
            break;
        case R.id.btnJoinOtherMeeting:
        case R.id.btnJoinOtherMeeting2:
        	startNewMtg();
        	break;
        case R.id.btn_sign_out:
        	signOut();
        	break;
        default:
            break;
        }

    }
    
    

    @Override
    protected void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        registerReceiver(mReceiver, mFilter);
        String disconnectReason = getIntent().getStringExtra(EXTRA_DISCONNECTED);
    
        if (disconnectReason != null)
            updateLayouts(DisconnectReason.valueOf(disconnectReason));
    
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }
    
    /**
     * Back does not return to the call; it starts a fresh task, like joining another meeting.
     */
    @Override
    public void onBackPressed() {
        startNewMtg();
    }
    
}
