/*
 * Stand-in for the conferencing back end's stored state (accounts, meetings, live conferences,
 * lines, tokens and log entries), which ConferencingStubServer answers from. Rules: shared/server.md.
 */
package stubs.conferencing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The stand-in's state and the rules applied to it. Every entry point is synchronized; the server
 * calls {@link #tick()} before each request, and each hook calls it itself.
 */
final class StubStore {

    /** A request that ends in a status other than 200, with its JSON body. */
    static final class Fail extends RuntimeException {
        final int mStatus;
        final JsonObject mBody;

        Fail(int status, JsonObject body) {
            super(status + " " + body);
            mStatus = status;
            mBody = body;
        }
    }

    private static final String REGIONAL_URL = "http://127.0.0.2/";
    private static final List<String> WAITING = Arrays.asList("PENDING", "CALLING", "RINGING");
    private static final List<String> PHONE_TYPES = Arrays.asList("MEETME", "GLOBAL_ACCESS", "GLOBAL_ACCESS_MEETME", "HELPDESK");
    private static final List<String> EXIT_MODES = Arrays.asList("CHAIR_HANGUP", "LAST_PERSON_HANGUP");
    private static final List<String> DEVICES = Arrays.asList("DVCP", "MOBILE", "DESKTOP", "PSTN", "UNKNOWN");
    private static final List<String> CHAIR_ONLY = Arrays.asList("locked", "record", "customerReference", "exitMode", "presentationMode", "videoLayout");
    private static final String[] STRING_KEYS = {"conferenceId", "billingReference", "globalAccessUrl", "dialoutSupport", "topic",
            "participantPasscode", "chairPasscode", "videoBridgeType", "videoChairPin", "sipEnabled"};
    private static final String[] BOOLEAN_KEYS = {"internationalDialoutEnabled", "recordingEnabled", "webexEnabled", "dolbyEnabled",
            "customerReferenceEnabled", "minPartThresholdExtendable", "guestMuteOverrideEnabled", "videoEnabled", "waitingRoomEnabled", "acsEnabled"};

    static final class Account {
        String mId, mName, mChairEmail;
        boolean mSso, mRegional;
        final List<Mtg> mMeetings = new ArrayList<>();
    }

    /** A seeded meeting: its seed JSON with the defaults filled in. */
    static final class Mtg {
        Account mAccount;
        JsonObject mJson;
        String mId;

        String str(String key) {
            if (mJson.has(key))
                return mJson.get(key).getAsString();
            return key.equals("videoBridgeType") || key.equals("dialoutSupport") ? "NONE" : "";
        }

        boolean bool(String key) {
            return mJson.has(key) ? mJson.get(key).getAsBoolean() : key.equals("chairRequired");
        }
    }

    /** One conference's run state. Lines stay after a run ends, until the next run opens. */
    static final class Conf {
        Mtg mMtg;
        boolean mRunning, mActive, mLocked, mPresentation, mRecording;
        String mSessionId = "", mStarted = "";
        final Map<String, String> mProps = new LinkedHashMap<>();
        final List<Line> mLines = new ArrayList<>();
        final Set<Line> mMutedByAll = new HashSet<>();
        List<String> mSpeakers = new ArrayList<>();
    }

    static final class Line {
        String mUserId, mName, mPhone, mRole, mState, mDirection, mClientDevice, mLineType, mOwner;
        boolean mMuted, mOperator;
        long mRev, mSince;

        JsonObject toJson() {
            return obj("userId", mUserId, "name", mName, "phone", mPhone, "role", mRole, "state", mState, "direction", mDirection,
                    "muted", mMuted, "clientDevice", mClientDevice, "lineType", mLineType, "operatorRequest", mOperator);
        }
    }

    static final class RosterToken {
        Conf mConf;
        String mOwner;
        long mIssued;
        Line mLine;
    }

    private final String mSeedText;
    private final long mConnectDelayMs;
    private final boolean mRegionalOn;
    private final Random mRandom = new Random();

    private final Map<String, Mtg> mMeetings = new LinkedHashMap<>();
    private final Map<String, Mtg> mCodes = new HashMap<>();
    private final List<Account> mAccounts = new ArrayList<>();
    private final Set<String> mSsoIdentities = new HashSet<>();
    private final Map<String, Conf> mConfs = new HashMap<>();
    // Keyed by caller key + "\n" + conferenceId.
    private final Map<String, String> mRoles = new HashMap<>();
    private final Map<String, Line> mBindings = new HashMap<>();
    private final Map<String, Long> mCursors = new HashMap<>();
    private final Map<String, String> mSsoEmails = new HashMap<>();
    private final Map<String, Long> mSsoExpiry = new HashMap<>();
    private final Map<String, RosterToken> mRosterTokens = new LinkedHashMap<>();
    private final List<JsonObject> mLog = new ArrayList<>();
    private int mNextUserId, mTxn, mSessions;
    private long mRev;

    StubStore(String seedText, long connectDelayMs, boolean regionalOn) {
        mSeedText = seedText;
        mConnectDelayMs = connectDelayMs;
        mRegionalOn = regionalOn;
        reset();
    }

    /** Reloads the seed and drops all runs, callers, tokens and log entries. */
    synchronized void reset() {
        mMeetings.clear();
        mCodes.clear();
        mAccounts.clear();
        mSsoIdentities.clear();
        mConfs.clear();
        mRoles.clear();
        mBindings.clear();
        mCursors.clear();
        mSsoEmails.clear();
        mSsoExpiry.clear();
        mRosterTokens.clear();
        mLog.clear();
        mNextUserId = 1001;
        JsonObject seed = JsonParser.parseString(mSeedText).getAsJsonObject();
        JsonObject defaults = seed.getAsJsonObject("defaults");
        for (JsonElement ae : seed.getAsJsonArray("accounts")) {
            JsonObject a = ae.getAsJsonObject();
            Account acct = new Account();
            acct.mId = a.get("id").getAsString();
            acct.mName = a.get("name").getAsString();
            acct.mChairEmail = a.get("chairEmail").getAsString();
            acct.mSso = a.has("sso") && a.get("sso").getAsBoolean();
            acct.mRegional = a.has("region") && a.get("region").getAsString().equals("regional");
            for (JsonElement me : a.getAsJsonArray("meetings")) {
                Mtg m = new Mtg();
                m.mAccount = acct;
                m.mJson = me.getAsJsonObject().deepCopy();
                for (String key : new String[]{"acsNumber", "videoHost", "homeCountryCode", "pstn"})
                    if (!m.mJson.has(key) && defaults.has(key))
                        m.mJson.add(key, defaults.get(key));
                JsonObject branding = defaults.has("branding") ? defaults.getAsJsonObject("branding").deepCopy() : new JsonObject();
                if (m.mJson.has("branding"))
                    for (Map.Entry<String, JsonElement> e : m.mJson.getAsJsonObject("branding").entrySet())
                        branding.add(e.getKey(), e.getValue());
                m.mJson.add("branding", branding);
                // The first meeting uses the account's codes.
                if (acct.mMeetings.isEmpty()) {
                    m.mJson.addProperty("chairPasscode", a.get("chairCode").getAsString());
                    m.mJson.addProperty("participantPasscode", a.get("participantCode").getAsString());
                }
                m.mId = m.str("conferenceId");
                if (mMeetings.put(m.mId, m) != null)
                    throw new IllegalStateException("duplicate conferenceId " + m.mId);
                for (String code : new String[]{m.str("chairPasscode"), m.str("participantPasscode")})
                    if (mCodes.put(code, m) != null)
                        throw new IllegalStateException("duplicate code " + code);
                if (m.mJson.has("exitMode") && !EXIT_MODES.contains(m.str("exitMode")))
                    throw new IllegalStateException("unknown exitMode " + m.str("exitMode"));
                for (JsonElement c : m.mJson.getAsJsonObject("pstn").getAsJsonArray("countries"))
                    for (JsonElement n : c.getAsJsonObject().getAsJsonArray("numbers"))
                        if (!PHONE_TYPES.contains(n.getAsJsonObject().get("type").getAsString()))
                            throw new IllegalStateException("unknown number type " + n);
                acct.mMeetings.add(m);
            }
            mAccounts.add(acct);
        }
        for (JsonElement e : seed.getAsJsonArray("ssoIdentities"))
            mSsoIdentities.add(e.getAsString().toLowerCase());
    }

    /** Applies the due line transitions: ringing, admission, and release of held lines. */
    synchronized void tick() {
        long now = System.currentTimeMillis();
        for (Conf conf : mConfs.values()) {
            if (!conf.mRunning)
                continue;
            for (Line l : conf.mLines) {
                if (l.mState.equals("CALLING") && now >= l.mSince + mConnectDelayMs / 2)
                    setState(l, "RINGING");
                if (WAITING.contains(l.mState) && now >= l.mSince + mConnectDelayMs)
                    admit(conf, l);
            }
            releaseHeld(conf);
        }
    }

    // ---- REST endpoints (server.md §4) ----

    synchronized JsonObject find(boolean regionalListener, String caller, String passcode, String email, String redirected,
                                 String ssoToken, String host) {
        if (passcode == null)
            throw fail(400, "BAD_REQUEST", "passcode missing");
        Mtg m = mCodes.get(passcode);
        if (m == null)
            throw invalidPasscode();
        releaseDisconnected(caller);
        if (mRegionalOn && m.mAccount.mRegional != regionalListener) {
            if (regionalListener || redirected != null)
                throw invalidPasscode();
            throw new Fail(301, meetingResult(obj("redirectUrl", REGIONAL_URL)));
        }
        boolean chair = passcode.equals(m.str("chairPasscode"));
        Account a = m.mAccount;
        if (chair && a.mSso) {
            if (!a.mChairEmail.equalsIgnoreCase(ssoEmail(ssoToken)))
                throw new Fail(307, meetingResult(obj("redirectUrl", "http://" + host + "/sso/authorize?account=" + a.mId
                        + "&login_hint=" + URLEncoder.encode(a.mChairEmail, StandardCharsets.UTF_8),
                        "reasonCode", "REQUIRES_SSO", "Meeting", obj("chairperson", true))));
        } else if (chair && !a.mChairEmail.equalsIgnoreCase(email)) {
            throw invalidPasscode();
        }
        mRoles.put(key(caller, m.mId), chair ? "CHAIR" : "ATTENDEE");
        return meetingResult(obj("Meeting", meetingView(m, chair)));
    }

    synchronized JsonObject findAll(String passcode, String email) {
        Mtg m = mCodes.get(passcode);
        if (m == null || !passcode.equals(m.str("chairPasscode"))
                || !m.mAccount.mSso && email != null && !email.isEmpty() && !email.equalsIgnoreCase(m.mAccount.mChairEmail))
            throw invalidPasscode();
        JsonArray results = new JsonArray();
        for (Mtg x : m.mAccount.mMeetings)
            results.add(obj("Meeting", meetingView(x, true)));
        return obj("MeetingAllResult", obj("txnid", txn(), "MeetingResult", results));
    }

    synchronized JsonObject ssoLogin(String caller, String ssoToken) {
        String email = ssoEmail(ssoToken);
        if (email == null)
            throw fail(401, "UNAUTHORIZED", "unknown or expired SSO token");
        for (Account a : mAccounts) {
            if (a.mSso && a.mChairEmail.equalsIgnoreCase(email)) {
                for (Mtg m : a.mMeetings)
                    mRoles.put(key(caller, m.mId), "CHAIR");
                return meetingResult(obj("Meeting", meetingView(a.mMeetings.get(0), true)));
            }
        }
        throw new Fail(400, meetingResult(obj("reasonCode", "SSO_NOT_CHAIR")));
    }

    synchronized JsonObject branding(String c, String brandingKey) {
        JsonObject branding = conf(c).mMtg.mJson.getAsJsonObject("branding");
        JsonObject result = obj("txnid", txn());
        if (brandingKey != null && branding.has(brandingKey))
            result.add("Branding", obj("brandingKey", brandingKey, "brandedValue", branding.get(brandingKey).getAsString()));
        return obj("BrandingResult", result);
    }

    synchronized JsonObject pstnNumbers(String caller, String c) {
        Conf conf = conf(c);
        String token = issueRosterToken(conf, caller, null);
        JsonObject pstn = conf.mMtg.mJson.getAsJsonObject("pstn");
        JsonArray countries = new JsonArray();
        for (JsonElement ce : pstn.getAsJsonArray("countries")) {
            JsonObject country = ce.getAsJsonObject();
            JsonArray phones = new JsonArray();
            for (JsonElement ne : country.getAsJsonArray("numbers")) {
                JsonObject n = ne.getAsJsonObject();
                phones.add(obj("type", n.get("type"), "Raw", obj("phoneType", n.get("label")), "Formatted", obj("number", n.get("number"))));
            }
            countries.add(obj("code", country.get("code"), "name", country.get("name"), "Phone", phones));
        }
        return obj("PSTNJoinResult", obj("txnid", txn(), "PSTN", obj("Country", countries,
                "rosterTokenPrefix", pstn.get("rosterTokenPrefix"), "rosterToken", token, "rosterTokenSuffix", pstn.get("rosterTokenSuffix"))));
    }

    synchronized JsonObject log(String caller, String body) {
        JsonElement json;
        try {
            json = JsonParser.parseString(body);
        } catch (JsonParseException e) {
            json = null;
        }
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("LogEntry") || !json.getAsJsonObject().get("LogEntry").isJsonObject())
            throw fail(400, "BAD_REQUEST", "body must hold a LogEntry object");
        JsonObject in = json.getAsJsonObject().getAsJsonObject("LogEntry");
        JsonObject entry = obj("time", Instant.now().toString(), "caller", caller);
        for (String k : new String[]{"level", "client", "message"})
            if (in.has(k))
                entry.add(k, in.get(k));
        entry.addProperty("raw", body);
        mLog.add(entry);
        return controlResult("");
    }

    /** DELETE /v1/session: releases all of the caller's bindings; roles stay. */
    synchronized JsonObject endSession(String caller) {
        mBindings.keySet().removeIf(k -> k.startsWith(caller + "\n"));
        return controlResult("");
    }

    synchronized JsonObject state(String caller, String c, boolean complete) {
        Conf conf = conf(c);
        String k = key(caller, c);
        Line me = mBindings.get(k);
        // A delta holds the lines changed since this caller's previous delta; full replies keep the cursor.
        Long cursor = complete ? null : mCursors.get(k);
        JsonArray users = new JsonArray();
        for (Line l : conf.mLines)
            if (cursor == null || l.mRev > cursor)
                users.add(l.toJson());
        if (!complete)
            mCursors.put(k, mRev);
        JsonObject conference = conferenceJson(conf);
        conference.add("User", users);
        return obj("ConferenceResult", obj("txnid", txn(), "complete", String.valueOf(complete),
                "Me", me == null ? null : me.toJson(), "Conference", conference, "Speaker", speakers(conf)));
    }

    synchronized JsonObject start(String caller, String c) {
        Conf conf = conf(c);
        releaseDisconnected(caller);
        openRun(conf);
        if (isChair(caller, conf) || !conf.mMtg.bool("chairRequired"))
            activate(conf);
        return controlResult("");
    }

    synchronized JsonObject terminate(String caller, String c) {
        Conf conf = conf(c);
        requireChair(caller, conf);
        if (conf.mRunning)
            end(conf);
        return controlResult("");
    }

    synchronized JsonObject rollcall(String caller, String c) {
        Conf conf = conf(c);
        requireChair(caller, conf);
        conf.mProps.merge("rollcallCount", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
        return controlResult("");
    }

    /** PUT property/name; force skips the role check (the setProperty hook). */
    synchronized JsonObject property(String caller, String c, String name, String value, boolean force) {
        Conf conf = conf(c);
        if (value == null)
            throw fail(400, "BAD_REQUEST", "propertyValue missing");
        if (!force && CHAIR_ONLY.contains(name))
            requireChair(caller, conf);
        switch (name) {
            case "locked":
                conf.mLocked = bool(value);
                break;
            case "record":
                if (!conf.mMtg.bool("recordingEnabled"))
                    throw fail(403, "FORBIDDEN", "recording not enabled");
                conf.mRecording = bool(value);
                break;
            case "presentationMode":
                muteAll(conf, bool(value));
                break;
            case "asn":
                conf.mProps.put(name, String.valueOf(bool(value)));
                break;
            case "exitMode":
                if (!EXIT_MODES.contains(value))
                    throw fail(400, "BAD_REQUEST", "unknown exitMode");
                // fall through
            case "autoBreakdown":
            case "minPartThreshold":
            case "customerReference":
            case "videoLayout":
                conf.mProps.put(name, value);
                break;
            default:
                throw notFound();
        }
        releaseHeld(conf);
        return controlResult("");
    }

    /** GET join/sip (VoIP) or join/video: a new line bound to the caller. */
    synchronized JsonObject join(String caller, String c, boolean video) {
        Conf conf = conf(c);
        Mtg m = conf.mMtg;
        if (video ? !m.bool("videoEnabled") : !(m.bool("acsEnabled") || m.str("sipEnabled").equals("microsoft") || m.bool("dolbyEnabled")))
            throw fail(403, "FORBIDDEN", "not enabled for this meeting");
        boolean chair = isChair(caller, conf);
        Line l = addLine(conf, chair ? "CHAIR" : "ATTENDEE", video ? "VIDEO" : "SIP", "UNKNOWN", "INBOUND", "",
                chair ? m.mAccount.mName : "", "PENDING");
        bind(caller, conf, l);
        String token = issueRosterToken(conf, caller, l);
        if (video)
            return obj("VideoJoinResult", obj("txnid", txn(), "Video", obj("baseUrl", "https://" + m.str("videoHost") + "/webapp/?conference=" + c)));
        JsonArray address = new JsonArray();
        address.add(obj("uri", "sip:" + c + "@acs.stub.test", "phoneNumber", m.str("acsNumber")));
        return obj("SIPJoinResult", obj("txnid", txn(), "SIP", obj("conferenceId", c, "sessionId", conf.mSessionId, "sipType", "ACS",
                "uri", "sip:" + c + "@sip.stub.test", "rosterToken", token, "Acs", obj("userToken", acsToken()), "Address", address)));
    }

    /** POST user: dial me (self=true) or, with protocol=sip, a SIP invite. */
    synchronized JsonObject dialout(String caller, String c, boolean sip, String self, String phone, String role, String name) {
        Conf conf = conf(c);
        Mtg m = conf.mMtg;
        if (sip) {
            requireChair(caller, conf);
            if (phone == null || name == null)
                throw fail(400, "BAD_REQUEST", "phone and name required");
            return controlResult(addLine(conf, "ATTENDEE", "VIDEO", "UNKNOWN", "OUTBOUND", phone, name, "CALLING").mUserId);
        }
        if (phone == null)
            throw fail(400, "BAD_REQUEST", "phone missing");
        String r = role == null ? "ATTENDEE" : role;
        if (r.equals("CHAIR") && !isChair(caller, conf))
            throw fail(403, "FORBIDDEN", "chair only");
        int dash = phone.indexOf('-');
        String home = m.str("homeCountryCode");
        String country = dash < 0 ? home : phone.substring(0, dash);
        boolean blocked = m.mJson.has("dialoutBlockedPrefixes")
                && m.mJson.getAsJsonArray("dialoutBlockedPrefixes").contains(new JsonPrimitive(country));
        if (m.str("dialoutSupport").equals("NONE") || !m.bool("internationalDialoutEnabled") && !country.equals(home) || blocked)
            throw fail(405, "COUNTRY_BLOCKED", "dial-out not allowed to " + country);
        Line l = addLine(conf, r, "PSTN", "PSTN", "OUTBOUND", "+" + country + phone.substring(dash + 1), name == null ? "" : name, "CALLING");
        if ("true".equals(self))
            bind(caller, conf, l);
        return controlResult(l.mUserId);
    }

    synchronized JsonObject eject(String caller, String c, String userId, boolean leaveRunning) {
        Conf conf = conf(c);
        Line l = line(conf, userId);
        requireOwnOrChair(caller, conf, l);
        leave(conf, l, leaveRunning);
        return controlResult(userId);
    }

    /** PUT (or DELETE, for operator) user/{u}/property/{name}. */
    synchronized JsonObject userProperty(String caller, String c, String userId, String name, String value, boolean delete) {
        Conf conf = conf(c);
        Line l = line(conf, userId);
        requireOwnOrChair(caller, conf, l);
        switch (name) {
            case "mute":
                boolean mute = bool(value);
                if (!mute && conf.mPresentation && !conf.mMtg.bool("guestMuteOverrideEnabled") && !isChair(caller, conf))
                    throw fail(403, "FORBIDDEN", "mute all is on");
                l.mMuted = mute;
                break;
            case "name":
                if (value == null)
                    throw fail(400, "BAD_REQUEST", "propertyValue missing");
                l.mName = value;
                break;
            case "clientDevice":
                if (!DEVICES.contains(value))
                    throw fail(400, "BAD_REQUEST", "unknown clientDevice");
                l.mClientDevice = value;
                break;
            case "operator":
                l.mOperator = !delete;
                break;
            default:
                throw notFound();
        }
        touch(l);
        return controlResult(userId);
    }

    // ---- Hooks (server.md §6) ----

    synchronized String pstnCall(String dialString, String callerId) {
        tick();
        String s = dialString.replace("%23", "#").replaceFirst("^tel:", "");
        int cut = s.indexOf(",,");
        String code = cut < 0 ? "" : s.substring(cut + 2).replace("#", "");
        Mtg m = mCodes.get(code);
        if (m == null || !dialInNumbers(m).contains(normalise(s.substring(0, cut))))
            throw fail(404, "NOT_FOUND", "no meeting for " + dialString);
        Conf conf = conf(m.mId);
        boolean chair = code.equals(m.str("chairPasscode"));
        Line l = addLine(conf, chair ? "CHAIR" : "ATTENDEE", "PSTN", "PSTN", "INBOUND", callerId, callerId, "PENDING");
        RosterToken newest = null;
        for (RosterToken t : mRosterTokens.values())
            if (t.mConf == conf && t.mLine == null && t.mIssued > System.currentTimeMillis() - 600_000)
                newest = t;
        if (newest != null)
            claim(newest, l);
        return l.mUserId;
    }

    synchronized void dtmf(String c, String userId, String digits) {
        tick();
        Conf conf = conf(c);
        Line l = line(conf, userId);
        JsonObject pstn = conf.mMtg.mJson.getAsJsonObject("pstn");
        String d = digits;
        String prefix = pstn.get("rosterTokenPrefix").getAsString(), suffix = pstn.get("rosterTokenSuffix").getAsString();
        if (d.startsWith(prefix))
            d = d.substring(prefix.length());
        if (d.endsWith(suffix))
            d = d.substring(0, d.length() - suffix.length());
        RosterToken t = mRosterTokens.get(d);
        if (t != null && t.mConf == conf && t.mLine == null)
            claim(t, l);
    }

    synchronized String addParty(String c, String role, String lineType, String name, String phone) {
        tick();
        return addLine(conf(c), role, lineType, lineType.equals("PSTN") ? "PSTN" : "UNKNOWN", "INBOUND", phone, name, "PENDING").mUserId;
    }

    synchronized void hangUp(String c, String userId) {
        tick();
        Conf conf = conf(c);
        leave(conf, line(conf, userId), false);
    }

    synchronized void reject(String c, String userId) {
        tick();
        Conf conf = conf(c);
        setState(line(conf, userId), "FAILED");
    }

    synchronized void setSpeakers(String c, List<String> userIds) {
        tick();
        conf(c).mSpeakers = new ArrayList<>(userIds);
    }

    synchronized void setProperty(String c, String name, String value) {
        tick();
        property(null, c, name, value, true);
    }

    synchronized String issueSsoToken(String email) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++)
            token.append(Character.forDigit(mRandom.nextInt(16), 16));
        mSsoEmails.put(token.toString(), email);
        mSsoExpiry.put(token.toString(), System.currentTimeMillis() + 3_600_000);
        return token.toString();
    }

    /** The SSO page's sign-in: a token for a listed identity, otherwise null. */
    synchronized String ssoSignIn(String email) {
        return email != null && mSsoIdentities.contains(email.toLowerCase()) ? issueSsoToken(email) : null;
    }

    /** Snapshot of a conference as §3.3 sends it, with every line. */
    synchronized JsonObject conference(String c) {
        tick();
        Conf conf = conf(c);
        JsonObject o = conferenceJson(conf);
        JsonArray users = new JsonArray();
        for (Line l : conf.mLines)
            users.add(l.toJson());
        o.add("User", users);
        o.add("Speaker", speakers(conf));
        return o;
    }

    synchronized List<JsonObject> logEntries() {
        return new ArrayList<>(mLog);
    }

    // ---- Rules ----

    private Conf conf(String c) {
        Mtg m = c == null ? null : mMeetings.get(c);
        if (m == null)
            throw notFound();
        return mConfs.computeIfAbsent(c, k -> {
            Conf conf = new Conf();
            conf.mMtg = m;
            conf.mProps.put("exitMode", m.mJson.has("exitMode") ? m.str("exitMode") : "LAST_PERSON_HANGUP");
            conf.mProps.put("customerReference", "");
            return conf;
        });
    }

    private Line line(Conf conf, String userId) {
        for (Line l : conf.mLines)
            if (l.mUserId.equals(userId))
                return l;
        throw notFound();
    }

    /** Opens a run unless one is going: new sessionId, no lines, no bindings to the conference. */
    private void openRun(Conf conf) {
        if (conf.mRunning)
            return;
        conf.mRunning = true;
        conf.mSessionId = "S" + (++mSessions);
        conf.mLines.clear();
        conf.mSpeakers.clear();
        conf.mMutedByAll.clear();
        mBindings.keySet().removeIf(k -> k.endsWith("\n" + conf.mMtg.mId));
    }

    private void end(Conf conf) {
        conf.mRunning = conf.mActive = conf.mLocked = conf.mPresentation = conf.mRecording = false;
        conf.mStarted = "";
        for (Line l : conf.mLines)
            setState(l, "DISCONNECTED");
    }

    private void activate(Conf conf) {
        if (conf.mActive)
            return;
        conf.mActive = true;
        conf.mStarted = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    private Line addLine(Conf conf, String role, String lineType, String device, String direction, String phone, String name, String state) {
        openRun(conf);
        Line l = new Line();
        l.mUserId = String.valueOf(mNextUserId++);
        l.mRole = role;
        l.mLineType = lineType;
        l.mClientDevice = device;
        l.mDirection = direction;
        l.mPhone = phone == null ? "" : phone;
        l.mName = name == null ? "" : name;
        l.mState = state;
        l.mSince = System.currentTimeMillis();
        l.mMuted = !role.equals("CHAIR") && (conf.mPresentation || conf.mMtg.bool("muteOnEntry"));
        if (l.mMuted && conf.mPresentation)
            conf.mMutedByAll.add(l);
        touch(l);
        conf.mLines.add(l);
        return l;
    }

    /** Connects a due line, or holds a non-chair one while locked or waiting for a chair. */
    private void admit(Conf conf, Line l) {
        boolean chair = l.mRole.equals("CHAIR");
        setState(l, !chair && (conf.mLocked || needsChair(conf)) ? "ON_HOLD" : "CONNECTED");
        if (l.mState.equals("CONNECTED") && (chair || !conf.mMtg.bool("chairRequired")))
            activate(conf);
    }

    private void releaseHeld(Conf conf) {
        for (Line l : conf.mLines)
            if (l.mState.equals("ON_HOLD"))
                admit(conf, l);
    }

    private boolean needsChair(Conf conf) {
        if (!conf.mMtg.bool("chairRequired"))
            return false;
        for (Line l : conf.mLines)
            if (l.mRole.equals("CHAIR") && l.mState.equals("CONNECTED"))
                return false;
        return true;
    }

    /** A line leaves; with leaveRunning false the run may end (last line, or chair under CHAIR_HANGUP). */
    private void leave(Conf conf, Line l, boolean leaveRunning) {
        if (!live(l))
            return;
        setState(l, "DISCONNECTED");
        if (!leaveRunning && (conf.mLines.stream().noneMatch(StubStore::live)
                || l.mRole.equals("CHAIR") && "CHAIR_HANGUP".equals(conf.mProps.get("exitMode"))))
            end(conf);
    }

    private void muteAll(Conf conf, boolean on) {
        conf.mPresentation = on;
        if (on) {
            for (Line l : conf.mLines) {
                if (live(l) && !l.mRole.equals("CHAIR") && !l.mMuted) {
                    l.mMuted = true;
                    touch(l);
                    conf.mMutedByAll.add(l);
                }
            }
        } else {
            for (Line l : conf.mMutedByAll) {
                l.mMuted = false;
                touch(l);
            }
            conf.mMutedByAll.clear();
        }
    }

    /** Binds a line to a caller, replacing (and dropping) the caller's older line. */
    private void bind(String caller, Conf conf, Line l) {
        l.mOwner = caller;
        Line old = mBindings.put(key(caller, conf.mMtg.mId), l);
        if (old != null && old != l)
            leave(conf, old, true);
    }

    private void releaseDisconnected(String caller) {
        mBindings.entrySet().removeIf(e -> e.getKey().startsWith(caller + "\n") && !live(e.getValue()));
    }

    private String issueRosterToken(Conf conf, String owner, Line line) {
        String token;
        do {
            token = String.valueOf(100000 + mRandom.nextInt(900000));
        } while (mRosterTokens.containsKey(token));
        RosterToken t = new RosterToken();
        t.mConf = conf;
        t.mOwner = owner;
        t.mIssued = System.currentTimeMillis();
        t.mLine = line;
        mRosterTokens.put(token, t);
        return token;
    }

    private void claim(RosterToken t, Line l) {
        t.mLine = l;
        bind(t.mOwner, t.mConf, l);
    }

    private Set<String> dialInNumbers(Mtg m) {
        Set<String> numbers = new HashSet<>();
        for (JsonElement c : m.mJson.getAsJsonObject("pstn").getAsJsonArray("countries"))
            for (JsonElement n : c.getAsJsonObject().getAsJsonArray("numbers"))
                numbers.add(normalise(n.getAsJsonObject().get("number").getAsString()));
        return numbers;
    }

    /** As the app dials a number: "(digits)" groups and whitespace removed. */
    private static String normalise(String number) {
        return number.replaceAll("\\(\\d*\\)", "").replaceAll("\\s", "");
    }

    private String ssoEmail(String token) {
        Long expiry = token == null ? null : mSsoExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis() ? mSsoEmails.get(token) : null;
    }

    private boolean isChair(String caller, Conf conf) {
        return "CHAIR".equals(mRoles.get(key(caller, conf.mMtg.mId)));
    }

    private void requireChair(String caller, Conf conf) {
        if (!isChair(caller, conf))
            throw fail(403, "FORBIDDEN", "chair only");
    }

    private void requireOwnOrChair(String caller, Conf conf, Line l) {
        if (!caller.equals(l.mOwner) && !isChair(caller, conf))
            throw fail(403, "FORBIDDEN", "not your line");
    }

    private void setState(Line l, String state) {
        if (!state.equals(l.mState)) {
            l.mState = state;
            touch(l);
        }
    }

    private void touch(Line l) {
        l.mRev = ++mRev;
    }

    private static boolean live(Line l) {
        return !l.mState.equals("DISCONNECTED") && !l.mState.equals("FAILED");
    }

    private static String key(String caller, String c) {
        return caller + "\n" + c;
    }

    private boolean bool(String value) {
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
            throw fail(400, "BAD_REQUEST", "expected true or false");
        return Boolean.parseBoolean(value);
    }

    // ---- JSON ----

    private JsonObject meetingView(Mtg m, boolean chair) {
        JsonObject o = new JsonObject();
        for (String k : STRING_KEYS)
            o.addProperty(k, m.str(k));
        for (String k : BOOLEAN_KEYS)
            o.addProperty(k, m.bool(k));
        o.addProperty("chairperson", chair);
        if (!chair) {
            o.addProperty("chairPasscode", "");
            o.addProperty("videoChairPin", "");
        }
        return o;
    }

    private JsonObject conferenceJson(Conf conf) {
        Mtg m = conf.mMtg;
        JsonObject o = obj("conferenceId", m.mId, "sessionId", conf.mSessionId, "billingReference", m.str("billingReference"),
                "started", conf.mStarted, "entryAnnouncement", "TONE", "entryMode", "NORMAL", "exitAnnouncement", "TONE",
                "presentationMode", String.valueOf(conf.mPresentation), "recordingState", conf.mRecording ? "ACTIVE" : "INACTIVE",
                "muteOnEntry", m.bool("muteOnEntry"), "dialoutSupport", m.str("dialoutSupport"), "active", conf.mActive, "locked", conf.mLocked);
        for (Map.Entry<String, String> p : conf.mProps.entrySet())
            o.addProperty(p.getKey(), p.getValue());
        return o;
    }

    private JsonArray speakers(Conf conf) {
        JsonArray a = new JsonArray();
        for (Line l : conf.mLines)
            if (l.mState.equals("CONNECTED") && conf.mSpeakers.contains(l.mUserId))
                a.add(l.mUserId);
        return a;
    }

    private JsonObject meetingResult(JsonObject result) {
        result.addProperty("txnid", txn());
        return obj("MeetingResult", result);
    }

    JsonObject controlResult(String userId) {
        return obj("ControlResult", obj("txnid", txn(), "userId", userId));
    }

    Fail fail(int status, String code, String message) {
        return new Fail(status, obj("ControlResult", obj("txnid", txn(), "userId", "", "error", code, "message", message)));
    }

    Fail notFound() {
        return fail(404, "NOT_FOUND", "not found");
    }

    private Fail invalidPasscode() {
        return new Fail(404, meetingResult(obj("reasonCode", "INVALID_PASSCODE")));
    }

    private String txn() {
        return "stub-" + (++mTxn);
    }

    /** A JWT-shaped ACS user token whose payload holds exp, as the ACS token credential requires. */
    private String acsToken() {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The third part is 32 random bytes, not the HMAC-SHA256 over the encoded header and
        // payload that a real HS256 JWT carries, so the token decodes but its signature would not
        // check out.
        byte[] signature = new byte[32];
        mRandom.nextBytes(signature);
        String payload = "{\"skypeid\":\"stub\",\"exp\":" + (System.currentTimeMillis() / 1000 + 86400) + "}";
        return b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(signature);
    }

    /** Builds an object from key/value pairs; null values are left out (the app never gets JSON null). */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            String k = (String) keyValues[i];
            Object v = keyValues[i + 1];
            if (v instanceof JsonElement)
                o.add(k, (JsonElement) v);
            else if (v instanceof Boolean)
                o.addProperty(k, (Boolean) v);
            else if (v != null)
                o.addProperty(k, v.toString());
        }
        return o;
    }
}
