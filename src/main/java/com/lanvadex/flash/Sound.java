/*
 * Decodes a block of ADPCM-compressed sound into 8-bit mu-law bytes, resampled so each second of
 * source audio gives 16000 output bytes, and plays them through SoundMixer streams started on the
 * shared AudioPlayer. buildWav must run first: it calls decodeAll, which drives decodeBlock and
 * decodeSamples over the bit reader and fills pcm, and only then do play, loop and playIfIdle
 * start anything. For streamed sound, appendSound and appendSilence chain mixers onto one running
 * mixer, and a worker thread in run() calls finish on it once peekTag reports a state other than 0
 * or 1.
 */
package com.lanvadex.flash;

import java.applet.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sun.audio.AudioPlayer;

// sound object == decoded sound sample
final class Sound implements AudioClip, Runnable
{
	/**
	 * Bit 0 marks stereo and bits 2-3 index RATES; getFlags exposes only bits 4-7.
	 */
	private int flags;
	private int length;
	/**
	 * Number of output bytes after resampling, which sizes pcm.
	 */
	private int outLength;
	private byte[] data;
	/**
	 * Offset of the compressed data in data; decodeAll rewinds dataPos here before decoding.
	 */
	private int dataStart;
	private int dataPos;
	private boolean stereo;
	/**
	 * Set once decoding has succeeded, so buildWav does not decode again.
	 */
	private boolean wavReady;
	private byte[] pcm;
	/**
	 * Bytes of pcm actually written, which can be fewer than outLength; mixers play only this
	 * many.
	 */
	private int pcmLength;
	private Flash flash;
	Sound next;
	int characterId;
	
	static final int RATES[] = { 11025, 22050, 44100, 88200 };
	static final int SHIFTS[] = { 3, 2, 1, 0 };
	
	private SoundMixer mixer;
	private Thread thread;
	private Semaphore semaphore;
	private ScriptPlayer player;
	/**
	 * Queue index given to the next mixer chained by appendSound or appendSilence; the first
	 * chained pair uses 0.
	 */
	private int queued;
	/**
	 * One mixer-length buffer of silence, built on first use and then reused.
	 */
	private byte[] silence;
	
	/**
	 * Keeps the worker loop in run going; stop and run clear it.
	 */
	private boolean running;

	int getFlags()
	{
		return flags & 0xf0;
	}
	
	/**
	 * Rounds the output length up, so 11025 bytes at 11025 Hz give 16000, and 100 bytes at 44100
	 * Hz give (1600000 + 44099) / 44100 = 37. The shared exponent table is built on the first
	 * construction.
	 */
	Sound(int flags, int length, byte[] data, int pos, Flash flash)
	{
		this.flags = flags;
		this.data = data;
		this.dataPos = dataStart = pos;
		this.flash = flash;
		
		stereo = (this.flags & 1) != 0;
		
		initExponentTable();
		
		this.length = length;
		switch (RATES[(this.flags >> 2) & 3])
		{
			case 11025: outLength = (int) (((long) length * 16000 + 11024) / 11025); break;
			case 22050: outLength = (int) (((long) length * 16000 + 22049) / 22050); break;
			case 44100: outLength = (int) (((long) length * 16000 + 44099) / 44100); break;
			case 88200: outLength = (int) (((long) length * 16000 + 88199) / 88200); break;
		}
	}

	/**
	 * Stops whatever this sound is playing, then plays the decoded bytes count times; it does
	 * nothing if buildWav has not decoded yet.
	 */
	public synchronized void play(int count)
	{
		stop();
		if (pcm != null)
		{
			mixer = new SoundMixer(pcm, count, pcmLength, flash);
			AudioPlayer.player.start(mixer);
		}
	}	
	
	public synchronized void play()
	{
		play(1);
	}
	
	/**
	 * Unlike play, this does not stop the current mixer first; it simply replaces the reference to
	 * it.
	 */
	synchronized void startMixer(int count)
	{
		if (pcm != null)
		{
			mixer = new SoundMixer(pcm, count, pcmLength, flash);
			AudioPlayer.player.start(mixer);
		}
	}
	
