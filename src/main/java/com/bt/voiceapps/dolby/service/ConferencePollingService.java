/*
 * Polls the conferencing API on a background thread for one conference's state, roster and
 * properties, caches them through the data manager and announces changes by local broadcast.
 * startPolling starts a thread that clears the cache and then loops: it sends one asynchronous
 * request, waits up to about a minute for the callback to clear requestInProgress, then decides
 * whether the next request is full or a delta. The success callback merges deltas into the cached
 * roster, marks speakers as talking, rewrites the roster only when it differs, and stores
 * non-empty property values. A DISCONNECTED or FAILED state, or 30 seconds without a good poll,
 * stops the loop and invalidates the session. Subclasses supply meUserUpdated, which is called
 * when the me-user first appears in each run.
 */
package com.bt.voiceapps.dolby.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceStateResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Conference;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class responsible for polling the BT conferencing service to get information relating to the
 * conference. Upon information being returned to this service, it will update the cached roster
 * and conference properties.
 * <p>
 * This will also handle broadcast messages for changes in the conference and user statuses.
 */
public abstract class ConferencePollingService {

    /**
     * Broadcast actions. A state broadcast carries the new state under EXTRA_NEW_STATE, and the
     * user list broadcast carries no extras.
     */
    public static final String CONFERENCE_STATE_FILTER = "com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER";
    public static final String USERLIST_CHANGED_FILTER = "com.bt.voiceapps.dolby.service.USERLIST_CHANGED_FILTER";
    public static final String EXTRA_NEW_STATE = "EXTRA_NEW_STATE";
    // Polling intervals in milliseconds
    private static final int POLLING_SLEEP_INTERVAL = 1000;
    /**
     * With one-second sleeps, the loop gives up waiting for a callback after 60 checks, which is
     * about 60 seconds, and then sends the next request.
     */
    private static final int MAX_WAIT_CYCLES = 60;
    /**
     * Each callback sleeps this long before clearing requestInProgress, so consecutive requests
     * are at least a second apart.
     */
    private static final int RESPONSE_THROTTLE = 1000;
    /**
     * A full request is made whenever counter % 15 == 0. For example, counters 1 to 14 ask for
     * deltas and 15 asks for the full roster.
     */
    private static final int FULL_REQUEST_FREQUENCY = 15; // number of cycles between full refresh
    /**
     * The static block sets the zone to GMT, so the literal 'Z' in a start time such as
     * 2000-01-01T10:00:00Z is read as UTC.
     */
    public static SimpleDateFormat ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // not thread safe
    private static final List<User> EMPTY_USER_LIST;

    static {
        ConferencePollingService.ISO8601_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        EMPTY_USER_LIST = new ArrayList<>();
    }

    private Context mCtx;
    private DataManager mDataManager;
    private BTConferencingAPI mBTConfAPI;

    /**
     * The last state broadcast. It is reset to null at thread start, so the first non-null state
     * of each run is always broadcast.
     */
    private String mConferenceState;
    private User meUser;
    /**
     * When non-null, its name is copied onto the polled roster entry whose user id matches the
     * me-user.
     */
    private User.LineType meLineType;

    /**
     * Epoch milliseconds of the conference start. It stays below 1 until a parse succeeds, so
     * parsing is retried on every poll. run() does not reset it.
     */
    private long mConferenceStartTime;
    /**
     * Time of the last non-null success. The failure callback declares the link dead once
     * FAILED_POLL_INTERVAL has passed since this time.
     */
    private long mLastGoodPoll;

    /**
     * Checked only between requests, so a stop takes effect after the current request completes or
     * times out. Volatile, as stopPolling and the callbacks set it from other threads.
     */
    private volatile boolean mPolling;

    /**
     * Makes sure the LOCKED-on-entry state is reported at most once per polling run.
     */
    private boolean lockedStateOnEntryUpdated;

    private Logger mLog = LogUtil.getLogger();

    /**
     * The length of time in milliseconds that we permit getting no responses from conf API before
     * we declare the conference dead
     */
    public static long FAILED_POLL_INTERVAL = 30 * 1000;

