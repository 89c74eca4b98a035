package com.selmemex.audiojack;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

/**
 * Listens on the jack for the band's answer for at most RECORD_SECONDS and broadcasts it
 * (ACTION_DECODER_OK with extra "result"), or ACTION_TIME_OUT when nothing decodes in time.
 */
public class RecordTask extends AsyncTask<Void, Void, byte[]> {

	/**
	 * Three seconds of 16-bit mono at 44100 Hz is a 264600-byte buffer.
	 */
	private static final int RECORD_SECONDS = 3;

	private Activity context;

	public RecordTask(Activity context) {
		this.context = context;
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		int bufferSize = AudioRecord.getMinBufferSize(AudioTrackManager.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioTrackManager.SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		byte[] pcm = new byte[AudioTrackManager.SAMPLE_RATE * 2 * RECORD_SECONDS];
		int length = 0;
		byte[] result = null;
		record.startRecording();
		// The recording is decoded after each read, so it stops as soon as the answer is whole.
		while (result == null && length < pcm.length) {
			// Never reads more than bufferSize bytes at a time, nor past the end of pcm.
			int read = record.read(pcm, length, Math.min(bufferSize, pcm.length - length));
			// A negative error code or an empty read ends listening. result then stays null and
			// ACTION_TIME_OUT is sent.
			if (read <= 0) {
				break;
			}
			length += read;
			// Each pass decodes the whole recording from its start.
			result = AudioTrackManager.demodulate(pcm, length);
		}
		record.stop();
		record.release();
		return result;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		Intent intent = new Intent(result != null ? "com.selmemex.audiojack.ACTION_DECODER_OK"
				: "com.selmemex.audiojack.ACTION_TIME_OUT");
		// Keeps the broadcast to this app's own receivers. On time out the "result" extra is null.
		intent.setPackage(context.getPackageName());
		intent.putExtra("result", result);
		context.sendBroadcast(intent);
	}
}
