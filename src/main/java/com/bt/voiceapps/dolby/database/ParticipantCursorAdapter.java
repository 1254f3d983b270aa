/*
 * Binds participant cursor rows to list items, turning each row into a User through
 * UserDao.buildUser and showing name, device icon, mute, speaking and chair indicators according
 * to whether the user is CONNECTED or DISCONNECTED. changeCursor counts connected and disconnected
 * rows before handing the cursor on. populateView uses those counts to show one disconnected
 * header at the row whose position equals the connected count, so it relies on connected rows
 * coming first. Chairperson actions (eject, mute toggle, name change, SIP rejoin) run through a
 * popup menu and click handlers that call the RosterListener or the conferencing API. Pending mute
 * requests are tracked per user id in a map shared by all rows.
 */
package com.bt.voiceapps.dolby.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User.ClientDevice;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User.LineType;
import com.bt.voiceapps.dolby.database.data.UserDao;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.bt.voiceapps.dolby.btconferencing.api.domain.User.State.CONNECTED;
import static com.bt.voiceapps.dolby.btconferencing.api.domain.User.State.DISCONNECTED;

public class ParticipantCursorAdapter extends CursorAdapter {
	/**
	 * Returned by getShortPresentationName when no usable name exists; that value becomes the name
	 * view's tag and is passed to ejectUser as the display name.
	 */
	private final static String UNKNOWN = "Unknown";

	/**
	 * Callbacks the host supplies for row actions; ejectUser is reached through a null-checked
	 * wrapper, while changeName and sipRejoin are called on the listener directly.
	 */
	public interface RosterListener {
		void ejectUser(String name, String userId);

		void changeName(long userId);

		void sipRejoin(String name, String number);
	}

	/**
	 * Views of one row, cached as the row's tag by newView so populateView needs no lookups; user
	 * holds the User last bound, and click handlers read it when they fire, so they act on whoever
	 * the row shows at that moment.
	 */
	private static class ViewHolder {
		protected final TextView name;
		protected final ImageView speakingIcon;
		protected final ImageView moreBtn;
		protected final PopupMenu popupMenu;
		protected final ImageView mutedIcon;
		protected final ImageView chairIcon;
		protected final TextView disconnectedHeader;
		protected final ImageView editNameBtn;
		protected final ImageView deviceTypeIcon;
		protected final MenuItem muteToggle;
		protected final ImageView sipReconnect;

		protected User user;

		public ViewHolder(TextView name, ImageView speakingIcon, ImageView moreBtn, PopupMenu popupMenu, ImageView mutedIcon, ImageView chairIcon, TextView disconnectedHeader, ImageView editNameBtn, ImageView deviceTypeIcon, ImageView sipReconnect) {
			this.name = name;
			this.speakingIcon = speakingIcon;
			this.moreBtn = moreBtn;
			this.popupMenu = popupMenu;
			this.mutedIcon = mutedIcon;
			this.chairIcon = chairIcon;
			this.disconnectedHeader = disconnectedHeader;
			this.editNameBtn = editNameBtn;
			this.deviceTypeIcon = deviceTypeIcon;
			this.sipReconnect = sipReconnect;

			// Works only because newView inflates participant_menu into the popup before building
			// the holder.
			this.muteToggle = popupMenu.getMenu().findItem(R.id.toggleMute);
		}
	}

	private BTConferencingAPI mBTConfAPI;
	/**
	 * Recomputed by changeCursor for each new cursor; mConnectedCount is also the cursor position
	 * of the first disconnected row.
	 */
	private int mConnectedCount;
	private int mDisconnectedCount;

	private final LayoutInflater mInflator;

	private boolean mChairperson;
	private String mConferenceId;
	private String mUserId;

	private RosterListener mRosterListener;
	private boolean inPresentationMode;

	/**
	 * Keyed by user id, true while a mute request for that user is pending; a missing entry or
	 * false lets the menu's mute item be enabled.
	 */
	private HashMap<String, Boolean> mMuteInProgress;
	private String mDisconnectText;
	private String mUnamedPSTNText;
	private String mNamedPSTNText;
	private String mUnnamedText;
	private String mShortLabel;
	private String mMuteText;
	private String mUnMuteText;
	private Resources mResources;
	private boolean mGuestMuteOverride;

