/*
 * Sends text as UDP datagrams in the same way as UDP_Client, adding a per-channel send throttle.
 * Every send form ends in send(message, id). That method drops a message if fewer than MinDuration
 * milliseconds have passed since the last one sent on the same channel. Otherwise it writes the
 * text and sends it as one datagram through the socket opened by connect.
 */
package org.brilador.net.ip_network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UDP_PlainClient implements IP_Client {
	private DatagramSocket s_out;
	private ByteArrayOutputStream baos;
	private DataOutputStream dos;
	private int OutPort;
	private String OutAddress;
	private static int GenericPort = 1982;
	private UDP_PlainClient connection;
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
	@Override
	public String getIP() {
		return OutAddress;
	}
	
	public UDP_PlainClient(String adress, int out_port)
	{
		this(adress, out_port, false);
	}
	public static void setPort(int port)
	{
		GenericPort = port;
	}
	public UDP_PlainClient()
	{
		this("127.0.0.1", GenericPort);
	}
	public UDP_PlainClient(String address, int port, boolean targetIsPD)
	{
		connection = this;
		connected = false;
		this.port = port;
		try 
		{
			OutAddress = address;
			OutPort = port;
			targetPD  = targetIsPD;
			connect();
		} 
		catch (IOException e)
		{
			System.out.println("Connection d'envois UDP ... Failed");
		}
	}
	
	/**
	 * One last-send timestamp per channel, so channel ids run from 0 to 6; any other id makes send
	 * throw ArrayIndexOutOfBoundsException.
	 */
	long[] lastSend = new long[7];
	/**
	 * With 0 every message passes the throttle, since each elapsed time is at least 0.
	 */
	int MinDuration = 0;
	
	@Override
	public void send(String adress, Object... message) {
		String mes = adress;
		if(message != null) for(Object o : message) mes = mes +" "+ o.toString();
		send(mes, 0);
	}
	public void send(String adress, Object[] message, int channel) {
		String mes = adress;
		// Unlike the varargs form, message must not be null here.
		for(Object o : message) mes = mes +" "+ o.toString();
		send(mes, channel);
	}
	public void send(String message)
	{
		send(message, 0);
	}
	@Override
	public boolean isConnected() {
		return connected;
	}
	public void send(String message, int id)
	{
		if(connection == null)
			connection = new UDP_PlainClient();
		// Only IOException is swallowed; a null stream after a failed connect raises
		// NullPointerException to the caller.
		try
		{
			long c = System.currentTimeMillis();
			// Example with MinDuration 50: sends at 1000 and 1030 ms on channel 2 keep only the
			// first, as 30 < 50; a send at 1050 passes and becomes the new reference. Each channel
			// is timed separately.
			if(c -lastSend[id] >=MinDuration )
			{
				// The time is stored before writing, so a send that then fails still starts a new
				// interval.
				lastSend[id] = c;
				if(isPDTarget())
					connection.dos.writeBytes(message+";\n");	
				else
					connection.dos.writeBytes(message);

				byte[] tab = connection.baos.toByteArray();
				connection.dos.flush();
				connection.baos.reset();
				DatagramPacket p = new DatagramPacket(tab,tab.length);
				connection.s_out.send(p);
			}
		}
		catch(IOException e)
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
	/**
	 * connected becomes true only once the socket is connected.
	 */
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
	
}
