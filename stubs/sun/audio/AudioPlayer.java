/*
 * Stand-in for the sound device that sun.audio.AudioPlayer gave, which the JDK no longer has.
 * Every stream started here carries 8-bit mu-law mono at 16000 bytes a second. One thread reads
 * each stream at that pace until it ends (-1) or is stopped, mixes what it read, plays it through
 * javax.sound.sampled where the machine has an output line, and, when the system property
 * audio.out names a file, appends what it read to that file as mu-law.
 */
package sun.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class AudioPlayer extends Thread {

	public static final AudioPlayer player = new AudioPlayer();

	private static final int RATE = 16000;
	// Bytes read from each stream per pass: 20 ms.
	private static final int CHUNK = RATE / 50;

	private final List<InputStream> streams = new ArrayList<>();
	private SourceDataLine line;
	private OutputStream out;

	private AudioPlayer() {
		super("AudioPlayer");
		setDaemon(true);
		try {
			line = AudioSystem.getSourceDataLine(new AudioFormat(RATE, 16, 1, true, false));
			line.open();
			line.start();
		} catch (Exception | LinkageError e) {
			line = null;
		}
		String file = System.getProperty("audio.out");
		if (file != null) {
			try {
				out = new FileOutputStream(file, true);
			} catch (IOException e) {
				System.err.println("audio.out: " + e.getMessage());
			}
		}
		start();
	}

	public synchronized void start(InputStream in) {
		if (!streams.contains(in)) {
			streams.add(in);
			notifyAll();
		}
	}

	public synchronized void stop(InputStream in) {
		streams.remove(in);
	}

	private synchronized InputStream[] playing() throws InterruptedException {
		while (streams.isEmpty()) {
			wait();
		}
		return streams.toArray(new InputStream[0]);
	}

	public void run() {
		byte[] chunk = new byte[CHUNK];
		byte[] pcm = new byte[CHUNK * 2];
		int[] sum = new int[CHUNK];
		long due = System.nanoTime();
		try {
			while (true) {
				InputStream[] playing = playing();
				Arrays.fill(sum, 0);
				for (InputStream in : playing) {
					int n = 0;
					try {
						for (int c; n < CHUNK && (c = in.read(chunk, n, CHUNK - n)) > 0; n += c) { }
					} catch (IOException e) {
						n = 0;
					}
					for (int i = 0; i < n; i++) {
						sum[i] += linear(chunk[i]);
					}
					if (n < CHUNK) {
						stop(in);
					}
				}
				for (int i = 0; i < CHUNK; i++) {
					int v = Math.max(-32768, Math.min(32767, sum[i]));
					pcm[2 * i] = (byte) v;
					pcm[2 * i + 1] = (byte) (v >> 8);
					chunk[i] = muLaw(v);
				}
				if (out != null) {
					try {
						out.write(chunk);
						out.flush();
					} catch (IOException e) {
						out = null;
					}
				}
				if (line != null) {
					line.write(pcm, 0, pcm.length);
				}
				// Keeps to 16000 bytes a second whether or not a line takes the samples.
				due += 20_000_000L;
				long wait = due - System.nanoTime();
				if (wait > 0) {
					Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
				} else if (wait < -200_000_000L) {
					due = System.nanoTime();
				}
			}
		} catch (InterruptedException e) {
		}
	}

	// G.711 mu-law: the byte holds the complement of sign, 3-bit segment and 4-bit step.
	private static int linear(byte b) {
		int u = ~b & 0xff;
		int v = (((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7);
		return (u & 0x80) != 0 ? 0x84 - v : v - 0x84;
	}

	private static byte muLaw(int v) {
		int sign = v < 0 ? 0x80 : 0;
		v = Math.min(Math.abs(v), 32635) + 0x84;
		int segment = 7;
		while (segment > 0 && (v & (0x4000 >> (7 - segment))) == 0) {
			segment--;
		}
		return (byte) ~(sign | (segment << 4) | ((v >> (segment + 3)) & 0x0f));
	}
}
