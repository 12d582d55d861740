/*
 * Serves mu-law bytes from a sample buffer as an input stream for the audio player, replaying the
 * first size bytes as a ring until count bytes have gone out. The inherited pos and count track
 * progress and the total, while ringPos is the read point in the buffer. chain links further
 * mixers after this one; when the current data runs out, the chainRead helpers copy in the next
 * queued mixer's buffer and pass its queue index to its ScriptPlayer. Stopped sound ends the
 * stream, and silent mode outputs 127 in place of data.
 */
package com.lanvadex.flash;

import java.io.ByteArrayInputStream;

final class SoundMixer extends ByteArrayInputStream
{
	private byte[] samples;
	private int size;
	private int ringPos;
	private Flash flash;
	private boolean chained;
	private SoundMixer next;
	private boolean finished;
	private int queueIndex;
	private ScriptPlayer player;
	
	/**
	 * A negative loop count plays without end; otherwise count is size times loops, so 0 plays
	 * nothing.
	 */
	SoundMixer(byte[] samples, int loops, int size, Flash flash)
	{
		super(samples);
		this.samples = samples;
		this.flash = flash;
		
		if (loops < 0)
			count = Integer.MAX_VALUE;
		else
			count = size * loops;
		
		this.size = size;
		
		flash.soundStopped = false;
	}
	
	/**
	 * Switches this stream to x's data and restarts it from the beginning.
	 */
	private void copyFrom(SoundMixer x)
	{
		count = x.count;
		size = x.size;
		samples = x.samples;
		buf = x.samples;
		reset();
		x.player.setStreamDelay(x.queueIndex);
	}
	
	private int chainRead(int c)
	{
		if (!chained)
			return c;
		
		// Advances only when another mixer follows the current one; the read is then retried on
		// the new data.
		if (c <= 0 && next.next != null)
		{
			next = next.next;
			copyFrom(next);

			if (buf.length > 0 && ringPos == 0)
				return read();
		}
		
		return c;
	}
	
	private int chainRead(int c, byte[] b, int o, int l)
	{
		if (!chained)
			return c;
		
		if (c <= 0 && next.next != null)
		{
			next = next.next;
			copyFrom(next);

			if (buf.length > 0 && ringPos == 0)
				return read(b, o, l);
		}
		
		return c;
	}
		
	synchronized void chain(SoundMixer snd, int queueIndex, ScriptPlayer p)
	{
		snd.chained = true;
		this.chained = true;
		
		snd.queueIndex = queueIndex;
		snd.player = p;
		
		if (next == null)
		{
			next = snd;
			copyFrom(snd);
		}
		else
		{
			SoundMixer x = next;
			
			while (x.next != null)
				x = x.next;
			
			x.next = snd;
		}
	}
	
	/**
	 * Zero and end results both become 127, so until finish is called the stream never ends and
	 * yields silence instead; a real data byte of 0 is replaced too.
	 */
	public synchronized int read()
	{
		int value = readOne();
		if (value <= 0)
		{
			if (finished)
				return -1;
			value = 127;
		}
			
		return value;
	}
	
	private int readOne()
	{
		if (flash.soundStopped)
			return chainRead(-1);
		
		if (pos < count)
		{
			++pos;
			
			if (ringPos >= size)
				ringPos = 0;

			if (flash.silent)
			{
				++ringPos;
				return chainRead(127);
			}
			
			return chainRead(buf[ringPos++] & 0xff);
		}

		return chainRead(-1);
	}	
	
	static void fillSilence(byte[] b, int pos, int count)
	{
		for (; count > 0; --count)
			b[pos++] = 127;		
	}
	
	private int readChunk(byte[] b, int pos, int count)
	{
		if (ringPos >= size)
			return -1;
		
		if (ringPos + count > size)
			count = size - ringPos;

		if (count <= 0)
			return 0;
			
		if (flash.silent)
			fillSilence(b, pos, count);
		else
			System.arraycopy(buf, ringPos, b, pos, count);
			
		ringPos += count;
		return count;
	}
	
	void finish()
	{
		finished = true;
	}
	
	/**
	 * Fills the request from one or more blocks and pads any shortfall with 127, so it returns
	 * count; it returns -1 only when nothing was read and finish has been called.
	 */
	public synchronized int read(byte[] b, int pos, int count)
	{
		int orig_pos = pos;
		int c;
		
		while (true)
		{
			c = readBlock(b, pos, count);
			if (c <= 0)
				break;
			pos += c;
			count -= c;
			if (count <= 0)
				break;
		}

		if (c <= 0 && pos == orig_pos && finished)
			return -1;
		
		if (count > 0)
		{
			fillSilence(b, pos, count);
			pos += count;
		}
		
		return pos - orig_pos;		
	}
	
	private int readBlock(byte[] b, int pos, int count)
	{
		if (flash.soundStopped)
			return -1;
			
		if (this.pos >= this.count)
		{
			return chainRead(-1, b, pos, count);
		}
 		
		if (this.pos + count > this.count)
			count = this.count - this.pos;
		
		if (count <= 0)
		{
			return chainRead(0, b, pos, count);
		}
		
		// A span crossing the end of the ring is copied in pieces, wrapping ringPos to 0 when
		// readChunk reports the end.
		if (ringPos + count > size)
		{
			int done = 0;
			int c;

			while (done < count)
			{
				c = readChunk(b, pos + done, count - done);
				if (c >= 0)
					done += c;
				else
					ringPos = 0;
			}
		}
		else
		{
			if (flash.silent)
				fillSilence(b, pos, count);
			else
				System.arraycopy(buf, ringPos, b, pos, count);
			ringPos += count;
		}
		
		this.pos += count;
		
		return chainRead(count, b, pos, count);
	}
	
	public synchronized long skip(long count)
	{
		if (flash.soundStopped)
			return 0;
		
		if (pos + count > this.count)
			count = this.count - pos;
		
		if (count < 0)
			return 0;
			
		pos += count;
		ringPos += count;
		
		// Wraps ringPos back into the ring.
		while (ringPos >= size)
			ringPos -= size;
		
		return count;
	}
	
	public synchronized int available()
	{
		if (flash.soundStopped)
			return 0;
		
		return count - pos;
	}
	
	public synchronized void reset()
	{
		ringPos = 0;
		pos = 0;
	}
	
	protected synchronized int getLength()
	{
		return size;
	}
}
