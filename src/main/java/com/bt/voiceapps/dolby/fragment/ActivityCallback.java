package com.bt.voiceapps.dolby.fragment;

import android.os.Bundle;

/**
 * Navigation hook on the host side that fragments call to switch screens.
 */
public interface ActivityCallback {
	/**
	 * Called when the fragment needs to navigate to another one. Define the
	 * fragment id and pass arguments if required.
	 * 
	 * @param value
	 * @param args
	 */
	public void onNextFragmentSelected(FragmentId value, Bundle args);
}
