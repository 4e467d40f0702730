/*
 * Calls must come in this order: the constructor starts the encoders, the write methods feed them,
 * and stop runs once. Each write splits its bytes over the encoder's input buffers and stamps each
 * buffer with a time. After each queued buffer, the output is drained into the VideoWriter so
 * input buffers keep coming free. stop ends both streams, drains what is left and calls
 * finishMuxing with the measured length. The methods are synchronized so video and audio written
 * from different threads never touch the encoders at the same time.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes what the game hands over: raw YUV420 frames to H.264 and, when sound is recorded,
 * 16-bit PCM to AAC-LC at 44.1 kHz (the profile and rate that Video's ADTS header names). The
 * encoders' output goes to the VideoWriter.
 */
final class NorratiaMuxer {
	
	static final int FRAME_RATE = 30;
	static final int SAMPLE_RATE = 44100;
	private static final long TIMEOUT_US = 10000;
	
	final VideoWriter writer;
	private final int audioChannelCount;
	private MediaCodec videoEncoder;
	private MediaCodec audioEncoder;
	private final long startNanos;
	private long audioBytes;
	private double durationSeconds;
	
	NorratiaMuxer(int width, int height, int audioChannelCount) throws IOException {
		this.audioChannelCount = audioChannelCount;
		writer = new VideoWriter(this, audioChannelCount);
		
		MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
		videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		// Four bits per pixel each second: 128 × 72 × 4 = 36864 bit/s.
		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		// A key frame every second.
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		videoEncoder = MediaCodec.createEncoderByType("video/avc");
		videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		videoEncoder.start();
		
		if (audioChannelCount > 0) {
			MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, audioChannelCount);
			audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			// 64 kbit/s per channel, so 128000 for stereo.
			audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * audioChannelCount);
			audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
			audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			audioEncoder.start();
		}
		// Taken after the encoders have started, so elapsed time counts from when input can be
		// accepted.
		startNanos = System.nanoTime();
	}
	
	/**
	 * Video samples are stamped with the time since recording started.
	 */
	synchronized void writeVideoFrame(byte[] yuv420) {
		feed(videoEncoder, yuv420, true);
	}
	
	/**
	 * Audio samples are stamped from the count of PCM frames handed over.
	 */
	synchronized void writeAudioSamples(byte[] pcm16) {
		if (audioEncoder != null) feed(audioEncoder, pcm16, false);
	}
	
	private void feed(MediaCodec encoder, byte[] data, boolean isVideo) {
		int offset = 0;
		// The check comes at the end of the loop, so empty input still queues one empty buffer.
		do {
			int index = encoder.dequeueInputBuffer(TIMEOUT_US);
			// A busy encoder drops the rest of this input.
			if (index < 0) break;
			ByteBuffer buffer = encoder.getInputBuffers()[index];
			buffer.clear();
			// Input larger than one buffer is split: each pass takes what still fits and the loop
			// goes on from offset.
			int length = Math.min(data.length - offset, buffer.remaining());
			buffer.put(data, offset, length);
			long presentationUs = isVideo ? elapsedUs()
					: audioBytes * 1000000L / (2L * audioChannelCount * SAMPLE_RATE);
			if (!isVideo) audioBytes += length;
			encoder.queueInputBuffer(index, 0, length, presentationUs, 0);
			offset += length;
			writer.drain(encoder, isVideo, false);
		} while (offset < data.length);
	}
	
	/**
	 * Ends both streams, hands the last output over and lets the writer finish the file.
	 */
	synchronized void stop() {
		// Measured before the streams are ended, so draining doesn't add to the length.
		durationSeconds = elapsedUs() / 1e6;
		endStream(videoEncoder, true);
		if (audioEncoder != null) endStream(audioEncoder, false);
		writer.finishMuxing(durationSeconds);
	}
	
	private void endStream(MediaCodec encoder, boolean isVideo) {
		// With no free input buffer within 10 ms, no end-of-stream is queued and nothing more is
		// drained; the encoder is stopped and released either way.
		int index = encoder.dequeueInputBuffer(TIMEOUT_US);
		if (index >= 0) {
			encoder.queueInputBuffer(index, 0, 0, elapsedUs(),
					MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			writer.drain(encoder, isVideo, true);
		}
		// After release, the encoders can't take more input, which is why Norratia drops its
		// recorder after stop.
		encoder.stop();
		encoder.release();
	}
	
	private long elapsedUs() {
		return (System.nanoTime() - startNanos) / 1000;
	}
	
	/**
	 * The fallback mux may take as long as the recording lasted.
	 */
	double getTimeoutSeconds() {
		// Stays 0 until stop has run.
		return durationSeconds;
	}
}
