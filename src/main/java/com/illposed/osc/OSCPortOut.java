/*
 * Sends OSC packets as UDP datagrams to one fixed address and port; each send turns the packet
 * into bytes with getByteArray and sends them as one datagram.
 */
package com.illposed.osc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Sends OSC packets to one address and port.
 */
public class OSCPortOut extends OSCPort {

	private InetAddress address;

	public OSCPortOut(InetAddress address, int port) throws SocketException {
		this.address = address;
		this.port = port;
		socket = new DatagramSocket();
		// Broadcast is enabled so the target address may also be a broadcast address.
		socket.setBroadcast(true);
	}

	public void send(OSCPacket packet) throws IOException {
		byte[] bytes = packet.getByteArray();
		socket.send(new DatagramPacket(bytes, bytes.length, address, port));
	}
}
