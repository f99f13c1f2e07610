/*
 * Sends OSC messages to one address and port over a single outgoing port opened in the
 * constructor. IP_Manager hands out and caches these clients, and close drops the cached entry
 * along with the socket.
 */
package org.brilador.net.ip_network;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class OSC_Client implements IP_Client{
	OSCPortOut connection;
	String adress;
	int port;
	IP_DiconnectListener DisLis;

	@Override
	public int getPort() {
		return port;
	}

	public OSC_Client(String adress,int port){
		try {
			this.adress=adress;
			this.port=port;
			// If the socket cannot be opened, connection stays null and close returns false.
			connection= new OSCPortOut(new InetSocketAddress(adress,port).getAddress(),port);
		} catch (SocketException e) {
			connection=null;
		}
	}

	@Override
	public String getIP() {
		return adress;
	}
	
	@Override
	public void setDisconnectListener(IP_DiconnectListener DisLis) {
		this.DisLis=DisLis;
	}

	@Override
	public void send(String adress, Object ... message) {
		
		
		for(int i= 0;i<message.length;i++) {
			if(message[i].getClass()==Double.class){
				message[i]=((Double)message[i]).floatValue();
			}
		}

		OSCMessage mess = new OSCMessage(adress,message);
		try {
			connection.send(mess);
		} catch (IOException e) {
		}
	}

	/**
	 * Sends the arguments unchanged, without the Double conversion; channel is not used.
	 */
	public void send(String adress, Object[] message,int channel) {
		OSCMessage mess = new OSCMessage(adress,message);
		try {
			connection.send(mess);
		} catch (IOException e) {
		}	
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public boolean close() {
		if(connection == null) return false;
		connection.getSocket().close();
		// a closed client is no longer handed out by IP_Manager.OSC_createClient
		IP_Manager.PlainOSCClient.remove(adress+"@"+port, this);
		return true;
	}

	public void send(String message) {
		OSCMessage mess = new OSCMessage(message,null);
		try {
			connection.send(mess);
		} catch (IOException e) {
		}
	}

	public int getOutputPort() {
		return connection.getSocket().getLocalPort();
	}

}
