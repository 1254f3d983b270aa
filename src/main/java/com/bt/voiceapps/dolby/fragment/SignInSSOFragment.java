package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingAllResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/*******************************************************************************
 * Creates a new WebView to perform an SSO sign-in.
 * It's assumed that a previous fragment will have launched
 * this class with the SSO url.
 *
 */
public class SignInSSOFragment extends MeetingFragment {

	/** Request code of the error dialog shown when the user signs in via SSO with the wrong account **/
	public static int ERROR_SSO_MISMATCH = 501;

	/** Request code of the error dialog shown when the SSO service fails in an unexpected way **/
	public static int ERROR_SSO_GENERAL = 502;

	/**
	 * String defines the SSO url IDP initiated redirect for the authorisation token
	 *
	 */
	public final static String EXTRA_SSO_URL       = "com.bt.voiceapps.dolby.fragment.EXTRA_SSO_URL";

	/**
	 * These are the argument-bundle keys shared by newInstance and onActivityCreated.
	 */
	private final static String KEY_SSO_URL       = "SignInSSOFragment_SSO_url";
	private final static String KEY_NAME          = "SignInSSOFragment_NAME";
	private final static String KEY_EMAIL         = "SignInSSOFragment_EMAIL";
	private final static String KEY_PASSCODE      = "SignInSSOFragment_PASSCODE";
	/**
	 * This is the reason code in a 400 response body meaning the SSO account is not the meeting's
	 * chairperson.
	 */
	private final static String SSO_NOT_CHAIR  = "SSO_NOT_CHAIR" ;

	private Logger log;
	private View mainView;
	private Activity mActivity;
	String mime=	"text/html";
	String encoding	="utf-8";
	private Dialog mProgressDialog;

	/**
	 * @param url The SSO URL that has to be shown
	 * @param name Chairpersons name
	 * @param email Chairpersons email address
	 * @param passcode Chairperson passcode
	 * @return an initiated instance of this class
	 */
	public static SignInSSOFragment newInstance(String url, String name, String email, String passcode) {
		SignInSSOFragment f = new SignInSSOFragment();
		// A freshly constructed fragment has no arguments, so this is null and a new bundle is
		// created.
		Bundle args = f.getArguments();

		// If getArguments returns null, create a new bundle
		if (args == null) {
			args = new Bundle();
		}

		// The URL is stored only when it is non-empty. Without it, onActivityCreated loads
		// nothing.
		if (url != null && url .length() > 0) {
			args.putString(KEY_SSO_URL, url);
		}
		// These are stored even when null. The later getString(key, "") calls turn null into "".
		args.putString(KEY_NAME, name);
		args.putString(KEY_EMAIL, email);
		args.putString(KEY_PASSCODE, passcode);

		f.setArguments(args);

		return f;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.sso_webview, container, false);

		log = LogUtil.getLogger();
		return mainView;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();

		final WebView webView = (WebView) mainView.findViewById(R.id.webview);
	    webView.setWebViewClient(new WebViewClient(){

	    	 @Override
	    	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		 // The spinner is dismissed on a load error so it doesn't stay up over a failed
	    		 // page.
	    		 mProgressDialog.dismiss();
	    	   super.onReceivedError(view, errorCode, description, failingUrl);
	    	 }

        @Override
		public void onPageFinished(WebView view, String url) {

        	mProgressDialog.dismiss();
        	// After every page finishes, including each SSO redirect step, the whole document is
        	// sent to the Java bridge. Only a page carrying an authToken field starts the login.
        	webView.loadUrl("javascript:window.HtmlViewer.checkForAuthToken" +
					"('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        	log.debug("SignInSSOFragment: loaded: " + url);

        }
   });

