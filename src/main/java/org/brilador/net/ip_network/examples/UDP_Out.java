/*
 * Listens for UDP messages on port 6400 and prints the text of each one to standard output.
 */
package org.brilador.net.ip_network.examples;

import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Source;

public class UDP_Out
{
	public static void main(String[] args) 
	{
		IP_Manager.UDP_createServer(6400,new IP_Analyser()
		{	
			@Override
			public void messageReceveid(IP_Source src, String message,Object ...arguments ){System.out.println(message);}
		});
	}

}
