package stubs.media.protocol.vfw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.SystemTimeBase;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * Stands in for a camera: the "vfw" capture device of a Windows JMF install, which the cross-platform
 * JMF jar lacks. JMF finds it for a "vfw:" locator through the protocol prefix "stubs" that
 * {@link stubs.media.JMFSetup} registers. It pushes 15 frames a second of 640x480 in JPEG (the
 * current format until one is set; RGB with the system property "camera.format=rgb", as a camera
 * whose driver starts in RGB) or RGB. The frames come from the picture or video file named by the
 * system property "camera.file" (a video is read through ffmpeg and looped); without it a ball moves
 * over a plain background.
 */
public class DataSource extends PushBufferDataSource implements CaptureDevice {
	public static final String NAME = "Camera stand-in (vfw)";
	public static final Format[] FORMATS = {
			new VideoFormat(VideoFormat.JPEG, new Dimension(640, 480), Format.NOT_SPECIFIED, Format.byteArray, 15f),
			new RGBFormat(new Dimension(640, 480), 640 * 480, Format.intArray, 15f, 32, 0xFF0000, 0xFF00, 0xFF) };

	private Format format = "rgb".equalsIgnoreCase(System.getProperty("camera.format")) ? FORMATS[1] : FORMATS[0];
	private final FormatControl formatControl = new Control();
	private final Stream stream = new Stream();
	private volatile Thread pusher;
	private BufferedImage picture;
	private Process ffmpeg;
	private DataInputStream video;

	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return new CaptureDeviceInfo(NAME, getLocator(), FORMATS);
	}

	public FormatControl[] getFormatControls() {
		return new FormatControl[] { formatControl };
	}

	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { stream };
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public void connect() {
	}

	public void disconnect() {
		stop();
	}

	public synchronized void start() throws IOException {
		if (pusher != null)
			return;
		String file = System.getProperty("camera.file");
		if (file != null) {
			picture = ImageIO.read(new File(file));
			if (picture == null) {
				ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-stream_loop", "-1", "-i", file, "-vf", "scale=640:480",
						"-r", "15", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
				video = new DataInputStream(ffmpeg.getInputStream());
			}
		}
		pusher = new Thread(stream::push, "camera stand-in");
		pusher.setDaemon(true);
		pusher.start();
	}

	public synchronized void stop() {
		pusher = null;
		if (ffmpeg != null)
			ffmpeg.destroyForcibly();
		ffmpeg = null;
		video = null;
	}

	public Object[] getControls() {
		return new Object[] { formatControl };
	}

	public Object getControl(String type) {
		try {
			return Class.forName(type).isInstance(formatControl) ? formatControl : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}

	/** The next frame: from the file if one is set, else drawn. */
	private BufferedImage nextFrame(long n) throws IOException {
		BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		int[] px = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
		DataInputStream in = video;
		if (in != null) {
			byte[] rgb = new byte[640 * 480 * 3];
			in.readFully(rgb);
			for (int i = 0; i < px.length; i++)
				px[i] = (rgb[3 * i] & 255) << 16 | (rgb[3 * i + 1] & 255) << 8 | rgb[3 * i + 2] & 255;
			return frame;
		}
		Graphics2D g = frame.createGraphics();
		if (picture != null) {
			g.drawImage(picture, 0, 0, 640, 480, null);
		} else {
			g.setColor(new Color(40, 80, 140));
			g.fillRect(0, 0, 640, 480);
			g.setColor(Color.WHITE);
			g.fillOval((int) (n * 8 % 560), 200, 80, 80);
		}
		g.dispose();
		return frame;
	}

	class Stream implements PushBufferStream {
		private BufferTransferHandler handler;
		private Object data;
		private int length;
		private long seq;
		private long time;

		/** Makes a frame every 1/15 s and hands it to the transfer handler, until stopped. */
		void push() {
			SystemTimeBase clock = new SystemTimeBase();
			long next = System.currentTimeMillis();
			try {
				while (pusher == Thread.currentThread()) {
					BufferedImage frame = nextFrame(seq);
					Object d;
					if (format instanceof RGBFormat) {
						d = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
					} else {
						ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
						ImageIO.write(frame, "jpg", jpeg);
						d = jpeg.toByteArray();
					}
					synchronized (this) {
						data = d;
						length = d instanceof int[] ? ((int[]) d).length : ((byte[]) d).length;
						time = clock.getNanoseconds();
					}
					if (handler != null)
						handler.transferData(this);
					next += 1000 / 15;
					Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				}
			} catch (IOException | InterruptedException e) {
				if (pusher == Thread.currentThread())
					e.printStackTrace();
			}
		}

		/** Copies the current frame into the buffer's own array, or a new one if that does not fit. */
		public synchronized void read(Buffer buffer) {
			Object d = buffer.getData();
			if (data instanceof int[] && !(d instanceof int[] && ((int[]) d).length >= length))
				d = new int[length];
			if (data instanceof byte[] && !(d instanceof byte[] && ((byte[]) d).length >= length))
				d = new byte[length];
			System.arraycopy(data, 0, d, 0, length);
			buffer.setData(d);
			buffer.setOffset(0);
			buffer.setLength(length);
			buffer.setFormat(format);
			buffer.setTimeStamp(time);
			buffer.setSequenceNumber(seq++);
			buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_SYSTEM_TIME | Buffer.FLAG_LIVE_DATA);
		}

		public Format getFormat() {
			return format;
		}

		public void setTransferHandler(BufferTransferHandler transferHandler) {
			handler = transferHandler;
		}

		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return false;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String type) {
			return null;
		}
	}

	class Control implements FormatControl {
		public Format getFormat() {
			return format;
		}

		/** Takes the first supported format that matches, keeping the current one if none does. */
		public Format setFormat(Format f) {
			for (Format s : FORMATS) {
				if (s.matches(f)) {
					format = s;
					return s;
				}
			}
			return null;
		}

		public Format[] getSupportedFormats() {
			return FORMATS;
		}

		public boolean isEnabled() {
			return true;
		}

		public void setEnabled(boolean enabled) {
		}

		public java.awt.Component getControlComponent() {
			return null;
		}
	}
}
