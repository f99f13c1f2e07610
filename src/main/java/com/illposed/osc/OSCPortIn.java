package com.illposed.osc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class OSCPortIn extends OSCPort implements Runnable {

	
	
	
	protected OSCByteArrayToJavaConverter converter = new OSCByteArrayToJavaConverter();

	// This is the default packet dispatcher; it's created here because
	// often there is only one dispatcher per application, and this 
	// saves the work of creating it. However, user code is free to
	// create its own dispatcher instead; if the dispatcher is *not*
	// added back to the OSCPortIn instance, then its addListener
	// method *must* be called instead of the one in OSCPortIn.
	protected OSCPacketDispatcher dispatcher = new OSCPacketDispatcher();
	
	
	protected volatile boolean isListening;
	
	
	// Maximum Transmission Unit; this is the maximum number of bytes
	// that can be transmitted in a UDP packet.  Currently, packets
	// coming into the OSCPortIn that are longer they this are truncated.
	// Making it longer slightly increases the memory usage.
	static final int MTU = 15 * 1024; 
	
	
	public OSCPortIn(int aPort) throws SocketException {
		super();
		socket = new DatagramSocket(aPort);
		port = socket.getLocalPort();
	}
	
	
	public int getLocalPort() {
		return port;
	}
	
	
	public void run() {

		byte buffer[] = new byte[MTU];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	
		while (isListening) {
			try {
				
				// Clear the buffer before each receive.
				for (int i = 0; i < MTU; i++) {
					buffer[i] = 0;
				}
				
				socket.receive(packet);

				OSCPacket oscPacket = converter.convert(buffer, packet.getLength());
				dispatcher.dispatchPacket(
						packet.getAddress().getHostAddress(),
						packet.getPort(),
						oscPacket);
			} catch(Exception e) {
				if (isListening)
					e.printStackTrace();
			}
		}
		
	}
	
	
	public void startListening() {
		isListening = true;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	
	public void stopListening() {
		isListening = false;
	}
	
	
	public boolean isListening() {
		return isListening;
	}
	
	
	public void addListener(String anAddress, OSCListener listener) {
		dispatcher.addListener(anAddress, listener);
	}

	
	public void close() {
		stopListening();
		socket.close();
	}

	
	public String getRemoteIP() {
	
		if (socket == null)
			return null;
		if (socket.getRemoteSocketAddress() == null)
			return null;
			
		return socket.getRemoteSocketAddress().toString();
	}
}