	/**
	 * Restarts only when there is no mixer or the current one has no bytes left, so a sound still
	 * playing is not cut off.
	 */
	synchronized void playIfIdle(int count)
	{
		if (mixer == null || mixer.available() <= 0)
		{
			stop();
			if (pcm != null)
			{
				mixer = new SoundMixer(pcm, count, pcmLength, flash);
				AudioPlayer.player.start(mixer);
			}
		}
	}
	
	/**
	 * A loop count of -1 makes the mixer repeat without end.
	 */
	public synchronized void loop()
	{
		stop();
		if (pcm != null)
		{
			mixer = new SoundMixer(pcm, -1, pcmLength, flash);
			AudioPlayer.player.start(mixer);		
		}
	}

	/**
	 * Clearing running lets the worker in run leave its loop; the mixer is removed from the player
	 * before it is closed.
	 */
	public synchronized void stop()
	{
		if (thread != null)
		{
			synchronized (this)
			{
				running = false;
				thread = null;
			}
		}
		if (mixer != null)
		{
			AudioPlayer.player.stop(mixer);
			try { mixer.close(); } catch (IOException e) {}
			mixer = null;
		}
	}
	
	/**
	 * The first call starts a stream: the mixer plays s once with a second copy chained at queue
	 * index 0, a worker thread starts watching the ScriptPlayer, and the mixer is handed to the
	 * player. Later calls only chain another copy of s at the next queue index.
	 */
	synchronized void appendSound(Sound s, ScriptPlayer p)
	{
		SoundMixer chain1 = new SoundMixer(s.pcm, 1, s.pcmLength, flash);
		
		if (mixer == null)
		{
			mixer = chain1;
			
			SoundMixer chain2 = new SoundMixer(s.pcm, 1, s.pcmLength, flash);
			
			queued = 0;
			mixer.chain(chain2, queued, p);
			
			thread = new Thread(this);
			player = p;
			semaphore = player.dataSignal;
			
			running = true;
			thread.start();
			
			AudioPlayer.player.start(mixer);
		}
		else
		{
			++queued;
			mixer.chain(chain1, queued, p);
		}
	}
	
	/**
	 * Must follow appendSound, since it reads the length of the current mixer; it queues one
	 * mixer-length of silence at the next index.
	 */
	synchronized void appendSilence(ScriptPlayer p)
	{
		if (silence == null)
		{
			silence = new byte[mixer.getLength()];
			SoundMixer.fillSilence(silence, 0, silence.length);
		}
		
		SoundMixer chain2 = new SoundMixer(silence, 1, silence.length, flash);
		
		if (chain2 != null)
		{
			++queued;
			mixer.chain(chain2, queued, p);
		}
	}
	
	/**
	 * Polls the player's next tag while holding this object's lock: state 1 waits on the data
	 * semaphore, state 0 polls again, and 2 or any other state ends the loop. On exit, including
	 * on an exception, the mixer is told to finish, so its reads end once data runs out instead of
	 * padding with silence.
	 */
	public synchronized void run()
	{
		try
		{
			while (running)
			{
				synchronized (this)
				{
					if (!running)
						break;
					
					int state = player.peekTag();
					if (state == 1)
					{
						semaphore.acquire();
					}
					else if (state == 2)
					{
						break;
					}
					else if (state == 0)
					{
						continue;
					}
					else
						break;
				}
			}
		}
		catch (Exception e) {}
		
		running = false;
		
		if (mixer != null)
			mixer.finish();
	}
	
	/**
	 * Decodes once; after that it reports success without decoding again.
	 */
	synchronized boolean buildWav()
	{
		if (wavReady)
			return true;
			
		if (decodeAll())
		{
			ByteArrayOutputStream o = new ByteArrayOutputStream(0);
			DataOutputStream d = new DataOutputStream(o);
			
			try
			{
				d.writeInt(0x2e736e64);
				d.writeInt(0);
				d.writeInt(outLength);
				d.writeInt(1);
				d.writeInt(8000);
				d.writeInt(1);
				d.writeInt(0);
			}
			catch (IOException e)
			{
				return false;
			}
			
			// the header is not copied into the sample data
			wavReady = true;
			return true;
		}
		
		return false;
	}
	
