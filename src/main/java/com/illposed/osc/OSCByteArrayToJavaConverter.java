package com.illposed.osc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an OSC 1.0 message from received bytes: its address, type tags (i, f, s) and arguments.
 */
public class OSCByteArrayToJavaConverter {

	public OSCPacket convert(byte[] bytes, int length) {
		ByteBuffer in = ByteBuffer.wrap(bytes, 0, length);
		String address = readString(in);
		List<Object> arguments = new ArrayList<Object>();
		if (in.hasRemaining() && in.get(in.position()) == ',') {
			String tags = readString(in);
			for (char tag : tags.substring(1).toCharArray()) {
				if (tag == 'i')
					arguments.add(in.getInt());
				else if (tag == 'f')
					arguments.add(in.getFloat());
				else if (tag == 's')
					arguments.add(readString(in));
			}
		}
		return new OSCMessage(address, arguments.toArray());
	}

	/** Reads a zero-terminated string and skips the padding to the next multiple of four bytes. */
	private String readString(ByteBuffer in) {
		int start = in.position();
		int end = start;
		while (end < in.limit() && in.get(end) != 0)
			end++;
		String s = new String(in.array(), start, end - start, StandardCharsets.UTF_8);
		in.position(Math.min(in.limit(), start + (end - start) / 4 * 4 + 4));
		return s;
	}
}
