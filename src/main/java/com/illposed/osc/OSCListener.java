package com.illposed.osc;

import java.util.Date;

/**
 * Receives the OSC messages dispatched to the address it was added for.
 */
public interface OSCListener {

	public void acceptMessage(String ip, int port, Date time, OSCMessage message);
}