	static private byte[] exponentTable;
	
	/**
	 * Entry k holds the position of the highest set bit of k, filled range by range: i = 3 fills 8
	 * through 15 with 3, and i = 7 fills 128 through 255 with 7. The table is static and built
	 * once.
	 */
	void initExponentTable()
	{
		if (exponentTable == null)
		{
			exponentTable = new byte[256];
			
			for (int i = 0; i < 8; ++i)
			{
				int shift = 1 << i;
				for (int j = shift, k = shift; --j >= 0; ++k)
					exponentTable[k] = (byte) i;
			}
			
			exponentTable[0] = 0;
		}
	}
	
	/**
	 * Converts a 16-bit sample to a mu-law byte: the magnitude is biased by 0x84 and clamped, its
	 * exponent comes from the table, the next four bits form the mantissa, and the packed value is
	 * inverted. For input 0, the biased 132 gives exponent 0 and mantissa 0, so the result byte is
	 * 0xFF.
	 */
	private static byte toMuLaw(int value)
	{
		int sign;
		if (value < 0)
		{
			sign = 0x80;
			value = -value;
		}
		else
			sign = 0;
		
		value += 0x84;
		if (value > 32767)
			value = 32767;
		
		int exponent = exponentTable[value >> 7];
		int mantissa = (value >> (exponent + 3)) & 0xf;
		
		int muLaw = sign | (exponent << 4) | mantissa;
		muLaw = ~muLaw;
	
		if (muLaw == 0)
			muLaw = 2;
	
		return (byte) muLaw;
	}
		
	/**
	 * Decodes every sample and resamples into pcm by picking the nearest lower input sample,
	 * stepping a 16.16 fixed-point input position. At 44100 Hz the step is 180633, about 2.76
	 * input samples per output byte.
	 */
	private boolean decodeAll()
	{
		int fixedRatio = 0;
		int fixedOut = 0;
		int fixedDelta = 0;
		int outPos = 0;
		int outSize = outLength;
		
		// rate * 65536 / 16000
		switch (RATES[(flags >> 2) & 3])
		{		
			case 11025: fixedDelta = 45158; break;
			case 22050: fixedDelta = 90316; break;
			case 44100: fixedDelta = 180633; break;
			case 88200: fixedDelta = 361267; break;
		}
		
		dataPos = dataStart;
		byte buffer[];
		if ((buffer = new byte[2048]) == null)
			return false;
		
		// With zero samples, this only reads the 2-bit header that sets adpcmBits.
		decodeBlock(0);
			
		if ((pcm = new byte[outSize]) == null)
			return false;

		// Input is decoded 2048 samples at a time into buffer.
		for (int sampleLength = length; sampleLength > 0; sampleLength -= 2048)
		{
			int limit = 0;
			if (sampleLength > 2048)
			{
				decodeSamples(buffer, 2048);
				limit = 2048 << 16;
			}
			else
			{
				decodeSamples(buffer, sampleLength);
				// In the last chunk the limit keeps the picked index below the final decoded
				// sample.
				limit = ((sampleLength - 1) << 16);
			}
			
			while (fixedOut < limit)
			{
				if (outPos < outSize)
					pcm[outPos++] = buffer[fixedOut >> 16];
				else
					break;

				fixedOut += fixedDelta;
			}

			// pcmLength is set only after the last chunk; each full chunk carries its fractional
			// position into the next by subtracting 2048 whole samples.
			if (sampleLength <= 2048)
			{
				pcmLength = outPos;
			}
			else
				fixedOut -= 2048 << 16;
		}

		return true;
	}
	
	/**
	 * Decoder state carried across calls: the code width read from the stream, the samples decoded
	 * so far, the MSB-first bit reservoir, and each channel's predictor and step index.
	 */
	int adpcmBits;
	int sampleIndex;
	int bitBuffer, bitCount;
	int predictors[] = new int[2];
	int stepIndexes[] = new int[2];
	
