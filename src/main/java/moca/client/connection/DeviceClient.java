/*
 * Registers this process as a device with a server: it starts a Thrift server for calls coming
 * from the server, listens on a UDP port for a welcome reply, and pings until a server answers.
 * The constructor blocks in try_connect until the welcome handler has stored the server address in
 * the shared DeviceConfiguration. That handler then opens the Thrift session, fetches the device
 * and knowledge lists, and subscribes to updates. Every server call goes through CONFIG.call(),
 * which opens a new connection for each call, so the server IP and port in CONFIG must be set
 * first.
 */
package moca.client.connection;

import java.util.List;
import java.util.Vector;

import moca.server.main.MOCA_DSA_Main;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.DeviceSideRPC;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.generated_class.KnowledgeFilter;
import moca.thrift.utils.DSA_ConnectionListener;
import moca.thrift.utils.ThriftUtils;

import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.brilador.libs.EGL_Utils;
import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Client;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Source;

public class DeviceClient {

	/**
	 * Sent to the server as the sixth field of the Device built in connectToThriftServer.
	 */
	private static final int VERSION = 1;

	/**
	 * Emptied and refilled by the device-list reply in retrieve_system_state; the getter returns
	 * this same list, so callers see those refreshes.
	 */
	List<Device> devicesOnNetwork = new Vector<Device>();

	public List<Device> getDeviceOnNetwork() {
		return devicesOnNetwork;
	}

	/**
	 * Emptied and refilled with every knowledge entry the server returns, because
	 * retrieve_system_state asks with an empty filter.
	 */
	List<Knowledge> knowledgeList = new Vector<Knowledge>();

	public DeviceConfiguration CONFIG;

	/**
	 * Of its three methods, only connected_devices_updated is called here, after the device list
	 * is refreshed.
	 */
	DSA_ConnectionListener dsa_listener;

	public List<Knowledge> getKnowledgeList() {
		return knowledgeList;
	}

	/**
	 * Convenience start with a listener whose methods do nothing.
	 */
	public static DeviceClient start(String configPath, DeviceSideRPC.Iface implementation) {
		return start(configPath, new DSA_ConnectionListener() {
			public void dsa_disconnected() {
			}

			public void dsa_connected() {
			}

			public void connected_devices_updated() {
			}
		}, implementation);
	}

	public static DeviceClient start(String configPath, DSA_ConnectionListener dsa_connection_listener, DeviceSideRPC.Iface implementation) {
		return new DeviceClient(new DeviceConfiguration(configPath), dsa_connection_listener, implementation);
	}

	/**
	 * Ports set to 0 in the configuration are replaced by the ports the servers return, so the
	 * /NEW_DEVICE ping and the Device record carry real numbers. The constructor returns only
	 * after a server has answered.
	 */
	public DeviceClient(final DeviceConfiguration config, DSA_ConnectionListener dsa_connection_listener, final DeviceSideRPC.Iface implementation) {
		CONFIG = config;
		dsa_listener = dsa_connection_listener;
		start_MOCA_DeviceSide_Thrift(implementation);
		CONFIG.DEVICE_PONG_PORT = IP_Manager.UDP_createServer(CONFIG.DEVICE_PONG_PORT, new IP_Analyser() {
			public void messageReceveid(IP_Source src, String message, Object... arguments) {
				// The null check means only the first welcome is acted on, until disconnect or
				// onError clears the IP; for example "/WELCOME_NEW_DEVICE 9090" yields port 9090.
				if (message.startsWith("/WELCOME_NEW_DEVICE") && CONFIG.SERVER_THRIFT_IP == null) {
					// Retrieve server port from the message text, before the IP that start() waits for
					CONFIG.SERVER_THRIFT_CLIENT_PORT = Integer.valueOf(message.replace("/WELCOME_NEW_DEVICE ", "").trim());
					CONFIG.SERVER_THRIFT_IP = src.getIp();

					System.out.println("WELCOME MESSAGE PONGED - Server is : " + CONFIG.SERVER_THRIFT_IP + ":"
							+ CONFIG.SERVER_THRIFT_CLIENT_PORT);

					connectToThriftServer();
				}
			}
		}).getLocalPort();
		try_connect();
	}

	private void start_MOCA_DeviceSide_Thrift(DeviceSideRPC.Iface implementation) {
		// Stores the port returned by the server start, which matters when the configured port is
		// 0.
		CONFIG.DEVICE_THRIFT_PORT = ThriftUtils.startMultiThreadServer(CONFIG.DEVICE_THRIFT_PORT, new DeviceSideRPC.Processor<DeviceSideRPC.Iface>(
				implementation));
	}

