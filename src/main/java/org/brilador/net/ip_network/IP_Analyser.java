/*
 * Callback given each received message with its sender, address and arguments.
 */
package org.brilador.net.ip_network;

public interface IP_Analyser{
	public void messageReceveid(IP_Source source,String mess, Object ... args);
}
