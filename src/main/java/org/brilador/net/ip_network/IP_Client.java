/*
 * Outgoing side of a connection: sends messages, reports its target and can be closed.
 */
package org.brilador.net.ip_network;

public interface IP_Client{
	public void send(String mess, Object... arg);

	public boolean isConnected();

	public boolean close();

	public String getIP();

	public int getPort();

	public void setDisconnectListener(IP_DiconnectListener disc) ;


}
