/*
 * Receives UDP datagrams on one port and hands each one's text to an IP_Analyser. connect binds
 * the socket and starts a UdpListener thread, whose constructor stores the socket in the s_in
 * field that getIP and close also use. While active is false, datagrams are still read but
 * discarded. With splitting on, the text is split on spaces into a command and its arguments.
 */
package org.brilador.net.ip_network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDP_Server implements IP_Server
{

	private volatile boolean active = false;  
	private boolean spliting = false;  
	private boolean connected = false; 
	private int InPort;
	private IP_Analyser Analyser;
	
	public void enableSplitting(boolean spli)
	{
		spliting = spli;
	}
	
	public UDP_Server(int in_port, IP_Analyser analys)
	{
		try 
		{
			Analyser = analys;
			InPort = in_port;
			connect();
			// connected is true only when binding succeeded; otherwise the stack trace is printed
			// and no listener runs.
			connected = true;
		}
		catch(IOException e)
		{
			connected = false;
			e.printStackTrace();
		}
	}
	@Override
	public boolean isConnected() {
		return connected;
	}
	public UDP_Server(IP_Analyser analys)
	{
		// Uses the default port 1977.
		this(1977, analys);
	}
	
	@Override
	public String getIP() {
		// Reports the socket's connected remote address, or null when it has none.
		if(s_in.getInetAddress() != null)
			return s_in.getInetAddress().getHostAddress();
		else return null;
	}
	
	DatagramSocket s_in;
	private class UdpListener extends Thread
	{
		private UdpListener(DatagramSocket sockin)
		{	s_in = sockin;		}
		@Override
		public void run()
		{
			int bufferSize = 1024*25;
			byte[] b = new byte[bufferSize];
			DatagramPacket dp = new DatagramPacket(b,b.length);
			try {
				// Asks the system for a receive buffer as large as the packet buffer; a refusal is
				// only reported.
				s_in.setReceiveBufferSize(b.length);
			} catch (SocketException e) {
				System.err.println("UDP PLAIN SERVEUR : SET RECEIVED BUFFER SIZE FAILED : "+b.length);
			}
			while (true)
			{
				try 
				{
					s_in.receive(dp);
					int recLen = dp.getLength();
					// Decodes with the platform default charset; recLen limits the string to this
					// datagram's bytes.
					String s = new String(dp.getData(), 0,recLen);
					if(active)
					{
						String ip = dp.getAddress().getHostAddress();
						int port = dp.getPort();
						IP_Source src = new IP_Source(ip, port);	
						if(spliting)
						{
							// Example: "move 3 4" gives command "move" and the String arguments
							// "3" and "4"; two spaces in a row produce an empty argument.
							String t[] = s.split(" ");
							String command = t[0];
							Object args[] = new Object[t.length-1];
							for(int i = 1; i < t.length;i++)
								args[i-1] = t[i];
							Analyser.messageReceveid(src, command, args);
						}
						else Analyser.messageReceveid(src, s);
					}
				}
				catch (Exception ex) 
				{
					// close() ends the thread; anything else is reported and the next datagram read
					if(s_in.isClosed()) return;
					ex.printStackTrace();
				}
			}
		}
	}
	
	
	static long lastSend = 0;
	static int MinDuration = 0;

	public void connect() throws SocketException {
		DatagramSocket s_in = new DatagramSocket(InPort);
		// With port 0 the system binds a free port, which is read back for getLocalPort.
		InPort = s_in.getLocalPort();
		new UdpListener(s_in).start();
		// active is set only after the thread starts, so a datagram arriving in between is
		// discarded.
		active = true;
	}
	@Override
	public boolean isActive() {
		return active;
	}
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
	@Override
	public boolean close() {
		// frees the port; the listener thread ends
		if(s_in == null) return false;
		s_in.close();
		return true;
	}
	@Override
	public int getLocalPort() {
		return InPort;
	}
}
