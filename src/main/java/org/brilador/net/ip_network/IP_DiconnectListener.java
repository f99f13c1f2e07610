package org.brilador.net.ip_network;

public interface IP_DiconnectListener{
	/**
	 * Called once when the connection is lost.
	 */
	public void disconnected();
}
