/*
 * Wraps a byte stream and XORs each byte delivered by the array reads with a running key that
 * starts at 0x35 and grows by 0x3B per byte, wrapping at 256. skip moves the key forward by the
 * count actually skipped, and mark/reset save and restore the key together with the buffered
 * position.
 */
package com.lorvotro.theo2.DAO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JPEG_Encrypt_InputStream extends BufferedInputStream {

	private final static byte SHIFT = (byte)0x3B; // 59
	
	private byte key = (byte) 0x35;		//53
	private byte marked_key;

	public JPEG_Encrypt_InputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		return super.read();
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer,0,buffer.length);
	}

	public int read(byte[] buffer, int offset, int len) throws IOException {
		// A result of -1 at end of stream skips the loop and is returned unchanged, so the key
		// does not move.
		int readbytes = super.read(buffer, offset, len);
		for (int i = 0; i < readbytes; i++) {
			buffer[offset + i] ^= key;
			// Byte arithmetic wraps, e.g. keys run 0x35, 0x70, 0xAB, 0xE6, then 0x121 becomes
			// 0x21.
			key = (byte) (SHIFT + key);
		}
		return readbytes; 
	}

	public long skip(long byteCount) throws IOException {
		long i = super.skip(byteCount);
		// advance the key only by the bytes actually skipped
		key += i*SHIFT;
		return i;
	}

	public void reset() throws IOException {
		key = marked_key;
		super.reset();
	}

	public void mark(int readlimit) {
		marked_key = key;
		super.mark(readlimit);
	}

	public int available() throws IOException {
		return super.available();
	}
}
