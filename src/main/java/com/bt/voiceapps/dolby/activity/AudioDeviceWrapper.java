/*
 * Implements mute control and DTMF tone sending on top of a calling Call object. With both a call
 * and a context, mute requests go straight to the call; otherwise the requested state is kept in a
 * field, which getMuteStatus reports whenever no call exists. sendDtmf turns each character of a
 * string into a tone and sends it on the call.
 */
package com.bt.voiceapps.dolby.activity;

import android.content.Context;

import com.azure.android.communication.calling.Call;
import com.azure.android.communication.calling.DtmfTone;
import com.bt.voiceapps.dolby.service.AudioDevice;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

/**
 * Adapts a calling Call to the AudioDevice interface; when there is no call, mute state is only
 * kept locally and no tones are sent.
 */
class AudioDeviceWrapper implements AudioDevice {

	private Logger mLog = LogUtil.getLogger();
	Call call;
	Context ctx;
	/**
	 * Holds the last requested mute state, set only by setMute calls made without both a call and
	 * a context, and read back only when call is null.
	 */
	private boolean muteState;

    public AudioDeviceWrapper(Call call, Context ctx)
    {
        this.call = call;
        this.ctx = ctx;
    }

    @Override
	public void setMute (boolean state)
	{
		mLog.debug("ACSActivity::AudioDeviceWrapper::setMute " + state);

		if ((call != null) && (ctx != null))
		{
			if (state)
			{
				// Mute local audio
				call.mute(ctx);
			}
			else
			{
				//UnMute local audio
				call.unmute(ctx);
			}
		}
		else
		{
			muteState = state;
		}

	}

	@Override
	public boolean getMuteStatus ()
	{
		boolean state = false;

		if (call != null)
		{
			state =  call.isMuted();
		}
		else
		{
			state = muteState;
		}
		mLog.debug("ACSActivity::AudioDeviceWrapper::getMuteStatus " + state);

		return state;
	}

	@Override
	public void sendDtmf (String dtmfString)
	{
		mLog.debug("ACSActivity::AudioDeviceWrapper::sendDtmf " + dtmfString);
		if (dtmfString != null && dtmfString.length() >= 1)
		{
			// Characters are handled one by one in order; for "1#x" the tones ONE and POUND are
			// sent, while 'x' maps to no tone and is skipped.
			char dtmf_chars[] = dtmfString.toCharArray();
			DtmfTone t;
			for (char dtmfChar : dtmf_chars)
			{
				switch (dtmfChar)
				{
					case '0':
						t = DtmfTone.ZERO;
						break;
					case '1':
						t = DtmfTone.ONE;
						break;
					case '2':
						t = DtmfTone.TWO;
						break;
					case '3':
						t = DtmfTone.THREE;
						break;
					case '4':
						t = DtmfTone.FOUR;
						break;
					case '5':
						t = DtmfTone.FIVE;
						break;
					case '6':
						t = DtmfTone.SIX;
						break;
					case '7':
						t = DtmfTone.SEVEN;
						break;
					case '8':
						t = DtmfTone.EIGHT;
						break;
					case '9':
						t = DtmfTone.NINE;
						break;
					case 'A':
					case 'a':
						t = DtmfTone.A;
						break;
					case 'B':
					case 'b':
						t = DtmfTone.B;
						break;
					case 'C':
					case 'c':
						t = DtmfTone.C;
						break;
					case 'D':
					case 'd':
						t = DtmfTone.D;
						break;
					case '#':
						t = DtmfTone.POUND;
						break;
					case '*':
						t = DtmfTone.STAR;
						break;
					default:
						t = null;
						break;
				}
				// With no call, each character is still mapped but no tone is sent.
				if (t != null && call != null)
				{
					call.sendDtmf(t);
				}
			}
		}
	}
}