    /**
     * Constructor to initialise the conference attributes taking into consideration the application
     * context, the data manager to gather and update the database as well as conferencing specific
     * details such as the device joining the conference and it's attributes.
     *
     * @param activity   Current android activity
     * @param meLineType The line type of the user joining the conference, may be null
     */
    public ConferencePollingService(Activity activity, User.LineType meLineType) {
        // The constructor needs the activity's application to be a DolbyApplication, or the cast
        // throws.
        mCtx = activity.getBaseContext();
        DolbyApplication dolbyApplication = (DolbyApplication) activity.getApplication();
        mDataManager = dolbyApplication.getDataManager();
        mBTConfAPI = dolbyApplication.getBTConferencingAPI();

        this.meLineType = meLineType;
    }

    // Without a line type
    public ConferencePollingService(Activity activity) {
        // With no line type, roster entries are never given a lineType.
        this(activity, null);
    }

    //region ConferencePollingService public functions
    public void startPolling(String ref) {
        // Each call starts a new thread, and that thread resets the shared fields and clears the
        // cached users and properties.
        startRosterPollingThread(ref);
    }

    public void stopPolling() {
        // Only clears the flag. The loop sees it after the current request's wait ends, and the
        // thread then deletes the cached users and properties.
        mPolling = false;
    }

    public User getMeUser() {
        return meUser;
    }

    public long getConferenceStartTimeMs() {
        return mConferenceStartTime;
    }

    /**
     * mPolling is set inside the new thread's run, so this can still return false just after
     * startPolling returns.
     */
    public boolean isPolling() {
        return mPolling;
    }

    /**
     * Null until the first state of the current run has been broadcast.
     */
    public String getLastConferenceState() {
        return mConferenceState;
    }
    //endregion

    //region private functions

