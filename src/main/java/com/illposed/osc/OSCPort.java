package com.illposed.osc;

import java.net.DatagramSocket;

/**
 * The UDP socket shared by the OSC input and output ports.
 */
public abstract class OSCPort {

	protected DatagramSocket socket;
	protected int port;

	public DatagramSocket getSocket() {
		return socket;
	}
}
