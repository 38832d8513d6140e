/*
 * Converts between 16-bit little-endian PCM and 8-bit G.711 A-law. G711aEncoder reads shorts from
 * the given slice and passes each to linear2alaw. linear2alaw finds the sample's segment with
 * search over seg_end, keeps four quantization bits and XORs the result with a sign-dependent
 * mask. G711aDecoder reads bytes, and alaw2linear undoes the mask and rebuilds the magnitude
 * before the result is written as little-endian shorts. Both public methods print the stack trace
 * and return null on any exception.
 */
package com.syrerix.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class G711Codec {
	private final static int SIGN_BIT = (0x80);      /* Sign bit for a A-law byte. */
	private final static int QUANT_MASK = (0xf);      /* Quantization field mask. */
	private final static int SEG_SHIFT = (4);        /* Left shift for segment number. */
	private final static int SEG_MASK = (0x70);      /* Segment field mask. */

	static short[] seg_end = {0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF};

	/**
	 * Linear scan returning the index of the first entry at or above val, or size when there is
	 * none; with seg_end, 300 gives 1 because 300 <= 0x1FF.
	 */
	static private short search(short val, short[] table, short size) {
		int i;

		for (i = 0; i < size; i++) {
			if (val <= table[i]) {
				return (short) i;
			}
		}
		return (size);
	}

	private static byte linear2alaw(short pcm_val)
	/* 2's complement (16-bit range) */
	{
		byte mask;
		byte seg;
		byte aval;

		if (pcm_val >= 0) {
			mask = (byte) 0xD5;        /* sign (7th) bit = 1 */
		} else {
			mask = (byte) 0x55;        /* sign bit = 0 */
			// Negative samples become their magnitude minus one, so -1 maps to 0 and -32768 to
			// 32767, which keeps the value within a short.
			pcm_val = (short) (-pcm_val - 1);
			if (pcm_val < 0) {
				pcm_val = 32767;
			}  /* replace -1 */
		}

		/* Convert the scaled magnitude to segment number. */
		seg = (byte) (search(pcm_val, seg_end, (short) 8));

		/* Combine the sign, segment, and quantization bits. */
		if (seg >= 8) {
			/* out of range, return maximum value. */
			return (byte) ((0x7F ^ mask));
		} else {
			aval = (byte) (seg << SEG_SHIFT);
			if (seg < 2) {
				aval |= (pcm_val >> 4) & QUANT_MASK;
			} else {
				// For 1000, search gives segment 2 and (1000 >> 5) & 0xF is 15, so aval is 0x2F;
				// XOR with 0xD5 then yields 0xFA.
				aval |= (pcm_val >> (seg + 3)) & QUANT_MASK;
			}
			return (byte) (aval ^ mask);
		}
	}

	public static byte[] G711aEncoder(byte[] src, int offset, int length) {
		// An odd length leaves one trailing byte, so getShort throws and the method returns null.
		byte[] dst = new byte[length / 2];
		ByteBuffer src_buffer = ByteBuffer.wrap(src, offset, length);
		src_buffer.order(ByteOrder.LITTLE_ENDIAN);
		try {
			int i = 0;
			while (src_buffer.hasRemaining()) {
				dst[i] = linear2alaw(src_buffer.getShort());
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return dst;
	}

	public static byte[] G711aDecoder(byte[] in, int offset, int length) {
		ByteBuffer buf = ByteBuffer.wrap(in, offset, length);
		byte[] vDecoded = new byte[length * 2];
		ByteBuffer dst = ByteBuffer.wrap(vDecoded);
		dst.order(ByteOrder.LITTLE_ENDIAN);

		try {
			while (buf.hasRemaining()) {
				short val;
				byte aval = buf.get();
				val = alaw2linear(aval);

				dst.putShort(val);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return vDecoded;
	}

	static private short alaw2linear(byte a_val) {

		short t;
		short seg;

		a_val ^= 0x55;

		// Decoding 0xFA: XOR 0x55 gives 0xAF, quantization 15 makes t 240, and segment 2 adds
		// 0x108 and shifts once to 1008; the set sign bit keeps the result positive.
		t = (short) ((a_val & QUANT_MASK) << 4);
		seg = (short) ((a_val & SEG_MASK) >> SEG_SHIFT);
		switch (seg) {
			case 0:
				t += 8;
				break;

			case 1:
				t += 0x108;
				break;

			default:
				t += 0x108;
				t <<= seg - 1;
				break;
		}
		return ((a_val & SIGN_BIT) != 0 ? t : (short) -t);
	}
}
