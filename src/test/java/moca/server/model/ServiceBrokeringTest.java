package moca.server.model;

import static moca.client.connection.DeviceClientTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;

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
		waitFor(() -> callerClient.CONFIG.DEVICE != null && server.getAvailableDeviceList().size() == 2);
		Device t = targetClient.CONFIG.DEVICE, caller = callerClient.CONFIG.DEVICE;
		Service calculator = target.getServices().get(0);

		assertEquals("6.5", server.callService(t, caller, calculator, new Operation("sum", ""),
				Arrays.asList(new OperationArgument("a", "1"), new OperationArgument("b", "2"), new OperationArgument("c", "3.5"))));
		assertTrue(server.isServiceExclusive(t, calculator));
		assertTrue(server.isServiceFree(t, calculator));
		assertTrue(server.requestService(t, caller, calculator));
		assertFalse(server.isServiceFree(t, calculator));
		assertFalse(server.requestService(t, t, calculator));
		assertFalse(server.freeService(t, t, calculator));
		assertTrue(server.freeService(t, caller, calculator));
		assertTrue(server.isServiceFree(t, calculator));
		try {
			server.callService(t, caller, calculator, new Operation("divide", ""), Arrays.<OperationArgument>asList());
			fail();
		} catch (TException e) {
			// the target threw: the caller gets a TException
		}
		assertEquals("6.5", server.callService(t, caller, calculator, new Operation("sum", ""),
				Arrays.asList(new OperationArgument("a", "6.5"))));

		int closedPort;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { closedPort = s.getLocalPort(); }
		Device gone = new Device(t.ip, "Gone", closedPort, true, "Gone", 1, t.server_ip);
		server.connect(gone);
		assertTrue(server.getAvailableDeviceList().contains(gone));
		waitFor(() -> target.told.contains("disconnected Gone"));
		assertFalse(server.getAvailableDeviceList().contains(gone));
		assertEquals(2, server.getAvailableDeviceList().size());
	}
}
