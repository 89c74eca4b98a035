package com.selmemex.stubs;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.selmemex.audiojack.AudioTrackManager;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the band on the audio jack (the 3.5 mm sync). It hears what the phone plays
 * (ShadowAudioTrack's data listener), demodulates the request and checks its 0xAA header and
 * checksum; it answers on the phone's input (ShadowAudioRecord's source), a tenth of a second
 * later, with its own three days (today first) of steps, deep/light sleep hours and sleep
 * quality and its battery, in the layout and checksum ParserHelper.parse35mmValue reads, modulated
 * the same way. An unlit band hears nothing and stays silent.
 */
public class AudioJackBand implements ShadowAudioTrack.OnAudioDataWrittenListener,
		ShadowAudioRecord.AudioRecordSourceProvider {

	public final int[] steps;
	public final int[] deepSleepHours;
	public final int[] lightSleepHours;
	public final int[] sleepQuality;
	public final int battery;
	public boolean lit = true;

	/** The answer waiting for the phone's next recording. */
	private volatile byte[] answer;
	private AudioRecord recording;
	private ShadowAudioRecord.AudioRecordSource heard;

	public AudioJackBand(int[] steps, int[] deepSleepHours, int[] lightSleepHours, int[] sleepQuality, int battery) {
		this.steps = steps;
		this.deepSleepHours = deepSleepHours;
		this.lightSleepHours = lightSleepHours;
		this.sleepQuality = sleepQuality;
		this.battery = battery;
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSourceProvider(this);
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
		byte[] request = AudioTrackManager.demodulate(pcm, pcm.length);
		if (lit && request != null && request[0] == (byte) 0xAA && request[19] == checksum(request)) {
			byte[] value = new byte[20];
			value[0] = (byte) 0xAA;
			for (int day = 0; day < 3; day++) {
				value[1 + 2 * day] = (byte) steps[day];
				value[2 + 2 * day] = (byte) (steps[day] >> 8);
				value[10 + day] = (byte) (deepSleepHours[day] << 4 | lightSleepHours[day]);
				value[13 + day] = (byte) sleepQuality[day];
			}
			value[16] = (byte) battery;
			value[19] = checksum(value);
			answer = AudioTrackManager.modulate(value);
		}
	}

	/** Robolectric asks on every read: one source per recording, which takes the waiting answer. */
	@Override
	public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
		if (record != recording) {
			recording = record;
			final byte[] pcm = answer;
			answer = null;
			heard = new ShadowAudioRecord.AudioRecordSource() {
				private int pos = -AudioTrackManager.SAMPLE_RATE / 5;

				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
					for (int i = 0; i < size; i++, pos++) {
						data[offset + i] = pcm != null && pos >= 0 && pos < pcm.length ? pcm[pos] : 0;
					}
					return size;
				}
			};
		}
		return heard;
	}

	/** Sum of bytes 0 to 18, modulo 256. */
	private static byte checksum(byte[] value) {
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			sum += value[i] & 0xff;
		}
		return (byte) sum;
	}
}
