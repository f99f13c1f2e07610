/*
 * Sends each message to the broadcast address of every local IPv4 subnet. The constructor walks
 * the network interfaces and derives the broadcast address of each non-loopback IPv4 address from
 * its prefix length. For each address it keeps one UDP client obtained from
 * IP_Manager.UDP_createClient. send, close and setDisconnectListener then fan out over that list.
 */
package org.brilador.net.ip_network;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

public class UDP_BroadcastClient implements IP_Client{
	int port;
	Vector<IP_Client> clients = new Vector<IP_Client>();
	public UDP_BroadcastClient(int port){
		this.port = port; 
		Vector<String> ips = new  Vector<String>();
		//cree une connection pour chaque membre du sous-reseau
		{
			Enumeration<NetworkInterface> interfaces;
			// A single try covers the whole scan, so an exception stops it and keeps only the
			// clients added so far.
			try {
				interfaces = NetworkInterface.getNetworkInterfaces();

				while(interfaces.hasMoreElements())
				{
					NetworkInterface interfaceN = interfaces.nextElement ();
					Enumeration<InetAddress> ienum = interfaceN.getInetAddresses ();
					while (ienum.hasMoreElements ())
					{
						InetAddress ia = ienum.nextElement ();
						String adress = ia.getHostAddress();
						// Requiring four dot-separated parts selects IPv4 text forms only.
						if(adress.split("\\.").length == 4 && !adress.startsWith("127."))//IPv4 uniquement, hors boucle locale
						{

							ips.add(adress);

							NetworkInterface networkInterface = NetworkInterface.getByInetAddress(ia);
							// Uses the prefix of this address's own entry. An unknown prefix (-1) or
							// an IPv6-sized one (over 32) falls back to /24.
							short mask = -1;
							for(InterfaceAddress ifa : networkInterface.getInterfaceAddresses())
								if(ia.equals(ifa.getAddress())) mask = ifa.getNetworkPrefixLength();
							if(mask == -1)
								mask = 24;
							if(mask > 32)
								mask = 24;

							boolean[] mask_bits = new boolean[32];
							for(int i = 0; i < 32; i++)
								mask_bits[i] = false;
							for(int i= 0; i < mask; i++)
								mask_bits[i] = true;
							
							long ip = (Long.valueOf(adress.split("\\.")[0])<<24|Long.valueOf(adress.split("\\.")[1])<<16|Long.valueOf(adress.split("\\.")[2])<<8|Long.valueOf(adress.split("\\.")[3]));

							boolean[] ip_bits = new boolean[32];
							for(int i = 0; i < 32; i++)
							{
								// Fills bits from the low end into the highest index downwards, so
								// index 0 holds the most significant bit and lines up with
								// mask_bits.
								ip_bits[31-i] = ip%2==1;
								ip /= 2;
							}

							//adresse de broadcast : bits du reseau conserves, bits d'hote a 1
							boolean[] target_bits = new boolean[32];
							for(int i = 0; i < 32; i++)
								target_bits[i] = mask_bits[i] ? ip_bits[i] : true;

							long target_expend = 0;
							for(int i = 0; i < target_bits.length; i++)
								target_expend = (target_expend << 1) + (target_bits[i]?1:0);

							// Each shift followed by %256 extracts one octet, highest first.
							String target = ((target_expend>>24)%256) + "." + ((target_expend>>16)%256) + "." + ((target_expend>>8)%256) + "." + target_expend%256;
							clients.add(IP_Manager.UDP_createClient(target, port, false));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void send(String command, Object... arguments) {
		for (IP_Client c : clients) {
			c.send(command,arguments);
		}
	}

	@Override
	public boolean isConnected() {
		// Always reports true, whatever the per-subnet clients report.
		return true;
	}

	@Override
	public boolean close() {
		boolean res = true;
		for (IP_Client c : clients) {
			// Every client is closed even after one fails; the result is true only if each close
			// returned true.
			res &= c.close();
		}
		return res;
	}

	@Override
	public String getIP() {
		// Returns the limited broadcast address, not the per-subnet addresses actually targeted.
		return "255.255.255.255";
	}
	@Override
	public int getPort() {
		return port;
	}
	@Override
	public void setDisconnectListener(IP_DiconnectListener ip_DiconnectListener) {
		for (IP_Client c : clients) {
			c.setDisconnectListener(ip_DiconnectListener);
		}
	}

}
