/*
 * Starts the server from the shared test configuration, registers two devices through
 * DeviceClient, and drives the server's Thrift client against them. The first device's calculator
 * service checks forwarded calls, exclusive request and release, and the TException a caller gets
 * when the target fails. Twenty more calls and five async listings through
 * ServerInstance_Intercomm then check that open descriptors stay bounded and that one async
 * manager thread is shared. Last, devices whose port refuses connections or is -1 are registered,
 * and each must be dropped with the target told of it.
 */
package moca.server.model;

import static moca.client.connection.DeviceClientTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import moca.client.connection.DeviceClient;
import moca.client.connection.DeviceClientTest.RecordingDevice;
import moca.server.main.MOCA_DSA_Main;
import moca.server.main.ServerStartTest;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.Operation;
import moca.thrift.generated_class.OperationArgument;
import moca.thrift.generated_class.ServerSideRPC;
import moca.thrift.generated_class.Service;

import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.junit.Test;

/** The server forwards service calls to the target device, and drops devices that stop answering. */
public class ServiceBrokeringTest {

	@Test
	public void callsReachTheTargetAndSilentDevicesAreDropped() throws Exception {
		MOCA_DSA_Main.main(new String[] { ServerStartTest.config() });
		String path = deviceConfig("Target", "auto", "auto", true);
		RecordingDevice target = new RecordingDevice(path);
		DeviceClient targetClient = DeviceClient.start(path, target);
		path = deviceConfig("Caller", "auto", "auto", true);
		DeviceClient callerClient = DeviceClient.start(path, new RecordingDevice(path));
		ServerSideRPC.Client server = server("127.0.0.1", 9590);
		// Both devices must be listed before the test reads their Device records and services, and
		// the wait also covers the caller's CONFIG.DEVICE being set.
		waitFor(() -> callerClient.CONFIG.DEVICE != null && server.getAvailableDeviceList().size() == 2);
		Device t = targetClient.CONFIG.DEVICE, caller = callerClient.CONFIG.DEVICE;
		Service calculator = target.getServices().get(0);

		// The target adds the three values, 1 + 2 + 3.5 = 6.5, and the server hands back the
		// result as a string.
		assertEquals("6.5", server.callService(t, caller, calculator, new Operation("sum", ""),
				Arrays.asList(new OperationArgument("a", "1"), new OperationArgument("b", "2"), new OperationArgument("c", "3.5"))));
		assertTrue(server.isServiceExclusive(t, calculator));
		assertTrue(server.isServiceFree(t, calculator));
		// Only the holder can release an exclusive service: once the caller holds it, neither a
		// request nor a release by the target itself succeeds.
		assertTrue(server.requestService(t, caller, calculator));
		assertFalse(server.isServiceFree(t, calculator));
		assertFalse(server.requestService(t, t, calculator));
		assertFalse(server.freeService(t, t, calculator));
		assertTrue(server.freeService(t, caller, calculator));
		assertTrue(server.isServiceFree(t, calculator));
		try {
			// divide with no arguments makes the target throw, so this call must not return.
			server.callService(t, caller, calculator, new Operation("divide", ""), Arrays.<OperationArgument>asList());
			fail();
		} catch (TException e) {
			// the target threw: the caller gets a TException
		}
		// A single argument of 6.5 sums to itself, which shows the server still forwards calls
		// after a failed one.
		assertEquals("6.5", server.callService(t, caller, calculator, new Operation("sum", ""),
				Arrays.asList(new OperationArgument("a", "6.5"))));

		// every async client shares one selector thread and closes its socket once its call is over
		int fds = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			server.callService(t, caller, calculator, new Operation("sum", ""), Arrays.asList(new OperationArgument("a", "1")));
		// These static fields point ServerInstance_Intercomm at this server for the five async
		// listings, and the address is set back to null once they are issued.
		ServerInstance_Intercomm.datasource_instance_ip = "127.0.0.1";
		ServerInstance_Intercomm.datasource_instance_thrift_port = 9590;
		List<Device> listed = new Vector<Device>();
		for (int i = 0; i < 5; i++)
			new ServerInstance_Intercomm(null, null).call().getAvailableDeviceList(new AsyncMethodCallback<List<Device>>() {
				public void onComplete(List<Device> devices) { listed.addAll(devices); }
				public void onError(Exception e) {}
			});
		ServerInstance_Intercomm.datasource_instance_ip = null;
		// Five listings of the two registered devices give 10 entries, and after 25 calls the
		// descriptor count must still be under the earlier count plus five.
		waitFor(() -> listed.size() == 10 && new File("/proc/self/fd").list().length < fds + 5);
		// Exactly one thread with the TAsyncClientManager prefix may exist, however many async
		// calls were made.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(th -> th.getName().startsWith("TAsyncClientManager")).count());

		int closedPort;
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// calls to this device fail.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { closedPort = s.getLocalPort(); }
		Device gone = new Device(t.ip, "Gone", closedPort, true, "Gone", 1, t.server_ip);
		server.connect(gone);
		assertTrue(server.getAvailableDeviceList().contains(gone));
		waitFor(() -> target.told.contains("disconnected Gone"));
		assertFalse(server.getAvailableDeviceList().contains(gone));
		assertEquals(2, server.getAvailableDeviceList().size());

		// so is a device that cannot even be called: its port is not known (-1)
		Device unknown = new Device(t.ip, "Unknown", -1, true, "Unknown", 1, t.server_ip);
		server.connect(unknown);
		waitFor(() -> target.told.contains("disconnected Unknown"));
		assertEquals(2, server.getAvailableDeviceList().size());
	}
}
