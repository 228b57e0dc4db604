package org.newdawn.easyogg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/*
 * Stands in for EasyOgg's OggClip, which no registry serves: only the members 001_part calls.
 * The Ogg Vorbis data is decoded with jorbis when the clip is made, and each play or loop writes it
 * to its own Java Sound SourceDataLine on its own thread, as 16-bit stereo with the balance applied.
 */
public class OggClip {
	private final short[] frames; // interleaved left, right
	private final AudioFormat format;
	private volatile float balance;

	// Looks the name up as a classpath resource, then as a file.
	public OggClip(String ref) throws IOException {
		InputStream in = OggClip.class.getClassLoader().getResourceAsStream(ref);
		if(in == null)
			in = new FileInputStream(ref);
		byte[] data;
		try {
			data = in.readAllBytes();
		} finally {
			in.close();
		}

		SyncState oy = new SyncState();
		StreamState os = new StreamState();
		Page og = new Page();
		Packet op = new Packet();
		Info vi = new Info();
		Comment vc = new Comment();
		oy.init();
		int index = oy.buffer(data.length);
		System.arraycopy(data, 0, oy.data, index, data.length);
		oy.wrote(data.length);
		if(oy.pageout(og) != 1)
			throw new IOException(ref + ": not an Ogg stream");
		os.init(og.serialno());
		vi.init();
		vc.init();
		if(os.pagein(og) < 0)
			throw new IOException(ref + ": not Ogg Vorbis data");
		// Three header packets: identification, comment, codebooks.
		for(int headers = 0; headers < 3; ) {
			int r = os.packetout(op);
			if(r == 0) {
				int p = oy.pageout(og);
				if(p == 0)
					throw new IOException(ref + ": Vorbis headers cut short");
				if(p > 0)
					os.pagein(og);
				continue;
			}
			if(r < 0 || vi.synthesis_headerin(vc, op) < 0)
				throw new IOException(ref + ": not Ogg Vorbis data");
			headers++;
		}
		DspState vd = new DspState();
		vd.synthesis_init(vi);
		Block vb = new Block(vd);

		short[] out = new short[1 << 16];
		int n = 0;
		float[][][] pcm = new float[1][][];
		int[] offsets = new int[vi.channels];
		// Mono goes to both sides; past two channels only the first two are kept.
		int second = vi.channels > 1 ? 1 : 0;
		while(true) {
			int r = os.packetout(op);
			if(r == 0) {
				int p = oy.pageout(og);
				if(p == 0)
					break;
				if(p > 0)
					os.pagein(og);
				continue;
			}
			if(r < 0)
				continue;
			if(vb.synthesis(op) == 0)
				vd.synthesis_blockin(vb);
			int samples;
			while((samples = vd.synthesis_pcmout(pcm, offsets)) > 0) {
				if(n + 2*samples > out.length)
					out = Arrays.copyOf(out, Math.max(out.length*2, n + 2*samples));
				for(int i = 0; i < samples; i++) {
					out[n++] = toShort(pcm[0][0][offsets[0]+i]);
					out[n++] = toShort(pcm[0][second][offsets[second]+i]);
				}
				vd.synthesis_read(samples);
			}
		}
		frames = Arrays.copyOf(out, n);
		format = new AudioFormat(vi.rate, 16, 2, true, false);
	}

	private static short toShort(float f) {
		return (short)Math.round(Math.max(-1f, Math.min(1f, f)) * 32767);
	}

	// -1 is left only, 0 both sides in full, 1 right only.
	public void setBalance(float balance) {
		this.balance = balance;
	}

	public void play() {
		start(false);
	}

	// Repeats until the program ends.
	public void loop() {
		start(true);
	}

	private void start(final boolean loop) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				SourceDataLine line;
				try {
					line = AudioSystem.getSourceDataLine(format);
					line.open(format);
				} catch(LineUnavailableException | IllegalArgumentException e) {
					System.err.println("OggClip: no sound line, playing silent: " + e);
					return;
				}
				line.start();
				do {
					line.write(bytes(), 0, frames.length*2);
				} while(loop && frames.length > 0);
				line.drain();
				line.close();
			}
		}, "OggClip");
		thread.setDaemon(true);
		thread.start();
	}

	// The frames as little-endian bytes, each side scaled by the balance.
	private byte[] bytes() {
		float b = balance;
		float left = b > 0 ? 1 - b : 1;
		float right = b < 0 ? 1 + b : 1;
		byte[] bytes = new byte[frames.length*2];
		for(int i = 0; i < frames.length; i++) {
			int s = (int)(frames[i] * (i % 2 == 0 ? left : right));
			bytes[2*i] = (byte)s;
			bytes[2*i+1] = (byte)(s >> 8);
		}
		return bytes;
	}
}