	/**
	 * Adds whole bytes until more than 24 bits are held, so a single read of up to 24 bits then
	 * succeeds; reading past the end of data throws.
	 */
	private void fillBits()
	{
		while (bitCount <= 24)
		{
			bitBuffer = (bitBuffer << 8) | (data[dataPos++] & 0xff);
			bitCount += 8;
		}
	}
	
	/**
	 * Returns the oldest n unread bits: shifting left drops the bits already consumed, and the
	 * unsigned right shift keeps the top n. With bitCount 10 and n 4, it shifts left by 22 and
	 * right by 28.
	 */
	private int readBits(int n)
	{
		if (bitCount < n)
			fillBits();
			
		int result = (bitBuffer << (32 - bitCount)) >>> (32 - n);
		bitCount -= n;
		
		return result;
	}
	
	/**
	 * Same as readBits, but the arithmetic shift sign-extends, so 16 bits of 0xFFFF yield -1.
	 */
	private int readSignedBits(int n)
	{
		if (bitCount < n)
			fillBits();
			
		int result = (bitBuffer << (32 - bitCount)) >> (32 - n);
		bitCount -= n;
		
		return result;
	}
	
	/**
	 * Up to 32 bits are read and discarded in 16-bit pieces; longer skips drop the buffered bits,
	 * move dataPos past whole bytes, then read the leftover bits.
	 */
	private void skipBits(int n)
	{
		if (n <= 32)
		{
			while (n > 0)
			{
				int c = Math.min(16, n);
				readBits(c);
				n -= c;
			}
		}
		else
		{
			int bytes = n - bitCount;
			bitCount = 0;
			dataPos += bytes / 8;
			readBits(bytes & 7);
		}		
	}
	
	/**
	 * Moves the decoder forward by samples. Whole 4096-sample blocks are skipped as bits, each
	 * being 22 header bits plus 4095 codes per channel (16402 bits with 4-bit codes). The rest is
	 * decoded into a scratch buffer and discarded.
	 */
	private void decodeBlock(int samples)
	{
		if (adpcmBits == 0)
			adpcmBits = readBits(2) + 2;
		
		int skipBlocks = sampleIndex & ~0xfff;
		if (skipBlocks > 0 && samples > skipBlocks + sampleIndex)
		{
			sampleIndex += skipBlocks;
			samples -= skipBlocks;
			
			int skip = ((skipBlocks * adpcmBits));
			if (stereo)
				skip *= 2;
			
			skipBits(skip);
		}
		
		skipBlocks = (samples >> 12) * (22 + (adpcmBits * 4095));
		if (stereo)
			skipBlocks *= 2;
		
		skipBits(skipBlocks);

		byte[] dummy = new byte[2048];
		
		int count = (samples & 0xfff);
		int limit = stereo ? 512 : 1024;
		
		while (count > 0)
		{
			int c = Math.min(limit,  count);
			decodeSamples(dummy, c + c);
			count -= c;
		}
	}
	
	static final int INDEX_ADJUST_2[] = { -1, 2 };
	static final int INDEX_ADJUST_3[] = { -1, -1, 2, 4 };
	static final int INDEX_ADJUST_4[] = { -1,-1,-1,-1, 2, 4, 6, 8 };
	static final int INDEX_ADJUST_5[] = {
		-1,-1,-1,-1,-1,-1,-1,-1, 1, 2, 4, 6, 8,10,13,16 };
	static final int INDEX_ADJUST[][] = {
		INDEX_ADJUST_2, INDEX_ADJUST_3, INDEX_ADJUST_4, INDEX_ADJUST_5
	};

