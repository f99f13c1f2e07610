package moca.server.model;

import java.io.PrintStream;

import org.brilador.libs.XML_Utils;
import org.jdom.Element;

public class ServerConfiguration 
{
	//Value of server ports on the network.
	public int SERVER_PING_CLIENT_PORT 					= 9589;
	public int SERVER_THRIFT_CLIENT_PORT 				= 9590;
	public int SERVER_KNOWLEDGE_UDP_BROADCAST_PORT 		= 9591;
	public int SERVER_DEVICES_UDP_BROADCAST_PORT 		= 9592;
	public int SERVER_SERVER_COMM_UDP_BROADCAST_PORT 	= 9593;
	public int SERVER_SERVER_TCP_LINK_PORT 				= 9594;
	
	//PHP API URLs for persistent storage
	public String PERSISTANT_BASE_URL_POST	 			= "http://localhost/MOCA/post.php";
	public String PERSISTANT_BASE_URL_GETALL 			= "http://localhost/MOCA/getAll.php";

	/**
	 * Load a configuration file (XML format) containing all parametrable options of the server.
	 * If a parameter is missing or invalid, the stack trace is written to 'server_error_log.txt' and a RuntimeException is thrown.
	 * @param configuration_path A relative or absolute path to the XML file that should be load.
	 */
	public ServerConfiguration(String configuration_path)
	{
		Element config = XML_Utils.readXMLDocument(configuration_path).getRootElement();
		
		try 
		{
			//IP Server Channel for input
			SERVER_PING_CLIENT_PORT = 				Integer.valueOf( config.getChild("server_ping_input").getAttributeValue("protocol_port") );
			SERVER_THRIFT_CLIENT_PORT = 			Integer.valueOf( config.getChild("server_thrift_input").getAttributeValue("protocol_port") );
			
			//IP Broadcast channels for output. 
			SERVER_KNOWLEDGE_UDP_BROADCAST_PORT = 	Integer.valueOf( config.getChild("server_knowledge").getAttributeValue("protocol_port") );
			
			SERVER_DEVICES_UDP_BROADCAST_PORT = 	Integer.valueOf( config.getChild("server_device").getAttributeValue("protocol_port") );
			
			SERVER_SERVER_COMM_UDP_BROADCAST_PORT = Integer.valueOf( config.getChild("server_inter_broadcast").getAttributeValue("protocol_port") );
			
			SERVER_SERVER_TCP_LINK_PORT = 			Integer.valueOf( config.getChild("server_tcp_link").getAttributeValue("protocol_port") );
		
			//HTTP Access to the server
			PERSISTANT_BASE_URL_POST = 				config.getChild("persistant_base_url_post").getAttributeValue("url");
			PERSISTANT_BASE_URL_GETALL = 				config.getChild("persistant_base_url_getall").getAttributeValue("url");
			
		} 
		catch (Exception e) 
		{ 
			try ( PrintStream log = new PrintStream("./server_error_log.txt") )
			{
				e.printStackTrace( log );
				System.err.println("Error occured. Check 'server_error_log.txt'.");
			} 
			catch (Exception e1) {
				e1.printStackTrace();
			}
			throw new RuntimeException("Configuration not loaded");
		}
	}
}
