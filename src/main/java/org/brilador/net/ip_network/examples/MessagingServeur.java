/*
 * UDP chat server on port 6800 that keeps one reply client per connected login in a shared list
 * and relays messages. On connect it answers the sender's port, shifted by the same offset the
 * client listens on. It announces the newcomer to the others and sends the newcomer the list of
 * names. Each say message goes to every client, the sender included.
 */
package org.brilador.net.ip_network.examples;

import java.util.Vector;

import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Source;
import org.brilador.net.ip_network.UDP_Client;
import org.brilador.net.ip_network.UDP_Server;

public class MessagingServeur
{
	static Vector <UDP_Client> clients = new Vector<UDP_Client>();
	
	public static void main( String[] args )
	{
		// the address to ping is a setting: -Dmessaging.ping=ADDRESS
		System.out.println(IP_Manager.ping(System.getProperty("messaging.ping", "192.168.41.50")));

		
		IP_Analyser analyser = new IP_Analyser()
		{
			@Override
			public void messageReceveid(IP_Source src, String message,Object ...arguments )
			{
				String mess[] = message.split(" ");
				// first word is the command
				message = mess[0];

				if (message.equals("connect") && mess.length==2)
				{
					int offset = -((src.getIp().equals("localhost")||src.getIp().equals("127.0.0.1"))?1000:100);

					System.out.println("CONNECTION D'UN CLIENT (IP : "+src.getIp()+" : "+src.getPort()+" (offset "+offset+")) : "+mess[1]);
					System.out.println();
					UDP_Client c = new UDP_Client(src.getIp(),src.getPort()+offset);

					clients.add(c);
					c.setName(mess[1]);
					if (!c.isConnected())System.err.println("Connection reply failed OK");
					
					// liste des joueurs conectés
					String connected = "Connected\\_:\\_";
					// Entries with the new name are skipped. With alice and bob present, a new
					// carol makes both receive "join carol", and carol receives "list
					// Connected\_:\_alice\_,bob\_,".
					for (UDP_Client client : clients)
					{
						if (!client.getName().equals(mess[1]))
						{
							connected+=client.getName()+"\\_,";
							client.send("join "+mess[1]);
						}
					}
					c.send("list "+connected);
				}
				else
				if (message.equals("disconnect") && mess.length==2)
				{
					// x-- keeps the index on the element that shifted into the removed slot, so
					// every entry with that name is removed.
					for (int x=0;x<clients.size();x++)
					if (clients.get(x).getName().equals(mess[1]))
						clients.remove(x--);
				}
				else
				if (message.equals("say") && mess.length==3)
				{
					for (UDP_Client client : clients)
						client.send("add "+mess[1]+" "+mess[2]);
				}
					
			}
		};
		
		// chat server
		new UDP_Server(6800,analyser);
	}
}