	static final int STEP_TABLE[] = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
		19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
		130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
		876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
		5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	private void decodeSamples(byte[] buffer, int samples)
	{
		int outPos = 0;
		
		if (adpcmBits == 0)
			adpcmBits = readBits(2) + 2;
		
		// Each code has a sign bit on top and magnitude bits below; with 4-bit codes,
		// magnitudePredict is 4 and signPredict is 8.
		int indexAdjust[] = INDEX_ADJUST[adpcmBits - 2];
		int magnitudePredict = 1 << (adpcmBits - 2);
		int signPredict = 1 << (adpcmBits - 1);
		
		if (!stereo)
		{
			int predictor = predictors[0];
			int stepIndex = stepIndexes[0];
			int sampleIndex = this.sampleIndex;
			
			while (samples-- > 0)
			{
				int code, step, avgStep;
				
				++sampleIndex;
				// The first sample of each 4096-sample block carries a raw 16-bit value and a
				// 6-bit step index instead of a code.
				if ((sampleIndex & 0xfff) == 1)
				{
					predictor = readSignedBits(16);
					buffer[outPos++] = toMuLaw(predictor);
					stepIndex = readBits(6);
					continue;
				}
				
				code = readBits(adpcmBits);
				step = STEP_TABLE[stepIndex];
				
				avgStep = 0;
				// Adds the step for each set magnitude bit, halving it each time, then adds the
				// last halved step. With 4-bit code 5 and step 16 the sum is 16 + 4 + 2 = 22; the
				// sign bit is clear, so the predictor rises by 22, and stepIndex then moves by
				// INDEX_ADJUST_4[5] = 4.
				for (int predict = magnitudePredict; predict != 0; step >>= 1, predict >>= 1)
				{
					if ((code & predict) != 0)
						avgStep += step;
				}

				avgStep += step;
				if ((code & signPredict) != 0)
					predictor -= avgStep;
				else
					predictor += avgStep;

				stepIndex += indexAdjust[code & ~signPredict];
				// Clamped to the 89 entries of STEP_TABLE.
				if (stepIndex < 0)
					stepIndex = 0;
				else if (stepIndex > 88)
					stepIndex = 88;
				
				// Saturates to the 16-bit range.
				if (predictor != (short) predictor)
					predictor = (predictor < 0 ? -32768 : 32767);
				
				buffer[outPos++] = toMuLaw(predictor);
			}
			
			// Saved so the next call continues from the same decoder state.
			predictors[0] = predictor;
			stepIndexes[0] = stepIndex;
			this.sampleIndex = sampleIndex;
		}
		else
		{
			// Stereo frames decode both channels, each with its own state, and output one byte per
			// frame: the mu-law of the two channels' average.
			int predictor = 0;
			
			while (samples-- > 0)
			{
				int code, step, avgStep;

				++sampleIndex;
				if ((sampleIndex & 0xfff) == 1)
				{
					for (int i = 0; i < 2; ++i)
					{
						predictors[i] = readSignedBits(16);
						if (i == 0)
							predictor = predictors[i];
						else
						{
							predictor = (predictor + predictors[i]) >> 1;
							buffer[outPos++] = toMuLaw(predictor);
						}
						stepIndexes[i] = readBits(6);
					}
					
					continue;
				}

				for (int i = 0; i < 2; ++i)
				{
					code = readBits(adpcmBits);
					step = STEP_TABLE[stepIndexes[i]];
					
					avgStep = 0;
					for (int n = magnitudePredict; n != 0; step >>= 1, n >>= 1)
					{
						if ((code & n) != 0)
							avgStep += step;						
					}
					
					avgStep += step;
					if ((code & signPredict) != 0)
						predictors[i] -= avgStep;
					else
						predictors[i] += avgStep;
					
					stepIndexes[i] += indexAdjust[code & ~signPredict];
					if (stepIndexes[i] < 0)
						stepIndexes[i] = 0;
					else if (stepIndexes[i] > 88)
						stepIndexes[i] = 88;
					
					if (predictors[i] != (short) predictors[i])
						predictors[i] = (predictors[i] < 0 ? -32768 : 32767);
					
					if (i == 0)
						predictor = predictors[i];
					else
					{
						predictor = (predictor + predictors[i]) >> 1;
						buffer[outPos++] = toMuLaw(predictor);
					}
				}
			}
		}
	}
}
