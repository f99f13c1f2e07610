package org.brilador.net.ip_network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCP_Client implements IP_Client{

	int	  port = 1500;
	String server = "localhost";
	Socket socket=null;
	BufferedReader input;
	PrintWriter output;
	int ERROR=1;
	IP_DiconnectListener DisLis;
	
	@Override
	public String getIP() {
		return server;
	}

	@Override
	public int getPort() {
		return port;
	}
	
	@Override
	public void setDisconnectListener(IP_DiconnectListener DisLis) {
		this.DisLis=DisLis;
	}

	/**
	 * Connects inside the constructor. If connecting fails, socket stays null: the client is not
	 * connected and sends nothing.
	 */
	public TCP_Client(int port,String adress, IP_DiconnectListener listener) {

		this.port=port;
		server=adress;
		DisLis=listener;
		try {
			System.out.println("Tring to connect TCP Client: "+adress+":"+port);
			socket = new Socket(server,port);
			System.out.println("Connected to server: "+socket.getInetAddress()+":"+socket.getPort());	
		} catch(UnknownHostException e) {
			System.out.println(e);
		}
		catch(IOException e) {
			System.out.println(e);
		}
		if(socket == null) return;
		try {
			// Autoflush is on, so each println is sent immediately.
			output = new PrintWriter(socket.getOutputStream(), true);
		} catch (IOException e) {
			System.out.println(e);
		}

		try {

			input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// The reader only logs lines. At end of stream or on an IOException it closes the
			// socket, notifies the listener once and ends.
			new Thread() {
				@Override
				public void run() {
					while(true)
						try {
							String message = input.readLine();
							if(message!=null) System.out.println("RECEIVED FROM SERVEUR : "+message);
							else throw new IOException("Connection closed by the server");
						} catch (IOException e) {
							System.out.println(e);
							try {
								socket.close();
							} catch (IOException e1) {
							}
							if(DisLis!=null)DisLis.disconnected();				
							return;
						}
				}
			}.start();

		} catch (IOException e1) {
			e1.printStackTrace();
		}	
	}

	/**
	 * Wraps an already connected socket. Only output is set up; no reader thread is started, so
	 * this constructor never triggers the disconnect listener.
	 */
	public TCP_Client(Socket sock, IP_DiconnectListener listener) {
		this.DisLis=listener;
		this.socket=sock; 
		server=sock.getInetAddress().getHostAddress();
		port=sock.getPort();

		try {
			output = new PrintWriter(socket.getOutputStream(), true);
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	public void send(String content) {
		if(output != null) output.println(content);
	}

	@Override
	public boolean isConnected() {
		// Socket.isConnected stays true after the socket is closed, once it has ever connected. The
		// reader thread closes the socket when the peer disconnects.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}



	@Override
	public void send(String adress, Object... message) {

		String mes= adress;

		// Arguments are appended with single spaces using toString; println ends the line.
		for(Object o:message)mes+=" "+o;

		send(mes);

	}

	@Override
	public boolean close() {
		try {
			socket.close();
			return true;
		} catch (IOException e) {
			System.out.println(e);
			return false;
		}
	}

	public int getOutputPort() {
		return socket.getLocalPort();
	}
}
