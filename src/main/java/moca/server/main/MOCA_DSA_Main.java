/*
 * Boots a server instance and wires its parts together. The constructor loads the configuration.
 * searchForExistingInstances then sets up the instance manager and the intercomm link and waits up
 * to four seconds for a peer. startCloudConnection builds the knowledge and device managers and
 * seeds them either from the persistent HTTP store or from a peer. Only if all that succeeds does
 * startClientSide open the Thrift port that devices call and the UDP port they ping for discovery.
 * The managers reach one another through this object's getters, so each getter returns null until
 * the step that assigns it has run.
 */
package moca.server.main;

import java.util.List;

import moca.server.ihm.MoCA_DSA_Viewer;
import moca.server.model.DeviceList_Manager;
import moca.server.model.Knowledge_Manager;
import moca.server.model.ServerConfiguration;
import moca.server.model.ServerInstance_Intercomm;
import moca.server.model.ServerInstances_Manager;
import moca.server.model.ServerLog;
import moca.server.model.ServerSideRPC_Implementation;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.generated_class.KnowledgeFilter;
import moca.thrift.generated_class.ServerSideRPC;
import moca.thrift.utils.ThriftUtils;

import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.brilador.libs.EGL_Utils;
import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Source;

public class MOCA_DSA_Main {

	private Knowledge_Manager knowledge_manager;
	private DeviceList_Manager devicelist_manager;
	private ServerInstance_Intercomm intercomm;
	private ServerConfiguration configuration;
	private ServerInstances_Manager server_manager;
	private MoCA_DSA_Viewer ihm;

	public static void main(String[] args) {
		String configuration_path = "./config/server_config.xml";
		
		// When a first command-line argument is present, it replaces the default configuration
		// path; any further arguments are ignored.
		if(args != null && args.length > 0)
			configuration_path = args[0];
		
		new MOCA_DSA_Main(configuration_path);
	}
	
	//
	// GETTERS
	//

	public Knowledge_Manager getKnowledgeManager() {
		return knowledge_manager;
	}
	
	public DeviceList_Manager getDevicelistManager() {
		return devicelist_manager;
	}
	
	public ServerInstance_Intercomm getIntercomm() {
		return intercomm;
	}
	
	public ServerConfiguration getConfiguration() {
		return configuration;
	}
	
	public ServerInstances_Manager getServerInstancesManager() {
		return server_manager;
	}

	//
	// RUNNING CODE
	//
	
	public MOCA_DSA_Main(String config){
		// The viewer is created before any manager because each manager receives it as its change
		// listener.
		ihm = new MoCA_DSA_Viewer(this);
		
		try {
			configuration = new ServerConfiguration(config);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			// A configuration that cannot be loaded ends the process with exit status 0.
			System.exit(0);
		}
		ihm.setServerStatus(1);
		
		// startClientSide runs only when the intercomm link could be set up; otherwise no
		// device-facing port is opened.
		if( searchForExistingInstances() ){
			startClientSide();
		}
	}
	
	public boolean searchForExistingInstances(){

		server_manager = new ServerInstances_Manager(this,ihm);

		ServerLog.log("Init ServerInstance Manager");
		server_manager.initManager();
		
		ServerLog.log("Connecting to other Server Instance ... Please wait");

		try {
			// A failure here is reported as another instance already running: status 0 and a
			// message are shown, and the managers are never created.
			intercomm = new ServerInstance_Intercomm(this,ihm);
			intercomm.init();
			
		} catch (Exception e) {
			ihm.setServerStatus(0);
			ihm.setServerMessage("Another instance is already running.");
			return false;
		}
		
		int looped = 0;
		ServerLog.log(" --> Waiting for a reply (4 seconds max)");
		// 200 polls of 20 ms each give the 4 second ceiling logged above; the loop stops as soon
		// as a peer answers.
		while( !intercomm.anotherInstanceResponded() && looped < 200  ){
			EGL_Utils.delay(20);
			looped++;
		}
		
		boolean imAlone = !intercomm.anotherInstanceResponded();
		ServerLog.log(" --> " + (imAlone ? "No other instance replied. Assuming this instance is alone." : "Another server instance found."));

		// If no peer answered, the knowledge base is loaded from the persistent store; otherwise
		// devices and knowledge are copied from a peer.
		startCloudConnection(imAlone);
		return true;
	}
	
