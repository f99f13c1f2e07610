package com.illposed.osc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An OSC message: an address and its arguments (Integer, Float or String; anything else is sent as
 * its text).
 */
public class OSCMessage extends OSCPacket {

	private String address;
	private Object[] arguments;

	public OSCMessage(String address, Object[] arguments) {
		this.address = address;
		this.arguments = (arguments == null) ? new Object[0] : arguments;
	}

	public String getAddress() {
		return address;
	}

	public Object[] getArguments() {
		return arguments;
	}

	@Override
	public byte[] getByteArray() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeString(out, address);
			String tags = ",";
			for (Object o : arguments)
				tags += (o instanceof Integer) ? "i" : (o instanceof Float) ? "f" : "s";
			writeString(out, tags);
			for (Object o : arguments) {
				if (o instanceof Integer)
					out.writeInt((Integer) o);
				else if (o instanceof Float)
					out.writeFloat((Float) o);
				else
					writeString(out, String.valueOf(o));
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes the string, its terminating zero, and zeros up to a multiple of four bytes. */
	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b);
		out.write(new byte[4 - b.length % 4]);
	}
}
