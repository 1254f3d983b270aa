package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.util.HtmlUtil;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Dialog allowing the user to specify SIP join details.
 * 
 */
public class SipJoinDialog extends DialogFragment
{
	public interface SipJoinNotification
	{
		/**
		 * Make a sip call using the given details.
		 * 
		 * @param name
		 *            The participant name.
		 * @param uri
		 *            The SIP URI.
		 */
		void sipCall(String name, String uri);
	}

	/**
	 * Argument keys. The arguments bundle keeps these values when the fragment is recreated.
	 */
	private static final String KEY_NAME_HINTS = "SipJoinDialog.KEY_NAME_HINTS";
	private static final String KEY_IS_REJOIN = "SipJoinDialog.KEY_IS_REJOIN";
	private static final String KEY_NAME = "SipJoinDialog.KEY_NAME";
	private static final String KEY_URI = "SipJoinDialog.KEY_URI";
	private static final String KEY_URI_HINTS = "SipJoinDialog.KEY_URI_HINTS";
	private static final String KEY_SIP_HISTORY = "SipJoinDialog.KEY_SIP_HISTORY";

	/**
	 * Maximum number of SIP history entries.
	 */
	public static final int MAX_HISTORY = 5;

	/**
	 * Factory method on <code>SipJoinDialog</code> for creating a fresh SIP
	 * join dialog.
	 * 
	 * @param name
	 *            The starting name.
	 * @param uri
	 *            The starting URI.
	 * @param nameHints
	 *            List of previous participant names.
	 * @param uriHints
	 *            List of previous SIP URIs.
	 * @param history
	 *            List of (name, uri) pairs.
	 * @return A <code>SipJoinDialog</code>.
	 */
	public static SipJoinDialog newJoinInstance(String name, String uri,
			String[] nameHints, String[] uriHints,
			List<Pair<String, String>> history)
	{
		// A fresh join gets no header text and uses the "call" title and button.
		return newInstance(name, uri, nameHints, uriHints, history, false);
	}

	/**
	 * Factory method on <code>SipJoinDialog</code> for creating a SIP rejoin
	 * dialog.
	 * 
	 * @param name
	 *            The starting name.
	 * @param uri
	 *            The starting URI.
	 * @param nameHints
	 *            List of previous participant names.
	 * @param uriHints
	 *            List of previous SIP URIs.
	 * @param history
	 *            List of (name, uri) pairs.
	 * @return A <code>SipJoinDialog</code>.
	 */
	public static SipJoinDialog newRejoinInstance(String name, String uri,
			String[] nameHints, String[] uriHints,
			List<Pair<String, String>> history)
	{
		// A rejoin shows the instruction header and uses the "rejoin" title and the "reconnect"
		// button.
		return newInstance(name, uri, nameHints, uriHints, history, true);
	}

