/*
 * Receives OSC messages on a local port and forwards each one, with its sender's IP and port, to
 * an IP_Analyser. The port opens and starts listening in the constructor. The active flag only
 * gates forwarding, so a server set inactive keeps its port and drops incoming messages until it
 * is switched back on.
 */
package org.brilador.net.ip_network;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;

import java.net.SocketException;
import java.util.Date;

public class OSC_Server implements IP_Server{
	private boolean active = false;
	private IP_Analyser analyser;
	OSCPortIn receiver;

	public OSC_Server(int port, IP_Analyser ana) {
		this.analyser= ana;
		try {
			active=true;
			receiver = new OSCPortIn(port);

			OSCListener listener = new OSCListener() {
				@Override
				public void acceptMessage(String ip,int port, Date time, OSCMessage message) {
					// Checked on every message, so setActive takes effect on the next one without
					// reopening the port.
					if(active)analyser.messageReceveid(new IP_Source(ip,port),message.getAddress(), message.getArguments());
				}
			};

			receiver.addListener("*", listener);
			receiver.startListening();
		}catch(SocketException e) {
			// receiver stays null here, so isConnected is false, getIP gives null and getLocalPort
			// gives -1.
			active=false;
		}  
	}

	@Override
	public boolean isConnected() {
		return receiver != null;
	}

	@Override
	public String getIP() {
		return receiver == null ? null : receiver.getRemoteIP();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active=active;
	}

	@Override
	public boolean close() {
		// Frees the receiving port and ends the listener thread; false when the port never opened.
		if(receiver == null) return false;
		receiver.close();
		return true;
	}

	@Override
	public int getLocalPort() {
		return receiver == null ? -1 : receiver.getLocalPort();
	}

}
