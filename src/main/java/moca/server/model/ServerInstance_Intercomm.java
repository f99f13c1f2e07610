package moca.server.model;

import java.net.InetAddress;

import moca.server.main.MOCA_DSA_Main;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.ServerSideRPC;
import moca.thrift.utils.ThriftUtils;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TNonblockingSocket;
import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Client;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Server;
import org.brilador.net.ip_network.IP_Source;

/**
 * Permet la discussion entre les instances du serveur sur le réseau pour synchronisation du SE Main et du SE distant.
 *
 */
public class ServerInstance_Intercomm 
{
	public	IP_Client 		intercomm_client_broadcast;
	static String datasource_instance_ip = null;
	static int datasource_instance_thrift_port = 0;
	
	MOCA_DSA_Main			dsa_main;
	ServerChange_Listenner 	listener;
	
	public ServerInstance_Intercomm(MOCA_DSA_Main dsa, ServerChange_Listenner svl)
	{
		this.dsa_main = dsa;
		this.listener = svl;
	}
	
	/**
	 * Création du canal UDP Client/Serveur pour les instances SI.
	 */
	public void init()
	{
		/////////////////////////////////////////////////
		//INITIALISATION DU CLIENT
		/////////////////////////////////////////////////
		intercomm_client_broadcast = IP_Manager.UDP_createBroadcastClient(dsa_main.getConfiguration().SERVER_SERVER_COMM_UDP_BROADCAST_PORT);
		
		/////////////////////////////////////////////////
		//INITIALISATION DU SERVEUR
		/////////////////////////////////////////////////
		IP_Server s = IP_Manager.UDP_createServer(dsa_main.getConfiguration().SERVER_SERVER_COMM_UDP_BROADCAST_PORT, new IP_Analyser()
		{
			@Override
			public void messageReceveid(IP_Source src, String message,Object... arguments) 
			{
				//Don't listen to yourself
				if(IP_Manager.isOneOfMyIPs(src.getIp())) return;

				if(message.startsWith("/NEW_SI"))
				{
					ServerLog.log_debug("NEW SI Received");
					String myName = "Unnamed Computer";
					try {
						myName = InetAddress.getLocalHost().getHostName();
					}catch (Exception e) {}
					
					IP_Manager.UDP_createClient( src.getIp(), dsa_main.getConfiguration().SERVER_SERVER_COMM_UDP_BROADCAST_PORT ).send("/WELCOME "+dsa_main.getConfiguration().SERVER_THRIFT_CLIENT_PORT+"_____"+myName);
					dsa_main.getServerInstancesManager().addInstance( message.replace("/NEW_SI", "").trim() , src );
				}
				else if(message.startsWith("/WELCOME"))
				{
					ServerInstances_Manager instances = dsa_main.getServerInstancesManager();
					String identity = message.replace("/WELCOME", "").trim();
					String si_port 	= identity.split("_____")[0];
					String si_name 	= identity.split("_____")[1];

					//The first instance to answer becomes our data source
					if(instances.hasNoOtherInstance()) 
					{
						datasource_instance_ip 			= src.getIp();
						datasource_instance_thrift_port = Integer.valueOf(si_port);
					}
					dsa_main.getServerInstancesManager().addInstance( si_name , src );
				}
				else if(message.startsWith("/SI_NEW_DEVICE"))
				{
					String[] dev_info = message.split(" ");
					Device d = new Device(dev_info[4],dev_info[1].replace("___", " "), Integer.valueOf(dev_info[5]),"true".equals(dev_info[6]), dev_info[2].replace("___", " "), Integer.valueOf(dev_info[3]), dev_info[7] );
					ServerLog.log_debug("--> CREATED DEVICE : "+d);
					dsa_main.getDevicelistManager().si_connected( d );
				}
				else if(message.startsWith("/SI_DEVICE_GONE "))
				{
					ServerLog.log_debug("SE DEVICE GONE RECEIVED : "+message.replace("/SI_DEVICE_GONE ", ""));
					dsa_main.getDevicelistManager().si_disconnected( message.replace("/SI_DEVICE_GONE ", "") );
				}					
			}
		});

		//If initialization was successfull, we can declare ourselves
		if(s.isActive())
		{
			String myName = "Unnamed Computer";
			try {
				myName = InetAddress.getLocalHost().getHostName();
			}catch (Exception e) {}
			broadcast( "/NEW_SI "+myName );
		}
		else
		{
			throw new RuntimeException("Error");
		}
	}
	
	/**
	 * Retrieve a Thrift remote client for the data source SE (Asynchronous), for one call: its
	 * socket is closed once that call is over.
	 * @return the client, or null on failure
	 */
	public ServerSideRPC.AsyncClient call()
	{
		try 
		{
			ServerLog.log_debug("THRIFT CONNECTION TO : "+datasource_instance_ip+":"+datasource_instance_thrift_port);
			final TNonblockingSocket transport = new TNonblockingSocket(datasource_instance_ip, datasource_instance_thrift_port);
			return new ServerSideRPC.AsyncClient(
					new TBinaryProtocol.Factory(), 
					ThriftUtils.clientManager(),
					transport) {
				protected void onComplete() { super.onComplete(); transport.close(); }
				protected void onError(Exception e) { super.onError(e); transport.close(); }
			};
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Notify all the SI that a new device has arrived.
	 * @param d
	 */
	protected void si_notify_new_dev(Device d) 
	{
		broadcast("/SI_NEW_DEVICE "+d.dev_alias.replace(" ", "___") + " " + d.type.replace(" ", "___") + " " + d.version + " "+ d.ip + " " + d.socket_port +" "+ d.available + " " + d.server_ip);
	}
	
	/**
	 * Broadcast a disconnected device to all the SI
	 * @param d
	 */
	protected void si_notify_disconnect_dev(Device d) 
	{
		broadcast("/SI_DEVICE_GONE "+d.dev_alias+':'+d.ip+"@"+d.socket_port);
	}
	
	private void broadcast(String message)
	{
		intercomm_client_broadcast.send(message);
	}

	/**
	 * Indicate that another SI responded correctly to our informatio requests.
	 * @return
	 */
	public boolean anotherInstanceResponded() 
	{
		if( datasource_instance_ip != null ) return true;
		return false;
	}
}
