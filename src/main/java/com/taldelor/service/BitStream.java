package com.taldelor.service;

/**
 * Reads and writes the voice packet layout over a byte array: single bytes, raw bytes and
 * prefix-coded variable-length integers (1 to 9 bytes, the first byte tells the length).
 * Reads and writes share one position. Running past the end marks the stream invalid; reads
 * then give 0 and writes are dropped.
 */
public class BitStream {

	private final byte[] buffer;

	private int offset;

	private boolean ok = true;

	public BitStream(byte[] buffer) {
		this.buffer = buffer;
	}

	public void rewind() {
		offset = 0;
		ok = true;
	}

	/**
	 * Bytes read or written so far.
	 */
	public int size() {
		return offset;
	}

	public boolean isValid() {
		return ok;
	}

	/**
	 * Unsigned, 0 to 255.
	 */
	public int readByte() {
		if (offset < buffer.length) {
			return buffer[offset++] & 0xFF;
		}
		ok = false;
		return 0;
	}

	private void writeByte(long v) {
		if (offset < buffer.length) {
			buffer[offset++] = (byte) v;
		} else {
			ok = false;
		}
	}

	public void writeBytes(byte[] data) {
		if (offset + data.length <= buffer.length) {
			System.arraycopy(data, 0, buffer, offset, data.length);
			offset += data.length;
		} else {
			ok = false;
		}
	}

	public void readInto(byte[] dest, int len) {
		if (offset + len <= buffer.length) {
			System.arraycopy(buffer, offset, dest, 0, len);
			offset += len;
		} else {
			ok = false;
		}
	}

	public byte[] readBytes(int len) {
		byte[] data = new byte[len];
		readInto(data, len);
		return data;
	}

	public void writeLong(long value) {
		long i = value;
		// Small negatives take one byte, other negatives down to -2^32 a marker and then the
		// complement, and any lower one 0xF4 and all eight bytes.
		if ((i & 0x8000000000000000L) != 0 && ~i < 0x100000000L) {
			i = ~i;
			if (i <= 0x3) {
				writeByte(0xFC | i);
				return;
			}
			writeByte(0xF8);
		}
		if (i < 0) {
			writeByte(0xF4);
			for (int shift = 56; shift >= 0; shift -= 8) {
				writeByte((i >> shift) & 0xFF);
			}
		} else if (i < 0x80) {
			writeByte(i);
		} else if (i < 0x4000) {
			writeByte((i >> 8) | 0x80);
			writeByte(i & 0xFF);
		} else if (i < 0x200000) {
			writeByte((i >> 16) | 0xC0);
			writeByte((i >> 8) & 0xFF);
			writeByte(i & 0xFF);
		} else if (i < 0x10000000) {
			writeByte((i >> 24) | 0xE0);
			writeByte((i >> 16) & 0xFF);
			writeByte((i >> 8) & 0xFF);
			writeByte(i & 0xFF);
		} else if (i < 0x100000000L) {
			writeByte(0xF0);
			writeByte((i >> 24) & 0xFF);
			writeByte((i >> 16) & 0xFF);
			writeByte((i >> 8) & 0xFF);
			writeByte(i & 0xFF);
		} else {
			writeByte(0xF4);
			for (int shift = 56; shift >= 0; shift -= 8) {
				writeByte((i >> shift) & 0xFF);
			}
		}
	}

	public long readLong() {
		long i;
		long v = readByte();
		if ((v & 0x80) == 0x00) {
			i = v & 0x7F;
		} else if ((v & 0xC0) == 0x80) {
			i = (v & 0x3F) << 8 | readByte();
		} else if ((v & 0xF0) == 0xF0) {
			switch ((int) (v & 0xFC)) {
			case 0xF0:
				i = (long) readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
				break;
			case 0xF4:
				i = 0;
				for (int n = 0; n < 8; n++) {
					i = i << 8 | readByte();
				}
				break;
			case 0xF8:
				i = ~readLong();
				break;
			case 0xFC:
				i = ~(v & 0x03);
				break;
			default:
				ok = false;
				i = 0;
				break;
			}
		} else if ((v & 0xF0) == 0xE0) {
			i = (v & 0x0F) << 24 | readByte() << 16 | readByte() << 8 | readByte();
		} else {
			i = (v & 0x1F) << 16 | readByte() << 8 | readByte();
		}
		return i;
	}
}
