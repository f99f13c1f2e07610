/*
 * Receiving side of a connection, whose forwarding can be switched on and off.
 */
package org.brilador.net.ip_network;

public interface IP_Server{

	public void setActive(boolean active);

	public boolean isActive() ;

	public boolean isConnected();

	public boolean close();

	public String getIP();

	public int getLocalPort();

}
