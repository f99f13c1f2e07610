package org.brilador.net.ip_network.examples;

import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Client;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Server;
import org.brilador.net.ip_network.IP_Source;

public class NetworkExample
{
	public static void main( String[] args )
	{
		// create a new analyser to listen the messages
		IP_Analyser reception_analyser = new IP_Analyser()
		{
			@Override
			public void messageReceveid(IP_Source s, String message, Object... args) 
			{
				System.out.println("Message Received from IP : "+s.getIp());
				System.out.println("\t COMMAND   : "+message);
				System.out.println("\t ARGUMENTS : ");
				for (Object o : args)System.out.println("\t\t "+o.getClass().getName()+" : "+o);
			}
		};

		// print your IPs
		for (String s : IP_Manager.getMyIP())System.out.println(s);
		
		// create a udp server by using the analyser
		IP_Server s = IP_Manager.UDP_createServer(0,reception_analyser); //  by giving 0 as a port, we place server on a random port
		int port = s.getLocalPort();		 // get back the server's port
		System.out.println("USING PORT : "+port);
		
		// create a broadcast client and send to the server's port
		IP_Client sender = IP_Manager.UDP_createBroadcastClient(port);
		sender.send("PLOP");
		
		while(true)try{Thread.sleep(2000);}catch (InterruptedException e){e.printStackTrace();}
	}
}
