/*
 * Decodes a wrapped stream byte by byte by XORing each byte with a repeating key, cycled by a
 * running position counter. End of stream passes through as -1.
 */
package com.mivelor.sdk.session;

import java.io.IOException;
import java.io.InputStream;

/**
 * XORred input stream
 */
public final class XorInputStream extends InputStream {
	private InputStream wrapped;
	// XOR key (placeholder value)
	private static final byte[] KEY = { 'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'M', 'E' };
	private int position = 0;

	public XorInputStream(InputStream wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public final int read() throws IOException {
		int c = wrapped.read();
		if (c == -1)
			return -1;
		c ^= KEY[position++ % KEY.length];
		return c;
	}

	@Override
	public void close() throws IOException {
		wrapped.close();
	}
}
