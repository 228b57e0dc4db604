/*
 * Checks that MergeVideoAudioQuicktime muxes a video file and a WAV file into one QuickTime movie.
 * The first test runs main on fixtures and uses ffprobe to list the output's streams. The second
 * test calls mergeFiles directly with an audio file that is not a valid wave file, and expects a
 * null result.
 */
package com.quaviro.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.media.MediaLocator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaviro.common.file.MediaFixtures;

public class MergeVideoAudioQuicktimeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mjpegMovAndWavGiveAMovWithBothTracks() throws Exception {
		MediaFixtures.video(tmp.newFile("v.mov"), "mjpeg", 160, 120, 10, 1);
		MediaFixtures.tone(tmp.newFile("a.wav"), 44100, 1, 1, 440);

		MergeVideoAudioQuicktime.main(new String[] { tmp.getRoot().getPath(), "v.mov", "a.wav" });

		String streams = MediaFixtures.run("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_type,codec_name,duration", "-of", "csv=p=0",
				new File(tmp.getRoot(), "theMovie.mov").getPath());
		// ffprobe prints one CSV line per stream, with codec_name first, then codec_type and
		// duration; the audio is stored as big-endian signed 16-bit PCM.
		assertEquals("mjpeg,video,1.000000\npcm_s16be,audio,1.000000\n", streams);
	}

	/**
	 * A .wav that is no wave file: the audio processor cannot be realized, and the merge gives up.
	 */
	@Test(timeout = 60000)
	public void unreadableAudioGivesNoPath() throws Exception {
		File video = MediaFixtures.video(tmp.newFile("v.mov"), "mjpeg", 160, 120, 10, 1);
		File bad = tmp.newFile("bad.wav");
		Files.write(bad.toPath(), Arrays.copyOf("RIFF".getBytes(), 3000));

		// The video is passed as a MediaLocator built from its file URL, the audio as a plain
		// File.
		assertNull(new MergeVideoAudioQuicktime().mergeFiles(new MediaLocator(video.toURI().toURL()), bad, tmp.getRoot(), "m.mov"));
	}
}
