/*
 * Starts a real server and device clients to check that joining and leaving show up in the
 * server's device list and in the notifications other devices receive, and checks how a device
 * configuration file is read. The static helpers are shared by other tests: deviceConfig writes a
 * temporary configuration, server opens a framed binary Thrift client, waitFor polls a condition,
 * and listed searches the server's device list. RecordingDevice keeps each notification as a short
 * string so that tests can wait for exact entries such as "connected Joining".
 */
package moca.client.connection;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import moca.client.connection.examples.ExampleDevice;
import moca.server.main.MOCA_DSA_Main;
import moca.server.main.ServerStartTest;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.DeviceStatus;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.generated_class.KnowledgeFilter;
import moca.thrift.generated_class.ServerSideRPC;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.Test;

/** Devices join and leave a running server through the device library. */
public class DeviceClientTest {

	/** The example device, recording what the server tells it. */
	public static class RecordingDevice extends ExampleDevice {
		/**
		 * A synchronized Vector, because notifications are added on server call threads while the
		 * test thread reads the list.
		 */
		public final List<String> told = new Vector<String>();
		public RecordingDevice(String configPath) { super(configPath); }
		@Override public void deviceConnected(Device d) { told.add("connected " + d.dev_alias); }
		@Override public void deviceDisconnected(Device d) { told.add("disconnected " + d.dev_alias); }
		@Override public boolean knowledgeUpdated(KnowledgeFilter f, Knowledge k) { told.add("knowledge " + k.name); return true; }
		@Override public void serverChange(String dis_ip, String new_ip, int new_port) { told.add("server " + dis_ip + " " + new_ip + " " + new_port); }
	}

	/**
	 * Each call writes a new temporary file, so two clients never share a configuration; with
	 * withIcon false the icon element is left out entirely.
	 */
	public static String deviceConfig(String alias, String pongPort, String thriftPort, boolean withIcon) throws Exception {
		Path file = Files.createTempFile("device", ".xml");
		Files.write(file, ("<device_config><alias name=\"" + alias + "\" /><servers_ping_input protocol_port=\"9589\" />"
				+ "<device_pong_input protocol_port=\"" + pongPort + "\" /><device_thrift_input protocol_port=\"" + thriftPort + "\" />"
				+ (withIcon ? "<icon path=\"icons/device.png\" />" : "") + "</device_config>").getBytes("UTF-8"));
		return file.toString();
	}

	/**
	 * The transport is opened before the client is returned, so a server that is not listening
	 * makes this call throw; the waits in other tests rely on that.
	 */
	public static ServerSideRPC.Client server(String ip, int port) throws Exception {
		TSocket transport = new TSocket(ip, port);
		transport.open();
		return new ServerSideRPC.Client(new TBinaryProtocol(new TFramedTransport(transport)));
	}

	/**
	 * Polls up to 200 times, 50 ms apart, so roughly ten seconds, then evaluates the condition
	 * once more and asserts it, which makes a timeout fail the test. An exception thrown by the
	 * condition propagates straight away.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}

	public static boolean listed(ServerSideRPC.Client server, String alias) throws Exception {
		for (Device d : server.getAvailableDeviceList())
			if (d.dev_alias.equals(alias))
				return true;
		return false;
	}

	@Test
	public void deviceJoinsIsListedThenLeaves() throws Exception {
		MOCA_DSA_Main.main(new String[] { ServerStartTest.config() });
		RecordingDevice other = new RecordingDevice(deviceConfig("Other", "auto", "auto", true));
		// A second client, "Other", runs alongside so the test can see what the server tells an
		// already connected device when another one joins and leaves.
		DeviceClient.start(deviceConfig("Other", "auto", "auto", true), other);
		String path = deviceConfig("Joining", "auto", "auto", true);
		final DeviceClient device = DeviceClient.start(path, new RecordingDevice(path));

		// The server's Thrift port the client holds is 9590, the same value the ping reply
		// announces in ServerStartTest.
		assertEquals(9590, device.CONFIG.SERVER_THRIFT_CLIENT_PORT);
		final ServerSideRPC.Client server = server(device.CONFIG.SERVER_THRIFT_IP, 9590);
		waitFor(() -> listed(server, "Joining"));
		assertEquals(DeviceStatus.RUNNING, server.getStatus(device.CONFIG.DEVICE));
		waitFor(() -> other.told.contains("connected Joining"));

		// The device record is kept before disconnecting so its status can still be asked for
		// afterwards.
		Device joined = device.CONFIG.DEVICE;
		device.disconnect();
		waitFor(() -> !listed(server, "Joining"));
		assertEquals(DeviceStatus.DISCONNECTED, server.getStatus(joined));
		assertTrue(listed(server, "Other"));
		waitFor(() -> other.told.contains("disconnected Joining"));
	}

	@Test
	public void configurationWithAutoPortsAndWithAMissingElement() throws Exception {
		// "auto" and "AUTO" both give port 0, so the match is case-insensitive.
		DeviceConfiguration auto = new DeviceConfiguration(deviceConfig("A", "auto", "AUTO", true));
		assertEquals("A", auto.ALIAS);
		assertEquals(9589, auto.SERVERS_PING_PORT);
		assertEquals(0, auto.DEVICE_PONG_PORT);
		assertEquals(0, auto.DEVICE_THRIFT_PORT);
		assertEquals("icons/device.png", auto.ICON_PATH);

		DeviceConfiguration fixed = new DeviceConfiguration(deviceConfig("B", "10401", "10501", true));
		assertEquals(10401, fixed.DEVICE_PONG_PORT);
		assertEquals(10501, fixed.DEVICE_THRIFT_PORT);
		try {
			// Without the icon element the configuration is refused with this message, and an
			// error log file is written in the working directory; the last assertion requires that
			// file to exist.
			new DeviceConfiguration(deviceConfig("C", "10401", "10501", false));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Configuration not loaded", e.getMessage());
		}
		assertTrue(new File("device_error_log.txt").delete());
	}
}