	public ParticipantCursorAdapter(Context context, String conferenceId, Cursor cursor, boolean chairperson, boolean inPresentaionMode, boolean guestMuteOverride, String userId, RosterListener listener) {
		super(context, cursor, true);

		mMuteInProgress = new HashMap<String, Boolean>();

		mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mChairperson = chairperson;
		mConferenceId = conferenceId;
		DolbyApplication app = (DolbyApplication) context.getApplicationContext();
		mBTConfAPI = app.getBTConferencingAPI();
		mRosterListener = listener;
		inPresentationMode = inPresentaionMode;
		mGuestMuteOverride = guestMuteOverride;
		mUserId = userId;

		// Read once so binding does no resource lookups; the disconnect and PSTN strings are
		// format patterns filled by String.format when rows are bound.
		mDisconnectText = context.getString(R.string.meeting_participants_disconnected);
		mNamedPSTNText = context.getString(R.string.meeting_participants_named_pstn);
		mUnamedPSTNText = context.getString(R.string.meeting_participants_unnamed_pstn);
		mUnnamedText = context.getString(R.string.meeting_participants_unnamed);
		mShortLabel = context.getString(R.string.meeting_participants_short_pstn);
		mMuteText = context.getString(R.string.btn_mute);
		mUnMuteText = context.getString(R.string.btn_unmute);
		mResources = context.getResources();
	}

