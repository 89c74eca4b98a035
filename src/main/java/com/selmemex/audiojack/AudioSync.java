/*
 * Raises music volume to maximum, passes sendValue to an AudioTrackManager for modulated output,
 * then starts a RecordTask 500 ms later; a null AudioManager only logs a warning.
 */
package com.selmemex.audiojack;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class AudioSync {

	public static final int TYPE_COMMUNICATE = 0;
	public static final int TYPE_CLEAR = 1;

	private static String TAG = "AudioSync";

	public static void startAudioSync(final Activity context, final AudioManager audioManager,
			final byte[] sendValue, final int type) {
		if (audioManager != null) {
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

			AudioTrackManager mAudioTrack = new AudioTrackManager();
			mAudioTrack.SendDataInModulation(sendValue);

			// new Handler() binds to the calling thread's Looper, so this must be called from a
			// thread that has one.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					new RecordTask(context).execute();
				}
			}, 500);
		} else {
			Log.w(TAG, "AudioManager is null");
		}
	}
}
