/*
 * Static entry point of the network layer, with factories for OSC, UDP and TCP clients and
 * servers, broadcasting helpers, local address lookup and UPnP port mapping. OSC and UDP clients
 * are cached in tables keyed by address and port, so repeated requests share one client. TCP
 * clients and every server are built anew on each call. Each broadcast helper keeps one client in
 * a static field. Both UPnP methods share one gateway discovery, made by whichever of them runs
 * first.
 */
package org.brilador.net.ip_network;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.brilador.libs.EGL_Utils;
import org.bitlet.weupnp.GatewayDevice;
import org.brilador.net.upnp.GatewayDiscover;
import org.brilador.net.upnp.Notifier;
import org.bitlet.weupnp.PortMappingEntry;

public class IP_Manager {

	public static boolean ping(String ipAddress) {
		return ping(ipAddress,5000);
	}

	/**
	 * Any failure, an unresolvable name included, gives false, the same as an unreachable host.
	 */
	public static boolean ping(String ipAddress, int timeout) {
		try {
			InetAddress inet = InetAddress.getByName(ipAddress);
			return inet.isReachable(timeout);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Collects every non-loopback address with four dot-separated parts, which leaves out IPv6
	 * addresses, in the order the interfaces report them; after an error the addresses found so
	 * far are returned.
	 */
	public static Vector<String> getMyIP(){
		Vector<String> ips = new Vector<String>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()){
				NetworkInterface interfaceN = interfaces.nextElement();
				Enumeration<InetAddress> ienum = interfaceN.getInetAddresses();
				while(ienum.hasMoreElements()){
					InetAddress ia = ienum.nextElement();
					String adress = ia.getHostAddress();
					if(adress.split("\\.").length==4&& !adress.startsWith("127.")){
						ips.add(adress);
					}
				}
			}
			return ips;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ips;
	}

	/**
	 * Takes the first entry of getMyIP, so it throws ArrayIndexOutOfBoundsException when no
	 * address qualifies.
	 */
	public static String getMyLocalIP(){
		return getMyIP().get(0);
	}

	private static IP_Client OSCBroadCast;
	public static void broadcastOSC(int port,String message,Object ... args){
		// Created on the first call and reused while the port stays the same. The same holds for the
		// UDP and TCP broadcast clients below.
		if(OSCBroadCast==null || OSCBroadCast.getPort()!=port) OSCBroadCast = OSC_createClient("255.255.255.255", port);
		OSCBroadCast.send(message,args);
	}


	public static String getHostName() {
		try {
			InetAddress localMachine = InetAddress.getLocalHost();
			return localMachine.getHostName();
		} catch (Exception uhe) {
			// The fallback name carries a random number from 0 to 9999, so two failing calls
			// usually give different names.
			return "HOST_NAME_UNKNOWN_"+(int)(Math.random()*10000);
		}
	}

	
	private static IP_Client UDPBroadCast;
	public static void broadcastUDP(int port, String message, Object ... args) {
		if(UDPBroadCast==null || UDPBroadCast.getPort()!=port) UDPBroadCast = UDP_createClient("255.255.255.255", port);
		UDPBroadCast.send(message,args);
	}

	private static IP_Client TCPBroadCast;
	public static void broadcastTCP(int port, String message, Object ... args) {
		// Goes through TCP_createClient, so a port change opens a new connection inside the
		// constructor.
		if(TCPBroadCast==null || TCPBroadCast.getPort()!=port) TCPBroadCast = TCP_createClient("255.255.255.255", port);
		TCPBroadCast.send(message,args);
	}

	/**
	 * Cache of OSC clients keyed "address@port", shared with OSC_Client, whose close removes its
	 * own entry.
	 */
	static Hashtable<String, IP_Client> PlainOSCClient= new Hashtable<String, IP_Client>();
	public static IP_Client OSC_createClient(String adress,int port){
		IP_Client cl = PlainOSCClient.get(adress+"@"+port);
		if(cl!=null) return cl;
		cl= new OSC_Client(adress,port);
		PlainOSCClient.put(adress+"@"+port, cl);
		return cl;
	}

	/**
	 * TCP_Client takes the port first; its constructor connects at once and yields an unconnected
	 * client when that fails.
	 */
	public static IP_Client TCP_createClient(String address, int port){
		return new TCP_Client(port,address,null);
	}

	public static IP_Client TCP_createClient(String address, int port,IP_DiconnectListener lis){
		return new TCP_Client(port,address,lis);
	}


	/**
	 * Cache of UDP clients keyed "address@port@targetIsPureData".
	 */
	static Hashtable<String, IP_Client> PlainUDPClient= new Hashtable<String, IP_Client>();
	public static IP_Client UDP_createClient(String adress,int port,boolean targetIsPureData) {
		// Cached per address, port and targetIsPureData.
		IP_Client cl = PlainUDPClient.get(adress+"@"+port+"@"+targetIsPureData);
		if(cl!=null) return cl;
		cl= new UDP_Client(adress,port,targetIsPureData);
		PlainUDPClient.put(adress+"@"+port+"@"+targetIsPureData, cl);
		return cl;
	}

	public static IP_Client UDP_createClient(String adress, int port) {
		System.out.println("CREATING CLIENT : "+port+"@"+adress);
		return UDP_createClient( adress, port,false);
	}

	/**
	 * Unlike OSC_createBroadcastClient, this builds a new client on every call without caching.
	 */
	public static IP_Client UDP_createBroadcastClient(int port) {
		return new UDP_BroadcastClient(port);
	}

	public static IP_Client OSC_createBroadcastClient(int port) {
		return OSC_createClient("255.255.255.255", port);
	}

	public static IP_Server OSC_createServer(int port,IP_Analyser anls){
		return new OSC_Server(port,anls);
	}

	public static IP_Server UDP_createServer(int port,IP_Analyser anls) {
		System.out.println("CREATING SERVEUR : "+port);
		return new UDP_Server(port,anls);
	}

	public static IP_Server TCP_createServer(int port,IP_Analyser anls){
		return TCP_createServer(port,anls,null);
	}

	public static IP_Server TCP_createServer(int port,IP_Analyser anls,IP_DiconnectListener lis){
		return new TCP_Server(port,anls,lis);
	}

	/**
	 * Wraps an already connected socket, such as one accepted by a server; no reader thread is
	 * started for it.
	 */
	public static IP_Client TCP_createClient(Socket socket) {
		return TCP_createClient(socket,null);
	}

	public static IP_Client TCP_createClient(Socket socket,IP_DiconnectListener lis) {
		return new TCP_Client(socket,lis);
	}

	/**
	 * Protocol names passed to the UPnP methods.
	 */
	public static String UDP="UDP";
	public static String TCP="TCP";
	/**
	 * Created and run on the first call of either UPnP method, so only that first call's notifier
	 * is used.
	 */
	static GatewayDiscover discover;
	
	public static boolean closeUpnpPort(int port,String protocol){
		try {
			if(discover==null) {
				discover= new GatewayDiscover();
				discover.discover(null,5000);
			}
			GatewayDevice d = discover.getValidGateway();
			if (null == d) {
				return false;
			}
			PortMappingEntry portMapping = new PortMappingEntry();
			// False when there is no gateway, no existing mapping for this port and protocol, or any
			// exception.
			if(!d.getSpecificPortMappingEntry(port,protocol,portMapping)) {
				return false;
			}
			d.deletePortMapping(port,protocol);
			return true;
		}catch(Exception e){
			return false;
		}
	}


	/**
	 * Maps the external port to the same internal port on the first address from getMyIP and
	 * returns the gateway's answer to that request; false when no gateway is found, the port and
	 * protocol are already mapped, or anything throws.
	 */
	public static boolean openUpnpPort(int port,String protocol,Notifier notifier){
		try {
			if(discover==null) {
				discover= new GatewayDiscover();
				discover.discover(notifier,5000);
				EGL_Utils.delay(300); //WAIT FOR AT LEAST ONE CLIENT
			}
			GatewayDevice d = discover.getValidGateway();
			if (null == d ) {
				System.err.println("No Gateway found, aborting uPnp Port mapping...");
				return false;
			}
			System.out.println("Gateway found : "+d.getModelName()+"  "+d.getModelDescription());
			PortMappingEntry portMapping = new PortMappingEntry();
			if(!d.getSpecificPortMappingEntry(port,protocol,portMapping)){
				String ip =getMyIP().get(0);
				System.out.println("Trying to open "+protocol+" port : " +port+" to IP : "+ip);
				return d.addPortMapping(port,port,ip,protocol,"JAVA software based on EGL");

			}else{
				System.out.println("PORT IS ALREADY MAPPED !");
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Compares against every interface address as text, loopback and IPv6 included, so ip must be
	 * written the way InetAddress.getHostAddress writes it.
	 */
	public static boolean isOneOfMyIPs(String ip){
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()){
				NetworkInterface interfaceN = interfaces.nextElement();
				Enumeration<InetAddress> ienum = interfaceN.getInetAddresses();
				while(ienum.hasMoreElements()){
					InetAddress ia = ienum.nextElement();
					String adress = ia.getHostAddress();
					if(adress.equals(ip)){	
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Finds the local IPv4 address on the same subnet as src. Both addresses are ANDed with the
	 * candidate's netmask block by block, and the first full match is returned. The result is null
	 * when nothing matches or anything fails.
	 */
	public static String getMyIPOnNetwork(IP_Source src) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()){
				NetworkInterface interfaceN = interfaces.nextElement();
				Enumeration<InetAddress> ienum = interfaceN.getInetAddresses();
				while(ienum.hasMoreElements()){
					InetAddress ia = ienum.nextElement();
					String adress = ia.getHostAddress();
					if(adress.split("\\.").length==4 && !adress.startsWith("127.")){
						// The prefix is taken from the entry of the address being tested. -1 or
						// anything above 32 falls back to 24.
						short mask = -1;
						for(InterfaceAddress ifa : interfaceN.getInterfaceAddresses())
							if(ia.equals(ifa.getAddress())) mask = ifa.getNetworkPrefixLength();
						if(mask==-1)mask=24;
						if(mask>32)mask=24;
						// Prefix 24 sets the top 24 of 32 bits, giving 4294967040, whose blocks
						// are 255, 255, 255 and 0; a long keeps the top bit from making the value
						// negative.
						boolean[] mask_bits = new boolean[32];
						for(int i = 0;i<32;i++)mask_bits[i]=false;
						for(int i = 0;i<mask;i++)mask_bits[i]=true;

						long mask_expend = 0;  
						for (boolean b : mask_bits) mask_expend = (mask_expend << 1) + (b ? 1 : 0);  

						String[] mask_bc= {((mask_expend>>24)%256)+"",((mask_expend>>16)%256)+"",((mask_expend>>8)%256)+"",((mask_expend>>0)%256)+""};
						// Four decimal blocks are read from src; fewer or non-numeric ones throw,
						// which lands in the catch and returns null.
						String[] refe_bc=src.getIpBlocks();
						String[] addr_bc = adress.split("\\.");

						boolean match = true;
						for(int i = 0;i<4;i++){
							int mk = Integer.valueOf(mask_bc[i]);
							int rf = Integer.valueOf(refe_bc[i]);
							int ad = Integer.valueOf(addr_bc[i]);
							match&=(mk&rf) == (mk&ad);
							
						}
						if(match)return adress;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
