package stubs.media;

import javax.media.Buffer;

/**
 * JMF's QuickTime multiplexer, put ahead of it in JMF's registry by {@link JMFSetup}, leaving out empty
 * buffers. JMF's JavaSound capture pushes one empty buffer at its start (its push thread reads the line
 * before the line is started, and Java Sound returns 0 for that read); JMF's multiplexer writes it as an
 * audio chunk of no samples, which ffmpeg reads as a chunk of video data, a burst of noise.
 */
public class QuicktimeMux extends com.sun.media.multiplexer.video.QuicktimeMux {
	public int process(Buffer buffer, int trackID) {
		if (buffer.getLength() == 0 && !buffer.isEOM())
			return BUFFER_PROCESSED_OK;
		return super.process(buffer, trackID);
	}
}
