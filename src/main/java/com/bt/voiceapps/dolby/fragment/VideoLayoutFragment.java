package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.video.VideoConferenceManager;
import com.bt.voiceapps.dolby.video.VideoConferenceManager.VideoStateFormat;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lets the user pick a video stage layout, which is sent to the conference API before being stored
 * locally.
 */
public class VideoLayoutFragment extends Fragment {

    private final static String KEY_CONFID        = "KEY_CONFID";

    private DolbyApplication mApp;
    private VideoConferenceManager mVideoManager;
    private Activity mActivity;
    private Logger mLog = LogUtil.getLogger();
    private BTConferencingAPI mConfAPI;
    private ImageView mLayoutImage;
    private RadioGroup mButtonGroup;
    private String mConfId;


    public static VideoLayoutFragment newInstance(String confId) {

        VideoLayoutFragment f = new VideoLayoutFragment();
        Bundle args = f.getArguments();

        // If getArguments returns null, create a new bundle
        if (args == null) {

            args = new Bundle();
        }

        args.putString(KEY_CONFID, confId);
        f.setArguments(args);

        return f;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.video_layout_chooser, container, false);

        mVideoManager = VideoConferenceManager.getInstance(mActivity);
        mLayoutImage = (ImageView) root.findViewById(R.id.videoLayoutExample);
        mButtonGroup = (RadioGroup) root.findViewById(R.id.videoResolution);

        // The current layout is checked before the listener is attached, so setting up the screen
        // makes no API call.
        updateUI(mVideoManager.getVideoStageLayout());

        mButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
             public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Maps the checked radio id back to its format. An id with no matching format does
                // nothing, nor does the layout in use (checked again when a change fails).
                for (VideoStateFormat format : VideoStateFormat.values()) {

                    if (checkedId == format.getOptionResId() && format != mVideoManager.getVideoStageLayout()) {

                        updateStageLayoutFormat(format);
                        break;
                    }
                }
            }
        });

        return root;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mApp = (DolbyApplication) mActivity.getApplication();
        mConfAPI = mApp.getBTConferencingAPI();
        mConfId = getArguments().getString(KEY_CONFID);
    }

  

	@Override
	public void onResume() {
		
		// The title is set on every resume, since other screens in the same activity may have
		// changed it.
		mActivity.setTitle(getString(R.string.drawer_item_settings));
		
		super.onResume();
	}

	/**
     * Requests a video stage layout change via the conference API and, on success,
     * stores the layout and updates the UI.
     *
     * @param layout the requested stage layout
     */
    private void updateStageLayoutFormat(final VideoStateFormat layout) {

        if (layout == null) {

            return;
        }

        mLog.info("VideoLayoutFragment::updateStageLayoutFormat updating to " + layout.name());

        // The layout is stored locally only after the server confirms it. On failure the stored
        // layout is unchanged, shown again, and a toast is shown.
        mConfAPI.setVideoLayout(mConfId, layout.getFormat(), new Callback<ConferenceControlResponse>() {

            @Override
            public void success(ConferenceControlResponse incomingAction, Response response) {

                mLog.info("VideoLayoutFragment::updateStageLayoutFormat success " + layout.name());
                mVideoManager.setVideoStageLayout(layout);
                // The user may have left the chooser before the answer came.
                if (!isAdded()) {
                    return;
                }
                // RadioGroup.check on the already-checked id returns without notifying, so this
                // doesn't re-enter the listener.
                updateUI(layout);
                // Leaves the chooser once the change has been applied.
                mActivity.onBackPressed();
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                mLog.warn("VideoLayoutFragment::updateStageLayoutFormat failed " + retrofitError.getMessage());
                if (!isAdded()) {
                    return;
                }
                // Back on the layout in use, so the rejected one can be chosen again.
                updateUI(mVideoManager.getVideoStageLayout());
                Toast.makeText(mActivity, getString(R.string.video_layout_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Keeps the checked option and the preview image on the same layout.
     */
    private void updateUI(VideoStateFormat layout) {

        mButtonGroup.check(layout.getOptionResId());
        mLayoutImage.setImageResource(layout.getDrawableResId());
    }
}
