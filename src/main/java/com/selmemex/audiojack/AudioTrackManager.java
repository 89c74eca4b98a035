package com.selmemex.audiojack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a packet through the audio jack as sound. Both ways (request and the band's answer) use
 * the same modulation, PCM 16-bit mono at 44100 Hz, little-endian bytes:
 * - each bit lasts 40 samples; a 1 is four sine cycles (4410 Hz), a 0 two cycles (2205 Hz), so
 *   the listener tells them apart by counting sign changes (7 or 3 in a bit);
 * - a preamble of 32 one bits lets the listener find the signal;
 * - then each byte as on a serial line: a 0 start bit, 8 data bits low bit first, a 1 stop bit.
 */
public class AudioTrackManager {

	public static final int SAMPLE_RATE = 44100;
	/**
	 * demodulate always reads exactly this many bytes, whatever length modulate was given.
	 */
	public static final int PACKET_LENGTH = 20;

	/**
	 * Samples per bit. At 44100 Hz this gives 1102.5 bits per second.
	 */
	private static final int BIT = 40;
	private static final int PREAMBLE = 32;

	public void SendDataInModulation(byte[] data) {
		byte[] pcm = modulate(data);
		// In static mode the buffer holds the whole signal, so its size is the PCM length and the
		// data is written before play.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
		track.write(pcm, 0, pcm.length);
		// The track is let go once its last sample has played.
		track.setNotificationMarkerPosition(pcm.length / 2);
		track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

			@Override
			public void onMarkerReached(AudioTrack track) {
				track.release();
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
			}
		});
		track.play();
	}

	/**
	 * The bytes as PCM samples: preamble, then start bit, data bits and stop bit of each byte.
	 */
	public static byte[] modulate(byte[] data) {
		// Ten bits per byte. A 20-byte packet gives 32 + 200 = 232 bits, 9280 samples and 18560
		// bytes, about 0.21 s.
		int bits = PREAMBLE + data.length * 10;
		byte[] pcm = new byte[bits * BIT * 2];
		for (int i = 0; i < bits; i++) {
			int b = i - PREAMBLE;
			// A negative b is the preamble and short-circuits before data is indexed. Within a
			// byte, position 0 is the start bit, 9 the stop bit, and 1 to 8 are data bits, low
			// first.
			boolean one = b < 0 || b % 10 == 9 || (b % 10 != 0 && (data[b / 10] >> (b % 10 - 1) & 1) == 1);
			for (int j = 0; j < BIT; j++) {
				// Half a sample off phase 0, so no sample falls on a zero crossing.
				short s = (short) (Math.sin(2 * Math.PI * (one ? 4 : 2) * (j + 0.5) / BIT) * 20000);
				// Low byte first. The amplitude of 20000 stays within a short.
				pcm[(i * BIT + j) * 2] = (byte) s;
				pcm[(i * BIT + j) * 2 + 1] = (byte) (s >> 8);
			}
		}
		return pcm;
	}

	/**
	 * Finds the first packet in the first length bytes of recorded PCM. The signal starts at the
	 * first sample louder than a quarter of the loudest one.
	 * @return the PACKET_LENGTH bytes, or null if no whole packet with good start and stop bits is there
	 */
	public static byte[] demodulate(byte[] pcm, int length) {
		// An odd length leaves the last byte unread.
		int samples = length / 2;
		int peak = 0;
		for (int i = 0; i < samples; i++) {
			peak = Math.max(peak, Math.abs(sample(pcm, i)));
		}
		int pos = 0;
		// All-silent input makes the peak 0 and skips every sample, so null follows.
		while (pos < samples && Math.abs(sample(pcm, pos)) <= peak / 4) {
			pos++;
		}
		// skip the preamble up to the first start bit
		while (pos + BIT <= samples && bit(pcm, pos)) {
			pos += BIT;
		}
		byte[] data = new byte[PACKET_LENGTH];
		for (int k = 0; k < PACKET_LENGTH; k++, pos += 10 * BIT) {
			// Needs 400 more samples, a start bit that reads 0 and a stop bit that reads 1.
			if (pos + 10 * BIT > samples || bit(pcm, pos) || !bit(pcm, pos + 9 * BIT)) {
				return null;
			}
			for (int b = 0; b < 8; b++) {
				if (bit(pcm, pos + (b + 1) * BIT)) {
					data[k] |= 1 << b;
				}
			}
		}
		return data;
	}

	/**
	 * Counts sign changes over the 39 neighbouring pairs of one bit. The cut at 5 sits between the
	 * 3 of a 0 and the 7 of a 1. Needs pos + BIT samples present.
	 */
	private static boolean bit(byte[] pcm, int pos) {
		int changes = 0;
		for (int i = pos + 1; i < pos + BIT; i++) {
			if ((sample(pcm, i) < 0) != (sample(pcm, i - 1) < 0)) {
				changes++;
			}
		}
		return changes > 5;
	}

	private static int sample(byte[] pcm, int i) {
		// Little-endian. The shifted high byte keeps its sign, and the cast drops any bits above
		// 16.
		return (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
	}
}
