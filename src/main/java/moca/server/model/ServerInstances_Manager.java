package moca.server.model;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import moca.server.main.MOCA_DSA_Main;

import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Client;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Source;

public class ServerInstances_Manager 
{
	MOCA_DSA_Main			dsa_main;
	ServerChange_Listenner 	listener;

	public ServerInstances_Manager(MOCA_DSA_Main dsa, ServerChange_Listenner svl)
	{
		this.dsa_main = dsa;
		this.listener = svl;
		
		updateServerList();
	}
	
	class ServerInstance
	{
		public String identifier;
		public IP_Source net_src;
		public long lastPing;
		public IP_Client sender;
		public ServerInstance(IP_Source net_src_, String name, long currentTimeMillis) 
		{
			this.identifier = name; 
			this.net_src = net_src_; 
			this.lastPing = currentTimeMillis;
			
			sender = IP_Manager.UDP_createClient(net_src.getIp(), dsa_main.getConfiguration().SERVER_SERVER_TCP_LINK_PORT);
		}
	}
	private Vector<ServerInstance> allServerInstances = new Vector<ServerInstance>();
	
	/**
	 * Starts a UDP server on SERVER_SERVER_TCP_LINK_PORT receiving pings from the other SI, and pings them every 300 ms,
	 * considering disconnected those silent for more than 1 s.
	 */
	public void initManager()
	{
		//Receive pings from the other instances
		IP_Manager.UDP_createServer(dsa_main.getConfiguration().SERVER_SERVER_TCP_LINK_PORT, new IP_Analyser()
		{
			@Override
			public void messageReceveid(IP_Source src, String message,Object... arguments) 
			{
				for( int i = 0 ; i < allServerInstances.size() ; i++ )
				{
					ServerInstance si = allServerInstances.get(i);
					if(si.net_src.getIp().equals( src.getIp() )) si.lastPing = System.currentTimeMillis();
				}
			}
		});
		
		Timer t = new Timer();
		t.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				for( int i = 0 ; i < allServerInstances.size() ; i++ )
				{
					ServerInstance si = allServerInstances.get(i);
					si.sender.send("ping");
					if(System.currentTimeMillis() - si.lastPing > 1000) { disconnectedInstanceServer(si.net_src); i--; System.out.println(""+si.identifier+" ("+si.net_src.getIp()+") -> Considered Disconnected "); }
				}
			};
		}, 300, 300);
	}

	/**
	 * Add a Server Instance to the list of availables on the network.
	 * @param name A non-null String that should identify properly the Instance server (for MA)
	 * @param net_src the net_src.
	 */
	public void addInstance(String name, IP_Source net_src) 
	{
		//Can arrive multiple time
		String instance = net_src.getIp()+"_____"+name;
		if(!containsInstance( instance ))
		{
			allServerInstances.add( new ServerInstance(net_src,name,System.currentTimeMillis()));
			updateServerList();
			System.out.println("TRYING TO CONNECT TCP TO OTHER INSTANCE : "+net_src.getIp());
		}else{
			System.out.println("NOT TRYING TO CONNECT TCP TO OTHER INSTANCE : "+net_src.getIp());
		}
	}

	/**
	 * Tell if an instance identified as "ip_____name" is already known.
	 */
	private boolean containsInstance(String instance)
	{
		for( int i = 0 ; i < allServerInstances.size() ; i++ )
		{
			ServerInstance si = allServerInstances.get(i);
			if( (si.net_src.getIp()+"_____"+si.identifier).equals( instance ) ) return true;
		}
		return false;
	}

	/**
	 * Update the list of available SI on the <code>ServerChange_Listenner</code> (if available).
	 */
	private void updateServerList() 
	{
		if(listener != null)
		{
			Vector<String> servers = new Vector<String>();
			String myName = "Unnamed Computer";
			try {
				myName = InetAddress.getLocalHost().getHostName();
			}catch (Exception e) {}
			servers.add(myName);
			
			for( ServerInstance server_instance : allServerInstances )
			{
				servers.add( server_instance.net_src.getIp() );
				servers.add( server_instance.identifier );
			}
			listener.setServersList(servers);
		}
	}
	
	/**
	 * Tell if a SE exists on the list (Synchronous)
	 * @param identity the instance, as "ip_____name"
	 * @return
	 */
	public boolean exists(String identity) 
	{
		return containsInstance( identity );
	}

	/**
	 * When informed that a SE has disconnected, remove it from the list and inform the device list manager
	 * of <code>dsa_main</code> of the server change.
	 * @param src the source of the disconnected SE; every known instance with its IP is removed.
	 */
	public void disconnectedInstanceServer(IP_Source src)
	{
		int i = 0;
		while( i < allServerInstances.size() )
		{
			String si_ip = allServerInstances.get(i).net_src.getIp();
			if( si_ip.equals( src.getIp() ) )
			{
				allServerInstances.remove( i );
				updateServerList();
				
				//When a SE has disconnected from the network, we must drop every devices associated with them (meaning for us : every other SE)
				dsa_main.getDevicelistManager().notifyServerChange(
					src.getIp(),
					IP_Manager.getMyIPOnNetwork( src ),
					dsa_main.getConfiguration().SERVER_THRIFT_CLIENT_PORT
				);
			}
			else
			{
				i++;
			}
		}
	}

	/**
	 * Tell if no other SI is currently known.
	 * @return
	 */
	public boolean hasNoOtherInstance() 
	{
		return allServerInstances.isEmpty();
	}
}