	public void connectToThriftServer() {
		try {
			// The Device is assigned to CONFIG.DEVICE inside the argument list, so it is already
			// set before the connect request goes out and the callbacks can use it.
			CONFIG.call().connect(
					CONFIG.DEVICE = new Device(IP_Manager.getMyLocalIP(), CONFIG.ALIAS, CONFIG.DEVICE_THRIFT_PORT, true,
							CONFIG.ALIAS, VERSION, CONFIG.SERVER_THRIFT_IP),
					new AsyncMethodCallback<Boolean>() {

						public void onComplete(Boolean response) {
								// A false reply is handled as an error, which ends the process.
								if (response) {
									System.out.println("Successfully connected to server at " + CONFIG.SERVER_THRIFT_IP + ":"
											+ CONFIG.SERVER_THRIFT_CLIENT_PORT);
									retrieve_system_state();
									try {
										
										while(CONFIG.DEVICE == null)
											System.err.println("WHAT THE NULL DEVICE ?");
										
										// Subscribes only to knowledge whose name matches the
										// pattern twitter_message.*.
										CONFIG.call().subscribeToUpdate(CONFIG.DEVICE,
												new KnowledgeFilter().setName_filter("twitter_message.*"),
												ThriftUtils.DEFAULT_CALLBACK_KNOWLEDGE_SUBSCRIPTION);
									} catch (TException e) {
										e.printStackTrace();
									}
								} else
									onError(new RuntimeException("Returned false"));
						}

						// Resets the device and server address, then ends the whole process with
						// status 0.
						public void onError(Exception e) {
							e.printStackTrace();
							CONFIG.DEVICE = null;
							CONFIG.SERVER_THRIFT_IP = null;
							CONFIG.SERVER_THRIFT_CLIENT_PORT = -1;
							System.exit(0);
						}
					});
			System.out.println("Connecting to server at " + CONFIG.SERVER_THRIFT_IP + ":" + CONFIG.SERVER_THRIFT_CLIENT_PORT);
		} catch (TException e) {
			e.printStackTrace();
		}
	}

	private void retrieve_system_state() {
		try {
			// The two requests are sent back to back on separate connections without waiting for
			// each other, so their replies may arrive in either order.
			CONFIG.call().getAvailableDeviceList(new AsyncMethodCallback<List<Device>>() {

				public void onError(Exception e) {
					e.printStackTrace();
				}

				public void onComplete(List<Device> response) {
						devicesOnNetwork.clear();
						devicesOnNetwork.addAll(response);
						System.out.println(" >>>> List of devices already connected ");
						for (Device d : devicesOnNetwork) {
							System.out.println(" >> Device : " + d.dev_alias);
						}
						dsa_listener.connected_devices_updated();
				}
			});
			CONFIG.call().getKnowledge(new KnowledgeFilter(), new AsyncMethodCallback<List<Knowledge>>() {
				public void onError(Exception e) {
					e.printStackTrace();
				}

				public void onComplete(List<Knowledge> response) {
						knowledgeList.clear();
						knowledgeList.addAll(response);
						for (Knowledge k : knowledgeList) {
							System.out.println(k.name + "  =  " + k.xml_content);
						}
				}
			});
		} catch (TException e) {
			e.printStackTrace();
		}
	}

	public void try_connect() {
		// Pings go first to the local host, then to the broadcast address, both on the servers'
		// ping port, and carry the pong port that the welcome must be sent to.
		IP_Client broadcast_ping_client = IP_Manager.UDP_createBroadcastClient(CONFIG.SERVERS_PING_PORT);
		IP_Client local_ping_client = IP_Manager.UDP_createClient("127.0.0.1", CONFIG.SERVERS_PING_PORT);
		boolean connected = false;
		while (!connected) {
			System.out.println("Sending Local : /NEW_DEVICE " + CONFIG.DEVICE_PONG_PORT + " on port : "
					+ CONFIG.SERVERS_PING_PORT);
			local_ping_client.send("/NEW_DEVICE " + CONFIG.DEVICE_PONG_PORT);
			// Waits up to 15 × 100 ms = 1.5 s, stopping early as soon as the welcome handler sets
			// the IP.
			for (int i = 0; i < 15 && CONFIG.SERVER_THRIFT_IP == null; i++)
				EGL_Utils.delay(100);
			if (CONFIG.SERVER_THRIFT_IP == null) {
				System.out.println("Broadcasting : /NEW_DEVICE " + CONFIG.DEVICE_PONG_PORT + " on port : "
						+ CONFIG.SERVERS_PING_PORT);
				broadcast_ping_client.send("/NEW_DEVICE " + CONFIG.DEVICE_PONG_PORT);
				// The broadcast wait is twice as long: 30 × 100 ms = 3 s.
				for (int i = 0; i < 30 && CONFIG.SERVER_THRIFT_IP == null; i++)
					EGL_Utils.delay(100);
				if (CONFIG.SERVER_THRIFT_IP == null) {
					// With no answer after 4.5 s, a server is started in this process on its own
					// thread, then the loop sleeps 10 s and pings again.
					new Thread() {
						public void run() {
							System.out
									.println("Starting a DSA server instance. You may consider starting an autonomouse one. Waiting 10s before reconnection attempt.");
							MOCA_DSA_Main.main(null);
						}
					}.start();
					EGL_Utils.delay(10000);
				} else
					connected = true;
			} else
				connected = true;
		}
	}

	public void disconnect() {
		try {
			// The result is ignored. call() reads the address when the client is built, so
			// clearing it below does not affect this request; clearing it lets the welcome handler
			// accept a new server. CONFIG.DEVICE is kept.
			CONFIG.call().disconnect(CONFIG.DEVICE, new AsyncMethodCallback<Boolean>() {
				public void onError(Exception exception) {

				}

				public void onComplete(Boolean response) {
				}
			});
			CONFIG.SERVER_THRIFT_IP = null;
			CONFIG.SERVER_THRIFT_CLIENT_PORT = -1;
		} catch (TException e) {
			e.printStackTrace();
		}
	}
}
