/*
 * Collects encoded output from the video and audio encoders and passes it to a Video for muxing.
 * drain pulls buffers from one encoder and records each output format it reports. Once the video
 * format is known, and the audio format too when there is audio, the Video's muxer starts and the
 * queued samples are written in arrival order. Samples drained before that are copied into the
 * pending list. setVideo must be called before any format arrives.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the encoders' output and writes it into its Video. Samples that come before both output
 * formats are known wait until the Video's muxer has started.
 */
final class VideoWriter {
	
	final NorratiaMuxer norratiaMuxer;
	int debugFrameCount;
	private final int audioChannelCount;
	private Video video;
	private MediaFormat videoFormat;
	private MediaFormat audioFormat;
	private boolean started;
	private final List<Object[]> pending = new ArrayList<Object[]>();
	
	VideoWriter(NorratiaMuxer norratiaMuxer, int audioChannelCount) {
		this.norratiaMuxer = norratiaMuxer;
		this.audioChannelCount = audioChannelCount;
	}
	
	int getAudioChannelCount() {
		return audioChannelCount;
	}
	
	void setVideo(Video video) {
		this.video = video;
	}
	
	/**
	 * Writes what the encoder has ready; at the end of the stream, waits for all of it.
	 */
	void drain(MediaCodec encoder, boolean isVideo, boolean endOfStream) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int waits = 0;
		// Without end of stream, the dequeue does not wait, and the loop leaves at the first empty
		// result. At end of stream each try waits 10 ms, and the loop gives up after 100 empty
		// tries.
		while (waits < 100) {
			int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (isVideo) videoFormat = encoder.getOutputFormat();
				else audioFormat = encoder.getOutputFormat();
				startMuxer();
			} else if (index >= 0) {
				write(isVideo, encoder.getOutputBuffers()[index], info);
				encoder.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
			} else if (!endOfStream) {
				return;
			} else {
				waits++;
			}
		}
	}
	
	private void startMuxer() {
		// The audio format is needed only when audio channels were requested.
		if (started || videoFormat == null || (audioChannelCount > 0 && audioFormat == null)) return;
		video.startMuxer(videoFormat, audioFormat);
		started = true;
		for (Object[] sample : pending) {
			write((Boolean) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
		}
		pending.clear();
	}
	
	private void write(boolean isVideo, ByteBuffer data, MediaCodec.BufferInfo info) {
		if (!started) {
			// The encoder's buffer is released right after this call, so held samples need their
			// own copy; the copy's info therefore starts at offset 0.
			ByteBuffer copy = ByteBuffer.allocate(info.size);
			data.position(info.offset);
			data.limit(info.offset + info.size);
			copy.put(data);
			MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
			copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
			pending.add(new Object[] {isVideo, copy, copyInfo});
		} else if (isVideo) {
			video.writeVideoSample(data, info);
			// Counts only video samples that carry data and are not codec config.
			if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) debugFrameCount++;
		} else {
			video.writeAudioSample(data, info);
		}
	}
	
	/**
	 * Sets the recorded length, then lets the Video write its file and thumbnail.
	 */
	void finishMuxing(double durationSeconds) {
		video.duration = durationSeconds;
		video.finishMuxing();
	}
}
