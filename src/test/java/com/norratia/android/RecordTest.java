/*
 * Drives recording end to end under Robolectric and checks the muxed file's bytes, the thumbnail
 * and the status events. TestSupport.init installs pass-through shadow encoders, so the output can
 * be compared byte for byte with the frames and sound written in. The fallback tests lower SDK_INT
 * to 17 and feed real H.264 and AAC frames. The shadow codecs, the retriever metadata and SDK_INT
 * are all static, so tearDown undoes all three to keep them from leaking into the next test.
 */
package com.norratia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import android.os.Build;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	
	@After
	public void tearDown() {
		ShadowMediaCodec.clearCodecs();
		ShadowMediaMetadataRetriever.reset();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
	}
	
	@Test
	public void recordsFramesAndSoundIntoTheVideo() throws Exception {
		TestSupport.init(4096);
		TestSupport.Events events = new TestSupport.Events();
		Video video = TestSupport.record(5, 1000, 2, events, true);
		
		assertTrue(events.log.contains("onMuxingFinished"));
		assertTrue(video.isReady());
		assertTrue(video.getThumbnailFile().length() > 0);
		byte[] file = Files.readAllBytes(video.getMp4File().toPath());
		// The device's muxer writes the samples back to back: each frame and 256 bytes of sound.
		assertEquals(5 * (1000 + 256), file.length);
		// The last frame has index 4, so record filled it with the byte 4. In the 5 × 1256 =
		// 6280-byte file it runs from 5024 up to 6024, and its 256 bytes of sound follow it.
		byte[] frame = new byte[1000];
		Arrays.fill(frame, (byte) 4);
		assertArrayEquals(frame, Arrays.copyOfRange(file, file.length - 1256, file.length - 256));
		assertTrue(video.duration > 0);
	}
	
	@Test
	public void recordsWithoutSound() throws Exception {
		TestSupport.init(4096);
		TestSupport.Events events = new TestSupport.Events();
		Video video = TestSupport.record(3, 1000, 0, events, true);
		
		assertTrue(events.log.contains("onMuxingFinished"));
		// Zero channels means no sound is written, so the file is 3 × 1000 = 3000 bytes.
		assertEquals(3 * 1000, video.getMp4File().length());
	}
	
	@Test
	public void missingThumbnailStillFinishesTheMuxing() throws Exception {
		TestSupport.init(4096);
		TestSupport.Events events = new TestSupport.Events();
		Video video = TestSupport.record(2, 1000, 0, events, false);
		
		// Without thumbnail metadata the mux still reports only onMuxingFinished and sets
		// finished, while isReady stays false.
		assertEquals(Collections.singletonList("onMuxingFinished"), events.log);
		assertTrue(video.finished);
		assertFalse(video.getThumbnailFile().exists());
		assertFalse(video.isReady());
	}
	
	@Test
	public void missingStorageFolderFailsTheRecording() throws Exception {
		File dir = TestSupport.init(4096);
		Norratia.setStorageDirectory(new File(dir, "missing").getPath());
		TestSupport.Events events = new TestSupport.Events();
		Video video = TestSupport.record(2, 1000, 0, events, true);
		
		assertEquals(Collections.singletonList("onMuxingFailed"), events.log);
		assertFalse(video.finished);
	}
	
	/**
	 * Below API 18 the raw streams are kept and muxed into an MP4 afterwards. The encoder here
	 * passes its input through, so real H.264 and AAC frames go in.
	 */
	@Test
	public void fallbackMuxesRawStreamsIntoAnMp4() throws Exception {
		TestSupport.init(8192);
		TestSupport.Events events = new TestSupport.Events();
		// The prefix onMuxing matches both outcomes, and the next assertion checks which one came
		// last.
		Video video = recordClipBelowApi18(events, false);
		events.await("onMuxing");
		
		assertEquals("onMuxingFinished", events.log.get(events.log.size() - 1));
		byte[] mp4 = Files.readAllBytes(video.getMp4File().toPath());
		// An MP4 box starts with a 4-byte size and then a 4-byte type, so bytes 4 to 7 must read
		// ftyp.
		assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
		assertTrue(new String(mp4, "ISO-8859-1").contains("avc1"));
		assertTrue(new String(mp4, "ISO-8859-1").contains("mp4a"));
	}
	
	/**
	 * A fallback mux that outlasts its time is cut off, and its failure is all that is reported.
	 * The MP4 file is a pipe here, so writing it waits until the pipe is read.
	 */
	@Test
	public void fallbackMuxPastItsTimeIsReportedFailedOnce() throws Exception {
		TestSupport.init(8192);
		TestSupport.Events events = new TestSupport.Events();
		Video video = recordClipBelowApi18(events, true);
		// While nobody reads the pipe, the MP4 write blocks, so the mux outlasts its time. Once
		// the failure is in, the reader drains the pipe, and the pause gives any late event from
		// the unblocked mux time to land before the log is checked.
		events.await("onMuxingFailed");
		Thread reader = new Thread(() -> {
			try (InputStream pipe = new FileInputStream(video.getMp4Path())) {
				for (byte[] buffer = new byte[8192]; pipe.read(buffer) >= 0; ) ;
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		Thread.sleep(500);
		
		assertEquals(Collections.singletonList("onMuxingFailed"), events.log);
		assertFalse(video.finished);
	}
	
	/**
	 * Records the clip's H.264 frame and AAC frames below API 18.
	 */
	private static Video recordClipBelowApi18(TestSupport.Events events, boolean mp4IsAPipe) throws Exception {
		// SDK_INT is final, so it is set through reflection, and tearDown restores it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		Norratia.startRecording(16, 16, 1);
		Video video = Norratia.getVideo();
		video.setListener(events);
		TestSupport.allowThumbnail(video);
		if (mp4IsAPipe)
			assertEquals(0, new ProcessBuilder("mkfifo", video.getMp4Path()).start().waitFor());
		Norratia.writeVideoFrame(resource("clip.h264"));
		byte[] adts = resource("clip.aac");
		// Each ADTS frame without its 7-byte header is one encoded AAC frame.
		for (int at = 0; at < adts.length; ) {
			// ADTS keeps the frame length, header included, in 13 bits: the low 2 bits of byte 3,
			// all of byte 4 and the top 3 bits of byte 5. For example, bytes 0x01, 0x02, 0x40 give
			// 2048 + 16 + 2 = 2066, so the next header starts at at + 2066.
			int length = ((adts[at + 3] & 0x03) << 11) | ((adts[at + 4] & 0xff) << 3) | ((adts[at + 5] & 0xe0) >> 5);
			Norratia.writeAudioSamples(Arrays.copyOfRange(adts, at + 7, at + length));
			at += length;
		}
		Norratia.stopRecording();
		return video;
	}
	
	private static byte[] resource(String name) throws Exception {
		try (InputStream in = RecordTest.class.getResourceAsStream("/fallback/" + name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