    /**
     * Will run in a thread that will poll the conference, and then delays for a polling interval
     * then polls again.
     *
     * @param ref Reference code for the conference
     */
    private void startRosterPollingThread(final String ref) {
        new Thread() {

            // Becomes false after the first cycle that sees CONNECTED. That cycle triggers one
            // immediate extra full request.
            private boolean forceFullRequest = true;
            private boolean fullRequest;
            // Set before each request and cleared by the callback or by the wait timeout. The loop
            // below waits on it. Volatile, as the callbacks clear it on another thread.
            private volatile boolean requestInProgress;

            public void run() {

                mLog.debug("ConferencePollingService::startRosterPollingThread");
                // Starting the clock here gives the first request a full 30-second grace period
                // before failures count as a dead link.
                mLastGoodPoll = System.currentTimeMillis();
                mPolling = true;
                mConferenceState = null;
                meUser = null;
                lockedStateOnEntryUpdated = false;

                int counter = 0;
                fullRequest = true; // do a full update first time

                // The roster is compared against an empty cache, so the first non-empty roster
                // always counts as changed and is broadcast.
                mDataManager.deleteAllUsers();
                mDataManager.deleteAllProperties();

                while (mPolling) {
                    // Set before the call, because the callback may run before the wait loop below
                    // starts.
                    requestInProgress = true;

                    // A full request returns the whole roster, and a delta request returns only
                    // changed users, which are merged below.
                    mBTConfAPI.getConferenceState(ref, fullRequest, new Callback<ConferenceStateResponse>() {

                        @Override
                        public void failure(RetrofitError error) {

                            mLog.warn("ConferencePollingService::ConferenceState poll failed ", error.getMessage());

                            // If the last poll was successful less than 30 seconds ago, just retry.
                            // Otherwise, treat it as the link has disappeared
                            if ((mLastGoodPoll + FAILED_POLL_INTERVAL) < System.currentTimeMillis()) {
                                // For example, with the last good poll at t=0, a failure at t=20s
                                // just retries after the throttle, while a failure at t=31s
                                // broadcasts FAILED, stops polling and invalidates the session.
                                mLog.warn("ConferencePollingService::ConferenceState poll failed, timeout exceeded");
                                updateConferenceState(ConferenceHelper.CONFERENCE_STATE_FAILED);
                                mPolling = false;
                                invalidateSession();
                            }

                            // Sleeping on the callback thread holds requestInProgress true, which
                            // spaces retries at least a second apart.
                            try {
                                Thread.sleep(RESPONSE_THROTTLE);
                            } catch (Exception sleepEx) {
                                // none
                            }

                            requestInProgress = false;
                        }

                        @Override
                        public void success(ConferenceStateResponse state, Response response) {
                            // A null body is not counted as a good poll and skips the throttle
                            // sleep, so repeated nulls can still run into the 30-second failure
                            // window.
                            if (state == null) {
                                mLog.info("ConferencePollingService::Conference update returned null");
                            } else {
                                mLastGoodPoll = System.currentTimeMillis();

                                // The result and its conference are dereferenced without null
                                // checks.
                                Conference pollConference = state.getConferenceResult().getConference();

                                List<User> pollUserList = pollConference.getUser();

                                List<User> cachedUserList = mDataManager.getAllUsers();

                                List<String> pollSpeakerList = state.getConferenceResult().getSpeaker();

                                User me = state.getConferenceResult().getMe();

                                // Stays null when the me-user has an empty state, and
                                // updateConferenceState then ignores it.
                                String newConferenceState = null;
                                if (me != null) {
                                    // action when me-user status is found...
                                    if (meUser == null) {
                                        // Only the first me-user of a run is kept and reported.
                                        // Later polls do not replace it.
                                        meUser = me;
                                        meUserUpdated(me);
                                    }
                                    if (me.getState() != null && me.getState().length() > 0) {
                                        newConferenceState = me.getState();
                                    }
                                    if (meLineType != null && pollUserList != null && me.getUserId() != null) {
                                        for (User user : pollUserList) {
                                            if (user != null) {
                                                if (me.getUserId().equals(user.getUserId())) {
                                                    // set lineType property in me-user
                                                    user.setLineType(meLineType.name());
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Use conference active/inactive state...
                                    // inactive?
                                    if (pollConference.isActive() == false) {
                                        // Without a me entry, the state comes only from the
                                        // conference's active flag.
                                        newConferenceState = ConferenceHelper.CONFERENCE_STATE_INACTIVE;
                                    } else {
                                        newConferenceState = ConferenceHelper.CONFERENCE_STATE_ACTIVE;
                                    }
                                }

                                // Overrides the state from the me-user. For example, joining a
                                // locked conference while PENDING broadcasts LOCKED once, but not
                                // if CONNECTED was already reached.
                                if (lockedStateOnEntryUpdated == false && pollConference.isLocked() != null && pollConference.isLocked()) {
                                    if (ConferenceHelper.CONFERENCE_STATE_CONNECTED.equals(mConferenceState) == false) {
                                        // entered when conference is already locked
                                        lockedStateOnEntryUpdated = true;
                                        newConferenceState = ConferenceHelper.CONFERENCE_STATE_LOCKED;
                                    }
                                }

                                updateConferenceState(newConferenceState);

                                // Once disconnected or failed, stop processing and polling
                                if (!ConferenceHelper.CONFERENCE_STATE_DISCONNECTED.equals(newConferenceState) &&
                                        !ConferenceHelper.CONFERENCE_STATE_FAILED.equals(newConferenceState)) {

                                    if (mConferenceStartTime < 1) {

                                        try {

                                            // Any parse failure is swallowed, leaving the start
                                            // time at 0 so the next poll tries again.
                                            Date started = ConferencePollingService.ISO8601_FORMAT.parse(pollConference.getStarted());
                                            mConferenceStartTime = started.getTime();
                                        } catch (Exception e) {

                                        }
                                    }

                                    if (cachedUserList == null) {
                                        cachedUserList = EMPTY_USER_LIST;
                                    }

                                    if (pollUserList == null) {
                                        // no user list
                                        pollUserList = EMPTY_USER_LIST;
                                    }

                                    // In delta mode, a second getAllUsers call supplies the list
                                    // that deltas are merged into, while cachedUserList keeps the
                                    // earlier result for the comparison below.
                                    if (!fullRequest) {
                                        // Convert list of deltas back into full list
                                        if (pollUserList.size() > 0) {

                                            // The deltas are copied because pollUserList is
                                            // reassigned to the cached roster on the next line.
                                            List<User> deltaUserList = new ArrayList<>(pollUserList);
                                            pollUserList = mDataManager.getAllUsers();
                                            for (User deltaUser : deltaUserList) {
                                                boolean userFound = false;
                                                for (User user : pollUserList) {
                                                    // Matching is by user id, so a delta whose id is
                                                    // null never matches and is appended as a new user.
                                                    if (deltaUser.getUserId() != null
                                                            && deltaUser.getUserId().equals(user.getUserId())) {
                                                        user.applyDeltas(deltaUser);
                                                        userFound = true;
                                                    }
                                                }
                                                if (userFound == false) {
                                                    pollUserList.add(deltaUser);
                                                }
                                            }
                                        } else {
                                            // An empty delta means no changes, so the current
                                            // cached roster is reused as the polled roster.
                                            pollUserList = mDataManager.getAllUsers();
                                        }

                                    }

                                    if (pollSpeakerList == null) {
                                        pollSpeakerList = new ArrayList<>();
                                    }
                                    // The talking flag is recomputed on every poll, so a user
                                    // missing from the speaker list is set to not talking.
                                    for (User pollUser : pollUserList) {
                                        if (pollUser != null) {
                                            pollUser.setTalking(pollSpeakerList.contains(pollUser.getUserId()));
                                        }
                                    }

                                    // Update userList
                                    boolean userListDiffers = false;
                                    // The lists differ when their sizes differ, or when a cached
                                    // user has no polled user with the same id, or that user is
                                    // not equal. A cached user with a null id counts as not found.
                                    if (cachedUserList.size() != pollUserList.size()) {
                                        userListDiffers = true;
                                    } else {
                                        // Need to loop through each old and new object and check for differences
                                        for (User cachedUser : cachedUserList) {
                                            boolean userFound = false;
                                            for (User polledUser : pollUserList) {
                                                if (cachedUser.getUserId() != null
                                                        && cachedUser.getUserId().equals(polledUser.getUserId())) {
                                                    if (!cachedUser.equals(polledUser)) {
                                                        userListDiffers = true;
                                                    }
                                                    userFound = true;
                                                    break;
                                                }
                                            }
                                            if (userListDiffers == false && userFound == false) {
                                                userListDiffers = true;
                                            }
                                            if (userListDiffers) {
                                                break;
                                            }
                                        }
                                    }

                                    // Writes the roster and sends the user list broadcast only
                                    // when a difference was found.
                                    if (userListDiffers == true) {
                                        updateRosterCache(pollUserList, cachedUserList);
                                    }

                                    // Conference Properties
                                    updateConferenceProperty(ConferenceHelper.PROPERTY_RECORDING_STATE, pollConference.getRecordingState());
                                    // The mute-all property is taken from the conference's
                                    // presentation mode.
                                    updateConferenceProperty(ConferenceHelper.PROPERTY_MUTE_ALL_STATE, pollConference.getPresentationMode());
                                    // isLocked returns a Boolean that may be null, and this check
                                    // avoids unboxing null.
                                    if (pollConference.isLocked() != null) {
                                        updateConferenceProperty(ConferenceHelper.PROPERTY_LOCK_STATE, Boolean.toString(pollConference.isLocked()));
                                    }
                                    updateConferenceProperty(ConferenceHelper.PROPERTY_BILLING_REF, pollConference.getCustomerReference());
                                    updateConferenceProperty(ConferenceHelper.PROPERTY_LONG_DURATION_WARNING, pollConference.getLongDuration());
                                    updateConferenceProperty(ConferenceHelper.PROPERTY_MIN_PART_WARNING, pollConference.getMinPartThreshold());
                                    updateConferenceProperty(ConferenceHelper.PROPERTY_EXIT_MODE, pollConference.getExitMode());

                                    if (me != null) {
                                        updateConferenceProperty(ConferenceHelper.PROPERTY_ME_USERID, me.getUserId());
                                        // The muted flag is stored only when the server included
                                        // it, so an earlier value stays otherwise.
                                        if (me.isMutedSet()) {
                                            updateConferenceProperty(ConferenceHelper.PROPERTY_ME_MUTED, Boolean.toString(me.getMuted()));
                                        }
                                    }

                                } else {
                                    // After DISCONNECTED or FAILED, nothing else is cached. The
                                    // cache is cleared when the thread leaves the loop.
                                    mPolling = false;
                                    invalidateSession();
                                }

                                try {
                                    Thread.sleep(RESPONSE_THROTTLE);
                                } catch (Exception sleepEx) {
                                    // none
                                }
                            }
                            // Cleared on every success path, including a null body, so the loop
                            // always moves on.
                            requestInProgress = false;
                        }
                    });


                    // Checks once a second, so noticing a finished callback can take up to a
                    // second more.
                    int requestWaitCycles = 0;
                    try {
                        while (requestInProgress) {
                            Thread.sleep(POLLING_SLEEP_INTERVAL);
                            // request timeout
                            requestWaitCycles++;
                            if (requestWaitCycles >= MAX_WAIT_CYCLES) {
                                mLog.warn("ConferencePollingService::ConferenceState poll timed out");
                                requestInProgress = false;
                            }
                        }
                    } catch (InterruptedException ex) {
                        // no action required
                    }

                    // The first time CONNECTED is seen, continue skips the counter, so the next
                    // request is full.
                    if (forceFullRequest) {
                        if (ConferenceHelper.CONFERENCE_STATE_CONNECTED.equals(mConferenceState)) {
                            // connected, so use full request for this cycle
                            forceFullRequest = false;
                            fullRequest = true;
                            continue;
                        }
                    }

                    // Request a full update every FULL_REQUEST_FREQUENCY cycles
                    counter++;
                    // The counter counts only the cycles that reach this line, so the forced extra
                    // request does not shift the every-15th-cycle schedule.
                    fullRequest = ((counter % FULL_REQUEST_FREQUENCY) == 0);
                }

                // Clearing again on exit leaves no stale roster or properties after polling stops.
                mDataManager.deleteAllUsers();
                mDataManager.deleteAllProperties();
            }
        }.start();
    }

    private void updateRosterCache(List<User> newUsers, List<User> oldUsers) {
        mDataManager.updateRosterCache(newUsers, oldUsers);
        conferenceUserListChanged();
    }

    /**
     * Null or empty values are skipped, so the previously stored value stays in place.
     */
    private void updateConferenceProperty(String name, String value) {
        if (value != null && value.length() >= 1) {
            mLog.debug(String.format("ConferencePollingService::updateConferenceProperty %s=%s", name, value));
            mDataManager.updateProperty(name, value);
        }
    }

    /**
     * Broadcasts only on a real change. Null is ignored, and so is a repeat of the current state.
     */
    private void updateConferenceState(String newConferenceState) {
        if (newConferenceState != null && !newConferenceState.equals(mConferenceState)) {
            mConferenceState = newConferenceState;
            conferenceStateChanged(newConferenceState);
        }
    }

    private void invalidateSession() {
        // The request is not waited for. Its result is only logged.
        mBTConfAPI.invalidateSession(new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse responseMsg, Response response) {
                mLog.info("ConferencePollingService::invalidateSession success");
            }

            @Override
            public void failure(RetrofitError error) {
                mLog.error("ConferencePollingService::invalidateSession failed");
            }
        });
    }

    private void conferenceStateChanged(String newState) {
        mLog.debug("ConferencePollingService::conferenceStateChanged " + newState);
        Intent intent = new Intent(CONFERENCE_STATE_FILTER);
        intent.putExtra(EXTRA_NEW_STATE, newState);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    private void conferenceUserListChanged() {
        mLog.debug("ConferencePollingService::conferenceUserListChanged");
        Intent intent = new Intent(USERLIST_CHANGED_FILTER);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Called from the success callback, not from the polling thread, when the first me-user of a
     * run arrives.
     */
    protected abstract void meUserUpdated(User meUser);
}
