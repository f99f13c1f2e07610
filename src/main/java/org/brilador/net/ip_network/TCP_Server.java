/*
 * Runs a TCP server that hands every text line received from any client to an IP_Analyser. The
 * constructor starts a thread that binds the ServerSocket and loops on accept. Each accepted
 * socket gets a ListenerThread, which joins the shared socks vector and starts its own reader
 * thread. A reader forwards each line tagged with the client's address and port, and removes
 * itself from socks when the stream ends or fails. The vector is therefore the live client list
 * that isActive, getIP and close read.
 */
package org.brilador.net.ip_network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class TCP_Server implements IP_Server {
	/**
	 * Registers itself in socks before reading starts, so a client counts as active from the
	 * moment it is accepted.
	 */
	class ListenerThread {
		Socket socket;
		public ListenerThread(Socket sock) {
			socket = sock;
			socks.add(this);
			try {
				input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				new Thread()
				{
					@Override
					public void run()
					{
						try { 
							t = System.currentTimeMillis();
							while (true)
							{
								// readLine blocks until a line ends; null means the client closed
								// its side of the stream.
								String message = input.readLine();
								if(message != null)
								{
									String ip = socket.getInetAddress().getHostAddress();
									int port = socket.getPort();
									IP_Source src = new IP_Source(ip, port);
									analyser.messageReceveid(src, message);
								}
								else
								{
									//fin de flux, le client s'est deconnecte
									try { socket.close(); } catch (IOException e1) {}
									socks.remove(ListenerThread.this);
									return;
								}
							}
						} 
						catch (IOException e) {//fin du thread, en cas de déconnection
							System.out.println(e);
							try { socket.close(); } catch (IOException e1) {}
							
							socks.remove(ListenerThread.this);
							return;
						}
					}
				}
				.start();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		BufferedReader input;
		int mess;
		int trait;
		long t;
	}
	
	
	boolean connected = false;
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	
	ServerSocket server_socket;  	//Wait for incoming connection
	Vector<ListenerThread> socks = new Vector<ListenerThread>();
	IP_Analyser analyser;
	int port;
	IP_DiconnectListener listener;
	public TCP_Server(int prt, IP_Analyser analys, IP_DiconnectListener lis)
	{
		port = prt;
		analyser = analys;
		listener = lis;		
		new Thread()
		{
			@Override
			public void run ()
			{
				try {
					server_socket = new ServerSocket(port);
					// With port 0 the system picks a free port; reading it back makes getLocalPort
					// return the bound port rather than the requested 0.
					port = server_socket.getLocalPort();
					System.out.println("TCP waiting for clients on port: " + server_socket.getLocalPort() );
					// connected turns true only on this thread after the bind, so a caller
					// checking isConnected right after the constructor may still see false.
					connected = true;
					//Wait for incoming connection
					while (true) 
					{
						Socket socket =	server_socket.accept();
						System.out.println("New connection accepted: " + socket.getInetAddress() +":" + socket.getPort() + " Receiving on port : "+socket.getLocalPort());
						new ListenerThread(socket);
					}			
				}
				catch(IOException e )
				{
					// Reached when binding fails or accept throws, including after close() shuts
					// the server socket; either way the disconnect listener is told and no more
					// clients are accepted.
					System.out.println(e);
					if(listener != null)
					{
						listener.disconnected();
					}
					connected = false;
				}
			}
		}.
		start();
	}
	@Override
	public boolean close()
	{
		// The server socket is closed, which ends the accept loop, then the client sockets. A closed
		// socket makes its blocked readLine throw, so that reader thread ends and removes itself:
		// the loop runs over a copy.
		try {
			if(server_socket != null) server_socket.close();
		} catch (IOException e) {
			System.out.println(e);
		}
		for(ListenerThread t : socks.toArray(new ListenerThread[0]))
		{
			try {
				t.socket.close();
			} catch (IOException e) {
				System.out.println(e);
			}
		}
		socks.clear();
		return true;
	}
	@Override
	public boolean isActive() {
		if(socks.size() > 0)
			return true;
		return false;
	}
	@Override
	public String getIP() {
		// Locking the Vector stops a reader from removing itself between the size check and
		// get(0); the address returned is that of the oldest client still listed.
		synchronized(socks) {
			if (socks.size() == 0) return null;
			if (socks.get(0).socket.getInetAddress() == null) return null;
			
			return socks.get(0).socket.getInetAddress().getHostAddress();
		}
	}
	@Override
	public void setActive(boolean active) {
		
	}
	@Override
	public int getLocalPort() {
		return port;
	}
	


}