	/**
	 * Affects the mute item only the next time a row's popup menu is opened.
	 */
	public void updatePresentationMode(boolean inPresentation) {
		inPresentationMode = inPresentation;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// Rows are recycled, so populateView must reset every view it touches for the new row.
		populateView(view, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View listItem = mInflator.inflate(R.layout.participant_item, parent, false);

		TextView name = (TextView) listItem.findViewById(R.id.roster_name);
		ImageView speak = (ImageView) listItem.findViewById(R.id.roster_speaking);
		ImageView mute = (ImageView) listItem.findViewById(R.id.roster_muted);
		ImageView deviceType = (ImageView) listItem.findViewById(R.id.roster_device);
		ImageView chevron = (ImageView) listItem.findViewById(R.id.btnMore);
		ImageView editNameBtn = (ImageView) listItem.findViewById(R.id.roster_name_edit_btn);
		TextView disconnectedHeader = (TextView) listItem.findViewById(R.id.disconnectedHeader);
		ImageView chair = (ImageView) listItem.findViewById(R.id.roster_chair);

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuOverlapAnchor);
		// The theme wrapper applies the popup style; the menu is anchored to the chevron at its
		// end edge.
		PopupMenu popupMenu = new PopupMenu(ctw, chevron, Gravity.END);
		popupMenu.getMenuInflater().inflate(R.menu.participant_menu, popupMenu.getMenu());

		ImageView sipReconnect = (ImageView) listItem.findViewById(R.id.btnReconnectSip);
		sipReconnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The holder is read at click time, so the rejoin uses the user the row currently
				// shows; the "sip:" prefix is removed from the number before it is passed on.
				ViewHolder holder = (ViewHolder) listItem.getTag();
				String phone = holder.user.getPhone();
				if (phone != null) {
					mRosterListener.sipRejoin(holder.user.getPresentationName(), phone.replaceAll("sip:", ""));
				}
			}
		});
		listItem.setTag(new ViewHolder(name, speak, chevron, popupMenu, mute, chair, disconnectedHeader, editNameBtn, deviceType, sipReconnect));

		populateView(listItem, cursor);

		return listItem;
	}

	/**
	 * Forwards an eject request only when a listener was supplied.
	 */
	private void ejectUser(String displayName, String userId) {
		if (mRosterListener != null) {
			mRosterListener.ejectUser(displayName, userId);
		}
	}

	/**
	 * Reads the row at the cursor's current position into holder.user, then sets the views for a
	 * CONNECTED or DISCONNECTED state; any other state leaves the row's views as an earlier bind
	 * set them.
	 */
	private void populateView(final View view, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		holder.user = UserDao.buildUser(cursor);
		String state = holder.user.getState();
		final String userId = holder.user.getUserId();
		boolean isChairPerson = holder.user.isChairperson();

		holder.chairIcon.setVisibility(isChairPerson ? View.VISIBLE : View.INVISIBLE);

		// Set anew on each bind; the mute title and enabled state are worked out when the chevron
		// is tapped, so the menu reflects the user and pending requests at that moment.
		holder.moreBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.muteToggle.setTitle(holder.user.getMuted() ? mUnMuteText : mMuteText);

				Boolean muteInProgress = mMuteInProgress.get(holder.user.getUserId());
				// Mute is disabled in presentation mode or while a request for this user is
				// pending; for example an entry of true for "u7" greys the item for that user
				// only.
				holder.muteToggle.setEnabled(!inPresentationMode && (muteInProgress == null || !muteInProgress));

				holder.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.remove:
								// The name view's tag holds the short name set when the row was
								// bound as connected.
								ejectUser((String) holder.name.getTag(), holder.user.getUserId());
								return true;
							case R.id.toggleMute:
								// Mark the request pending before sending it, so reopening the
								// menu cannot start a second request for this user. The id is kept,
								// because the row may be bound to someone else before the answer.
								final String mutedUserId = holder.user.getUserId();
								mMuteInProgress.put(mutedUserId, true);
								holder.muteToggle.setEnabled(false);
								// Requests the opposite of the mute state the bound user currently
								// has.
								mBTConfAPI.muteMicrophone(mConferenceId, holder.user.getUserId(), !holder.user.getMuted(), new Callback<ConferenceControlResponse>() {
									@Override
									public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
										holder.muteToggle.setTitle(holder.user.getMuted() ? mUnMuteText : mMuteText);
										mMuteInProgress.put(mutedUserId, false);
									}

									@Override
									public void failure(RetrofitError error) {
										mMuteInProgress.put(mutedUserId, false);
									}
								});
								return true;
							default:
								return false;
						}
					}
				});
				holder.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					public void onDismiss(PopupMenu menu) {
						menu.dismiss();
					}
				});
				holder.popupMenu.show();
			}
		});

		// Connected rows get the full label, optional name editing, mute and speaking icons and,
		// for the chairperson, the menu button.
		if (CONNECTED.name().equals(state)) {
			holder.name.setText(Html.fromHtml(getPresentationName(holder.user)));
			// The short form is kept as the tag for the eject action.
			holder.name.setTag(getShortPresentationName(holder.user));
			if (holder.user.isNameEditable()) {
				final long id = holder.user.getId();
				OnClickListener nameClick = new OnClickListener() {
					@Override
					public void onClick(View v) {
						mRosterListener.changeName(id);
					}
				};
				holder.editNameBtn.setOnClickListener(nameClick);
				holder.name.setOnClickListener(nameClick);
				holder.editNameBtn.setVisibility(View.VISIBLE);
			} else {
				holder.editNameBtn.setVisibility(View.GONE);
				holder.name.setOnClickListener(null);
			}

			Boolean muted = holder.user.getMuted();
			holder.mutedIcon.setVisibility(muted ? View.VISIBLE : View.GONE);
			holder.disconnectedHeader.setVisibility(View.GONE);

			// The speaking icon's background must be an AnimationDrawable or the cast fails; when
			// not talking the animation is stopped and reset to frame 0 so a recycled row shows
			// the still image.
			AnimationDrawable speaking = (AnimationDrawable) holder.speakingIcon.getBackground();
			holder.speakingIcon.setVisibility(muted ? View.GONE : View.VISIBLE);
			if (holder.user.getTalking()) {
				speaking.start();
			} else {
				speaking.stop();
				speaking.selectDrawable(0);
			}

			holder.deviceTypeIcon.setImageDrawable(getDeviceDrawable(holder.user, false));

			// The menu appears only for a chairperson and never on their own row; for example
			// mUserId "u1" and a row userId "u1" give INVISIBLE.
			if (mChairperson) {
				if (userId != null && userId.equals(mUserId)) {
					holder.moreBtn.setVisibility(View.INVISIBLE);
				} else {
					holder.moreBtn.setVisibility(View.VISIBLE);
				}
			} else {
				holder.moreBtn.setVisibility(View.INVISIBLE);
			}
			holder.sipReconnect.setVisibility(View.GONE);
		} else if (DISCONNECTED.name().equals(state)) {
			holder.name.setText(Html.fromHtml(getPresentationName(holder.user)));

			holder.editNameBtn.setVisibility(View.GONE);
			holder.name.setOnClickListener(null);

			holder.speakingIcon.setVisibility(View.INVISIBLE);
			holder.moreBtn.setVisibility(View.INVISIBLE);
			holder.mutedIcon.setVisibility(View.GONE);
			holder.deviceTypeIcon.setImageDrawable(getDeviceDrawable(holder.user, true));

			// One shot to add the disconnected header.
			if (cursor.getPosition() == mConnectedCount) {
				holder.disconnectedHeader.setText(String.format(mDisconnectText, mDisconnectedCount));
				holder.disconnectedHeader.setVisibility(View.VISIBLE);
			} else {
				holder.disconnectedHeader.setVisibility(View.GONE);
			}

			if (mChairperson) {
				// Rejoin is offered to the chairperson only for SIP users.
				holder.sipReconnect.setVisibility(holder.user.isSipUser() ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Chooses the icon by line type first (VIDEO, VIDEO_CONTROL), otherwise by client device, each
	 * in a disconnected or default variant; for example a SIP line with an unlisted client device
	 * gets the mobile icon.
	 */
	private Drawable getDeviceDrawable(User user, boolean isDisconnected) {
		int image = isDisconnected ? R.drawable.ic_device_unknown_disconnected : R.drawable.ic_device_unknown_default;
		try {
			LineType lineTypeEnum = LineType.valueOf(user.getLineType());
			if (LineType.VIDEO.equals(lineTypeEnum)) {
				image = isDisconnected ? R.drawable.ic_device_video_disconnected : R.drawable.ic_device_video_default;
			} else if (LineType.VIDEO_CONTROL.equals(lineTypeEnum)) {
				image = isDisconnected ? R.drawable.ic_device_video_disconnected : R.drawable.icn_view_only;
			} else {
				ClientDevice clientDevice = ClientDevice.valueOf(user.getClientDevice());
				switch (clientDevice) {
					case PSTN:
						image = isDisconnected ? R.drawable.ic_device_phone_disconnected : R.drawable.ic_device_phone_default;
						break;
					case MOBILE:
						image = isDisconnected ? R.drawable.ic_device_mobile_disconnected : R.drawable.ic_device_mobile_default;
						break;
					case DESKTOP:
						image = isDisconnected ? R.drawable.ic_device_desktop_disconnected : R.drawable.ic_device_desktop_default;
						break;
					case DVCP:
						image = isDisconnected ? R.drawable.ic_device_dvcp_disconnected : R.drawable.ic_device_dvcp_default;
						break;
					default:
						// Use the line type - defaulting to phone.
						int phoneImage = isDisconnected ? R.drawable.ic_device_phone_disconnected : R.drawable.ic_device_phone_default;
						int mobileImage = isDisconnected ? R.drawable.ic_device_mobile_disconnected : R.drawable.ic_device_mobile_default;
						image = LineType.SIP.equals(lineTypeEnum) ? mobileImage : phoneImage;
				}
			}
		} catch (Exception e) {
			// could be null or an invalid value; keep the unknown device image
		}
		return mResources.getDrawable(image);
	}

	/**
	 * Builds the label passed to Html.fromHtml; a PSTN user whose phone equals the stored name
	 * (say both "0123") gets the unnamed PSTN format with just the phone, otherwise the named
	 * format with name and phone; video users get the stored name unchanged.
	 */
	private String getPresentationName(User user) {
		StringBuilder presentationName = new StringBuilder();
		String phone = user.getPhone();
		String storedPresentationName = user.getPresentationName();
		if (LineType.PSTN.name().equals(user.getLineType())) {
			if (phone == null || !phone.equals(storedPresentationName)) {
				presentationName.append(String.format(mNamedPSTNText, storedPresentationName, phone));
			} else {
				presentationName.append(String.format(mUnamedPSTNText, phone));
			}
		} else {
			if (user.isVideoUser()) {
				return storedPresentationName;
			} else if (phone == null || !phone.equals(storedPresentationName)) {
				if (storedPresentationName != null && storedPresentationName.length() > 0) {
					presentationName.append(storedPresentationName);
				} else {
					presentationName.append(mUnnamedText);
				}
			} else {
				presentationName.append(String.format(mUnamedPSTNText, phone));
			}
		}
		return presentationName.toString();
	}

	/**
	 * Short name used as the eject label: the short PSTN format for named PSTN users, the stored
	 * name for others, or UNKNOWN when neither applies.
	 */
	private String getShortPresentationName(User user) {
		StringBuilder presentationName = new StringBuilder();
		String phone = user.getPhone();
		String storedPresentationName = user.getPresentationName();
		if (LineType.PSTN.name().equals(user.getLineType())) {
			if (phone == null || !phone.equals(storedPresentationName)) {
				presentationName.append(String.format(mShortLabel, storedPresentationName));
			} else {
				return UNKNOWN;
			}
		} else {
			if (storedPresentationName != null && storedPresentationName.length() > 0) {
				presentationName.append(storedPresentationName);
			} else {
				return UNKNOWN;
			}
		}
		return presentationName.toString();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		mConnectedCount = 0;
		mDisconnectedCount = 0;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				User user = UserDao.buildUser(cursor);
				String state = user.getState();
				if (user != null) {
					if (CONNECTED.name().equals(state)) {
						mConnectedCount++;
					} else if (DISCONNECTED.name().equals(state)) {
						mDisconnectedCount++;
					}
				}
			} while (cursor.moveToNext());
		}
		super.changeCursor(cursor);
	}

	/**
	 * Reflects the cursor last passed to changeCursor.
	 */
	public int getConnectedCount() {
		return mConnectedCount;
	}
}
