package com.illposed.osc;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each received message to the listeners of its address; those added for "*" get every message.
 */
public class OSCPacketDispatcher {

	private Map<String, OSCListener> listeners = new ConcurrentHashMap<String, OSCListener>();

	public void addListener(String address, OSCListener listener) {
		listeners.put(address, listener);
	}

	public void dispatchPacket(String ip, int port, OSCPacket packet) {
		OSCMessage message = (OSCMessage) packet;
		for (Map.Entry<String, OSCListener> entry : listeners.entrySet())
			if (entry.getKey().equals("*") || entry.getKey().equals(message.getAddress()))
				entry.getValue().acceptMessage(ip, port, new Date(), message);
	}
}