	/**
	 * Create a new instance of the dialog.
	 * 
	 * @param name
	 *            The starting name.
	 * @param uri
	 *            The starting URI.
	 * @param nameHints
	 *            List of previous participant names.
	 * @param uriHints
	 *            List of previous SIP URIs.
	 * @param history
	 *            List of (name, uri) pairs.
	 * @param rejoin
	 *            Whether this is a rejoin dialog or fresh join.
	 * @return A <code>SipJoinDialog</code>.
	 */
	public static SipJoinDialog newInstance(String name, String uri,
			String[] nameHints, String[] uriHints,
			List<Pair<String, String>> history, boolean rejoin)
	{
		final SipJoinDialog frag = new SipJoinDialog();
		// A newly constructed fragment has no arguments yet, so a new Bundle is normally created
		// here.
		Bundle args = frag.getArguments();
		if (args == null)
		{
			args = new Bundle();
		}
		args.putString(KEY_NAME, name);
		args.putString(KEY_URI, uri);
		args.putStringArray(KEY_NAME_HINTS, nameHints);
		args.putStringArray(KEY_URI_HINTS, uriHints);
		// Pair is not Serializable, so each (name, uri) pair is kept as a two-element array.
		final ArrayList<String[]> entries = new ArrayList<String[]>();
		if (history != null)
		{
			for (final Pair<String, String> pair : history)
			{
				entries.add(new String[] { pair.first, pair.second });
			}
		}
		args.putSerializable(KEY_SIP_HISTORY, entries);
		args.putBoolean(KEY_IS_REJOIN, rejoin);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * The creation context.
	 */
	Context mCtx;

	/**
	 * Listener for SIP call requests.
	 */
	SipJoinNotification mListener;

	/**
	 * Call button.
	 */
	Button mCallButton;

	/**
	 * Logger.
	 */
	private Logger mLog = LogUtil.getLogger();

	/**
	 * Previous SIP names.
	 */
	String[] sipNameHints = null;

	/**
	 * Previous SIP URIs, each once.
	 */
	String[] sipUriHints = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		// The rejoin flag selects the header, the title and the positive button label.
		final boolean isRejoin = getArguments().getBoolean(KEY_IS_REJOIN);

		// Inflate the layout and set the view
		final View view = inflater.inflate(R.layout.sip_join, null);

		// Instructions text shown for rejoin only.
		if (isRejoin)
		{
			final TextView headerText = view
					.findViewById(R.id.sip_header);
			headerText.setText(HtmlUtil
					.fromHtml(getString(R.string.sip_join_header)));
			headerText.setVisibility(View.VISIBLE);
		}

		// Set up the name textfield
		final TextView sipNameLabel = view
				.findViewById(R.id.sip_name_label);
		sipNameLabel.setText(HtmlUtil.fromHtml(getString(R.string.sip_join_name)));

		// Set up the URI textfield
		final TextView sipUriLabel = view
				.findViewById(R.id.sip_uri_label);
		sipUriLabel.setText(HtmlUtil.fromHtml(getString(R.string.sip_join_uri)));

		final AutoCompleteTextView name = view
				.findViewById(R.id.sip_name);
		final AutoCompleteTextView uri = view
				.findViewById(R.id.sip_uri);
		name.setText(getArguments().getString(KEY_NAME));
		uri.setText(getArguments().getString(KEY_URI));

		if (Preferences.getBooleanPreference(getActivity(),
				Preferences.PREF_DISABLE_SIP_HISTORY, false))
		{
			// With history disabled, both hint arrays are null. The adapters then get empty
			// arrays, and the name click handler finds no URI hint.
			this.sipNameHints = null;
			this.sipUriHints = null;
		}
		else
		{
			this.sipNameHints = getArguments().getStringArray(KEY_NAME_HINTS);
			// The URI hints must be non-null when history is enabled, because removeDuplicates
			// wraps the array with Arrays.asList.
			this.sipUriHints = this
					.removeDuplicates(getArguments().getStringArray(KEY_URI_HINTS));
		}

		// Set up the name/uri autocompletion (no hints when history is off)
		name.setAdapter(new ArrayAdapter<String>(mCtx,
				android.R.layout.simple_list_item_1,
				this.sipNameHints != null ? this.sipNameHints : new String[0]));
		uri.setAdapter(new ArrayAdapter<String>(mCtx,
				android.R.layout.simple_list_item_1,
				this.sipUriHints != null ? this.sipUriHints : new String[0]));
		name.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id)
			{
				mLog.debug("SipJoinDialog::onCreateDialog selected " + position);
				// The position is in the filtered list, so picking a name fills the URI field from
				// the name's place in the full name hints, which the URI hints as given (before
				// duplicates go) match by index. A place past the end of those leaves the URI
				// unchanged.
				final int index = Arrays.asList(SipJoinDialog.this.sipNameHints)
						.indexOf(parent.getItemAtPosition(position));
				final String[] uriHints = getArguments().getStringArray(KEY_URI_HINTS);
				if ((index >= 0) && (uriHints != null) && (uriHints.length > index))
				{
					uri.setText(uriHints[index]);
				}
			}

		});

		// Build the dialog
		builder.setTitle(
				isRejoin ? R.string.sip_rejoin_title : R.string.sip_join_title)
				.setView(view)
				.setPositiveButton(
						isRejoin ? R.string.btn_reconnect : R.string.btn_call,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Passes the current field text to the host activity. The negative
								// button has no listener and only closes the dialog.
								mListener.sipCall(name.getText().toString(),
										uri.getText().toString());
							}
						}).setNegativeButton(R.string.btn_cancel, null);

		// Enable/disable the call/rejoin button.
		final AlertDialog dialog = builder.create();
		// The positive button exists only after the dialog has been shown, so getButton must come
		// after show().
		dialog.show();
		final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// The button starts enabled only if the starting name and URI already pass isValid.
		button.setEnabled(this.isValid(name.getText(), uri.getText()));

		// Listeners to check for validity.
		name.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// no-op
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				// no-op
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Validity depends on both fields, so each field's watcher re-checks both.
				button.setEnabled(isValid(name.getText(), uri.getText()));
			}
		});
		uri.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// no-op
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				// no-op
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				button.setEnabled(isValid(name.getText(), uri.getText()));
			}
		});

		// Restore user history
		final ArrayList<String[]> values = (ArrayList<String[]>) getArguments()
				.getSerializable(KEY_SIP_HISTORY);
		final ImageView history = view.findViewById(R.id.btn_history);
		final View historyView = view.findViewById(R.id.historyView);
		// Make the history view appear/disappear on click.
		history.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Toggles the history list. isShown also reflects ancestor visibility.
				historyView
						.setVisibility(historyView.isShown() ? View.GONE : View.VISIBLE);
			}
		});
		if ((values != null) && (values.size() > 0))
		{
			history.setEnabled(true);
			history.setImageResource(R.drawable.ic_bt_history);

			final TextView sipHistoryLabel = view
					.findViewById(R.id.sip_history_label);
			// A single entry uses the singular string. For example, 3 entries formats 3 into the
			// plural string.
			sipHistoryLabel.setText(
					values.size() > 1
							? String.format(
									getString(R.string.sip_history_2_or_more),
									values.size())
							: getString(R.string.sip_history_1));

			final ArrayList<Map<String, String>> mapValues = new ArrayList<Map<String, String>>();
			for (final String[] pair : values)
			{
				final HashMap<String, String> map = new HashMap<String, String>();
				// These map keys must match the keys array below. That array binds them to views
				// inside each sip_list_item row.
				map.put("sip_name", pair[0]);
				map.put("sip_uri", pair[1]);
				mapValues.add(map);
			}
			final String[] keys = {
					"sip_name", "sip_uri"
			};
			final int[] ids = {
					R.id.sip_name, R.id.sip_uri
			};
			final SimpleAdapter adapter = new SimpleAdapter(getActivity(),
					mapValues, R.layout.sip_list_item, keys, ids);
			final ListView list = view.findViewById(R.id.sip_history_list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// This view is the clicked row, so these lookups read the row's own text, not
					// the dialog's input fields.
					TextView nameView = view
							.findViewById(R.id.sip_name);
					TextView uriView = view.findViewById(R.id.sip_uri);
					// A history entry places the call immediately, without the isValid check, and
					// then closes the dialog.
					mListener.sipCall(nameView.getText().toString(),
							uriView.getText().toString());
					dialog.dismiss();
				}
			});
		}
		else
		{
			// With no history, the history button is disabled and shows the disabled icon.
			history.setEnabled(false);
			history.setImageResource(R.drawable.ic_bt_history_disabled);
		}

		return dialog;
	}

	/**
	 * Check participant name and corresponding URI for validity.
	 * 
	 * @param name
	 *            The participant name.
	 * @param uri
	 *            The URI for the participant.
	 * @return True or false.
	 */
	private boolean isValid(final CharSequence name, final CharSequence uri)
	{
		// The name must be non-empty, and the URI is checked with the email validator.
		return uri != null && !TextUtils.isEmpty(name)
				&& ValidationUtil.isValidEmail(uri.toString());
	}

	/**
	 * Utility for removing duplicates of the same value from a history list.
	 * 
	 * @param input
	 *            An array of <code>String</code>s.
	 * @return Array of <code>String</code>s with duplicates removed, preserving
	 *         original order (the first occurrence of each value is kept).
	 */
	private String[] removeDuplicates(String[] input)
	{
		// LinkedHashSet keeps the first occurrence in its original order. For example, {"a@x",
		// "b@x", "a@x"} becomes {"a@x", "b@x"}.
		final Set<String> set = new LinkedHashSet<String>(Arrays.asList(input));
		return set.toArray(new String[set.size()]);
	}

	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
		mCtx = ctx;
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			// The host activity must implement SipJoinNotification. Otherwise the cast fails and
			// is rethrown with the activity named.
			mListener = (SipJoinNotification) ctx;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(
					ctx.toString() + " must implement SipJoinNotification");
		}
	}
}
