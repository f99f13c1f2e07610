/*
 * Sends text messages as UDP datagrams to one fixed address and port. The constructor records the
 * target and calls connect, which opens a connected DatagramSocket and a byte buffer wrapped in a
 * DataOutputStream. Each send writes the text into that buffer, copies it out, clears it and sends
 * the bytes as one datagram. With the Pure Data flag set, each message ends with ";\n".
 */
package org.brilador.net.ip_network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UDP_Client implements IP_Client {
	public String getName() {
		return Name;
	}
	public void setName(String na) {
		Name = na;
	}
	String Name = "";
	int port;
	@Override
	public int getPort() {
		return port;
	}
	@Override
	public void setDisconnectListener(IP_DiconnectListener ip_DiconnectListener) {
		DisLis = ip_DiconnectListener;
	}
	IP_DiconnectListener DisLis;
	private DatagramSocket s_out;
	private ByteArrayOutputStream baos;
	private DataOutputStream dos;
	private int OutPort;
	private String OutAddress;
	private static int GenericPort = 1982;
	private UDP_Client connection;
	
	@Override
	public String getIP() {
		return OutAddress;
	}
	
	public UDP_Client(String adress, int out_port)
	{
		this(adress, out_port, false);
	}
	public static void setPort(int port)
	{
		GenericPort = port;
	}
	public UDP_Client()
	{
		// Targets localhost on GenericPort, which is 1982 unless setPort was called first.
		this("127.0.0.1", GenericPort);
	}
	public UDP_Client(String address, int port, boolean targetIsPD)
	{
		connection = this;
		// connected stays false if connect throws; the failure is only printed.
		connected = false;
		try 
		{
			OutAddress = address;
			OutPort = port;
			targetPD  = targetIsPD;
			this.port = port;
			connect();
		} 
		catch (IOException e)
		{
			System.out.println("Connection d'envois UDP ... Failed");
		}
	}
	@Override
	public void send(String address, Object... message) {
		// Builds "address arg1 arg2" by joining each argument's toString with single spaces; a
		// null array sends the address alone.
		String mes = address;
		if(message!=null)
		for(Object o : message)
			mes = mes +" "+ o.toString();

		send(mes);
	}
	@Override
	public boolean isConnected() {
		return connected;
	}
	public void send(String message)
	{
		if(connection == null)
			connection = new UDP_Client();
		// Any exception, such as the streams being null after a failed connect, is caught and the
		// message is dropped without notice.
		try
		{
			if(isPDTarget())
				connection.dos.writeBytes(message+";\n");	
			else
				connection.dos.writeBytes(message);

			byte[] tab = connection.baos.toByteArray();
			connection.dos.flush();
			// Clearing the buffer after copying it keeps each datagram to exactly one message.
			connection.baos.reset();
			DatagramPacket p = new DatagramPacket(tab,tab.length);
			connection.s_out.send(p);
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * le protocol de Puredata 
	 * utilise le separateur ';'
	 */
	
	boolean targetPD = false;
	private boolean isPDTarget(){ return targetPD; }
	boolean connected = false;

	public void disconnect() {
		try
		{
			connection.s_out.close();
			connected = false;
		}
		catch(Exception e) {
			}
	}
	public void connect() throws SocketException {
		s_out = new DatagramSocket();
		s_out.connect(new InetSocketAddress(OutAddress, OutPort));
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		connected = s_out.isConnected();
	}
	@Override
	public boolean close() {
		// TODO close socket
		return false;
	}
	
	public int getOutputPort()
	{
		// This is the system-chosen local port of the sending socket.
		return s_out.getLocalPort();
	}
}