	public void startCloudConnection(boolean imAlone) {

		knowledge_manager = new Knowledge_Manager(this, ihm);
		devicelist_manager = new DeviceList_Manager(this, ihm);
		
		ServerLog.log("Init Knowledge Manager");
		knowledge_manager.init();
		
		ServerLog.log("Init Devices Manager");
		// Starts the background thread that pings directly connected devices.
		devicelist_manager.initCrashDetectionLoop();
		
		if(imAlone){
			ServerLog.log("Retrieving Knowlegde from persistant SQL data base");
			knowledge_manager.svr_retrievePerstitantKnowledge();
		}
		else{
			ServerLog.log("Retrieving Knowlegde from other server instances");
			retrieve_system_state();
		}
		
	}
	
	private void retrieve_system_state() {

		try {
			// Both requests are asynchronous: this method returns before the peer's data arrives,
			// and the callbacks fill the managers later, in whatever order they complete.
			intercomm.call().getAvailableDeviceList(new AsyncMethodCallback<List<Device>>() {
				public void onError(Exception e) {
					e.printStackTrace();
				}
				@Override
				public void onComplete(List<Device> response) {
					devicelist_manager.addAll(response);
				}
			});
			// An empty KnowledgeFilter is sent; with neither field set, Knowledge_Manager.match
			// accepts every entry.
			intercomm.call().getKnowledge(new KnowledgeFilter() , new AsyncMethodCallback<List<Knowledge>>() {
				public void onError(Exception e) {
					e.printStackTrace();
				}
				@Override
				public void onComplete(List<Knowledge> response) {
					knowledge_manager.setContent(response);
				}
			});
		} catch (TException e1) {
			e1.printStackTrace();
		}
	}
	
	/** Starts the server side, which is used by devices to send their requests to the server. */
	public void startClientSide(){
		
		System.out.println("Starting Thrift Device Link on port : " + configuration.SERVER_THRIFT_CLIENT_PORT);
		ThriftUtils.startMultiThreadServer(configuration.SERVER_THRIFT_CLIENT_PORT,
				new ServerSideRPC.Processor<ServerSideRPC.Iface>(
						new ServerSideRPC_Implementation(this, ihm)));

		IP_Manager.UDP_createServer(configuration.SERVER_PING_CLIENT_PORT,new IP_Analyser() {
				@Override
				public void messageReceveid(IP_Source src, String message,Object... arguments) {
					if (message.startsWith("/NEW_DEVICE ")) {
						System.out.println("NEW DEVICES PING - ");
						// The text after the prefix is the port on which the device waits for the
						// reply, e.g. "/NEW_DEVICE 5000" gives 5000.
						int port_reply = Integer.valueOf(message.replace("/NEW_DEVICE ", "").trim());
						EGL_Utils.delay(1000);
						// After a one-second pause, the reply goes to the sender's IP at that port
						// and carries the Thrift port the device should connect to.
						IP_Manager.UDP_createClient(src.getIp(), port_reply).send("/WELCOME_NEW_DEVICE " + configuration.SERVER_THRIFT_CLIENT_PORT);
					}
				}
		});		
		if(ihm != null){
			ihm.setServerStatus(2);
			ihm.setServerMessage("Server running");
		}
	}

	
	//
	// OTHER CODE
	//
	
	public static void closeAll(){
		// Exits with status 0 without shutting anything down first.
		System.exit(0);
	}

}