     // The spinner is shown before the first load. Cancelling only hides it; the page keeps
     // loading.
     mProgressDialog = CustomIndeterminateEmptyDialog.show(mActivity, "", "", true);
     mProgressDialog.setCancelable(true);
     mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// If the user cannot wait more time
				log.debug("SignInSSOFragment:User cancelled.");
				mProgressDialog.dismiss();
			}
		});
	    // enable js
		webView.getSettings().setJavaScriptEnabled(true);
	    // This allows us to capture the final redirect with the bearer token after SSO
		webView.addJavascriptInterface(new MyJavaScriptInterface(
				getActivity(),
					getArguments().getString(KEY_NAME, ""),
					getArguments().getString(KEY_EMAIL, ""),
					getArguments().getString(KEY_PASSCODE, "")),
					"HtmlViewer");
		// Extract the URL from the arguments
		String url = getArguments().getString(KEY_SSO_URL);
		// file: URLs are logged and never loaded, so the WebView opens only non-file URLs.
		if (url != null && url .length() >= 1) {
			if(url.startsWith("file:")) {
				log.warn("SignInSSOFragment:Attempted to load local content " + url);
			} else {
				webView.loadUrl(url);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
	    super.onDetach();
	}

	/**
	 * This is the JavaScript bridge registered as "HtmlViewer"; that name must match the one in
	 * the injected script. WebView calls its methods on a background thread, not the UI thread.
	 */
	class MyJavaScriptInterface {

	    private BTConferencingAuthHelper confApiHelper;

	    // Chairpersons details
	    private String name;
	    private String email;
	    private String passcode;

	    public MyJavaScriptInterface(Activity activity, String name, String email, String passcode) {
	        this.confApiHelper = new BTConferencingAuthHelper(activity);
	        this.name = name;
	        this.email = email;
	        this.passcode = passcode;
	    }

        @SuppressWarnings("unused")
		@JavascriptInterface
	    public void checkForAuthToken(String html) {

			// The lazy group captures the value of the first authToken input, e.g.
			// name="authToken" value="abc"> yields abc. The attributes must appear in exactly this
			// order and quoting. With no match nothing happens.
			String patternString=	"name=\"authToken\" value=\"(.*?)\">";
			Pattern pattern = Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(html);
			if (matcher.find()) {
				String authToken =   matcher.group(1);
				// The token and the chairperson passcode are exchanged for the meeting.
				confApiHelper.ssoLogin(passcode, authToken, new Callback<MeetingResultResponse>() {
					@Override
					public void success(MeetingResultResponse meetingResult, Response response) {

						final Meeting mtg = meetingResult.getMeetingResult().getMeeting();
						log.debug("SignInSSOFragment::Meeting:"+mtg.toString());

						// All meetings for this passcode and email are then looked up. On failure
						// the flow still continues with the single meeting from ssoLogin.
						confApiHelper.findAll(passcode, email, mtg, new Callback<MeetingAllResultResponse>() {
							@Override
							public void failure(RetrofitError e) {
								log.debug("SignInSSOFragment::FindAll fail");
					        	goToNextFragment(FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS, name, email, passcode, mtg, FragmentId.FRAGMENT_SIGIN_SSO);
							}

							@Override
							public void success(MeetingAllResultResponse meetingResult, retrofit.client.Response response) {
								log.debug("SignInSSOFragment::FindAll success");

								List<Meeting> meetings = meetingResult.getMeetingAllResult().getMeetings();
								if (meetings != null){
									// More than one meeting leads to the chooser; zero, one or a
									// null list go straight to join options.
									if (meetings.size()>1){
										log.debug("SignInSSOFragment::FindAll found " + meetings.size());
										goToNextFragment( FragmentId.FRAGMENT_MULTIPLE_MEETMES,	name, email, passcode, mtg, FragmentId.FRAGMENT_SIGIN_SSO);
									} else {
										goToNextFragment( FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS,	name, email, passcode, mtg,	FragmentId.FRAGMENT_SIGIN_SSO);
									}
								} else {
						        	goToNextFragment(FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS, name, email, passcode, mtg, FragmentId.FRAGMENT_SIGIN_SSO);
								}
							}
						});
					}

					@Override
					public void failure(RetrofitError e) {
						// Network failures carry no response, so getStatus throws here. The catch
						// swallows that and the general error is shown.
						Response response = e.getResponse();
						String error = null;
						try {

							int status = response.getStatus();
							// Only a 400 whose body has reason code SSO_NOT_CHAIR shows the
							// mismatch dialog. Other statuses, unreadable bodies or other codes
							// fall through to the general error.
							if (status == 400) {
								error = ((MeetingResultResponse) e.getBodyAs(MeetingResultResponse.class)).getMeetingResult().getReasonCode();
								if(SSO_NOT_CHAIR.equals(error)) {
									showMismatchError();
									return;
								}
							}
						} catch (Exception ignor) {
						}
						showGeneralError();
					}

				});
			}
	    }
	}

	protected void showMismatchError() {
		DialogFragment newFragment = CustomDialogFragment.newInstance(
				CustomDialogFragment.TWO_BUTTON_DIALOG,
				ERROR_SSO_MISMATCH,
				mActivity.getString(R.string.ssoErrorTitle),
				mActivity.getString(R.string.ssoWrongUser),
				mActivity.getString(R.string.btnSignin),
				mActivity.getString(R.string.btn_cancel));
        // The target fragment and request code route the dialog's result back to onActivityResult.
        newFragment.setTargetFragment(SignInSSOFragment.this, ERROR_SSO_MISMATCH);
        try{
		    FragmentTransaction ft = getFragmentManager().beginTransaction();
		    ft.add(newFragment, "dialog");
		    // This may run from a network callback after state is saved, hence
		    // commitAllowingStateLoss.
		    ft.commitAllowingStateLoss();
        } catch(Throwable e){
        	// This can result in a "Can not perform this action after onSaveInstanceState" which is ignored,
        	// since the user is no longer interested in the dialog which we were trying to display.
        }
	}

	protected void showGeneralError() {
		DialogFragment newFragment = CustomDialogFragment.newInstance(
				CustomDialogFragment.TWO_BUTTON_DIALOG,
				ERROR_SSO_GENERAL ,
				mActivity.getString(R.string.ssoErrorTitle),
				mActivity.getString(R.string.ssoGeneralError),
				mActivity.getString(R.string.btnRetry),
				mActivity.getString(R.string.btn_cancel));
        newFragment.setTargetFragment(SignInSSOFragment.this, ERROR_SSO_GENERAL );
        try{
		    FragmentTransaction ft = getFragmentManager().beginTransaction();
		    ft.add(newFragment, "dialog");
		    ft.commitAllowingStateLoss();
        } catch(Throwable e){
        	// Currently ignoring this case.
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first button of either error dialog goes to the chairperson sign-in screen; any
		// other result goes to join meeting.
		if(resultCode == CustomDialogFragment.DIALOG_BUTTON_ONE_PRESSED ){
			getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_SIGNIN_MEETME, null);
		} else {
			getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_JOIN_MEETING, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A navigation that was stored while paused is replayed once here and then cleared, so it
		// never fires twice.
		if(mProceedOnResume != null){
			getActivityCallback().onNextFragmentSelected(mProceedOnResume, mBundle);
			mProceedOnResume = null;
		}
	}
}
