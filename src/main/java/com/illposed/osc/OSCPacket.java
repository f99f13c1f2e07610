package com.illposed.osc;

/**
 * Anything that can be sent over OSC: its bytes, in the OSC 1.0 format.
 */
public abstract class OSCPacket {

	public abstract byte[] getByteArray();
}
