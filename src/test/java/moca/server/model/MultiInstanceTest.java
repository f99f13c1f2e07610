/*
 * Runs two server instances on one network, this one and a second process started in a network
 * namespace, to check that devices, knowledge and connection events pass between them and that
 * losing the second is noticed. The test is skipped unless the MOCA_SECOND_HOST environment
 * variable names that namespace. Each step waits on conditions seen through both servers' Thrift
 * clients and on what device D1 records. Last, the instance manager is used directly to check how
 * an instance is removed.
 */
package moca.server.model;

import static moca.client.connection.DeviceClientTest.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeNotNull;

import java.io.File;

import moca.client.connection.DeviceClient;
import moca.client.connection.DeviceClientTest.RecordingDevice;
import moca.server.main.MOCA_DSA_Main;
import moca.server.main.ServerStartTest;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.DeviceSideRPC;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.generated_class.KnowledgeFilter;
import moca.thrift.generated_class.ServerSideRPC;
import moca.thrift.utils.ThriftUtils;

import org.brilador.net.ip_network.IP_Source;
import org.junit.Test;

/**
 * Two server instances on one network: this one, and a second in the namespace that
 * scripts/second-host.sh makes (MOCA_SECOND_HOST, 10.99.0.2; this side is 10.99.0.1).
 */
public class MultiInstanceTest {

	/**
	 * Scans every stored item with an empty filter and compares names exactly.
	 */
	static boolean has(ServerSideRPC.Client server, String name) throws Exception {
		for (Knowledge k : server.getKnowledge(new KnowledgeFilter()))
			if (k.name.equals(name))
				return true;
		return false;
	}

	@Test
	public void instancesShareDevicesAndKnowledgeAndDropALostOne() throws Exception {
		String secondHost = System.getenv("MOCA_SECOND_HOST");
		// assumeNotNull marks the test skipped, not failed, when the variable is absent.
		assumeNotNull(secondHost);
		String config = ServerStartTest.config();
		MOCA_DSA_Main main = new MOCA_DSA_Main(config);
		ServerSideRPC.Client a = server("127.0.0.1", 9590);
		String path = deviceConfig("D1", "auto", "auto", true);
		RecordingDevice d1 = new RecordingDevice(path);
		DeviceClient.start(path, d1);
		a.storeKnowledge(new Device("10.99.0.1", "Src", 1, true, "Src", 1, "x"), new Knowledge("k0", null, "before", 1), false);

		// The second server runs with the same configuration inside the namespace; stdout and
		// stderr go together into target/second-host.log.
		Process second = new ProcessBuilder("ip", "netns", "exec", secondHost, new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "moca.server.main.MOCA_DSA_Main", config)
				.redirectErrorStream(true).redirectOutput(new File("target/second-host.log")).start();
		try {
			waitFor(() -> { try { server("10.99.0.2", 9590); return true; } catch (Exception e) { return false; } });
			ServerSideRPC.Client b = server("10.99.0.2", 9590);
			// the first instance is the second's data source
			waitFor(() -> listed(b, "D1") && has(b, "k0"));
			assertFalse(main.getServerInstancesManager().hasNoOtherInstance());

			Device d2 = new Device("10.99.0.1", "D2", ThriftUtils.startMultiThreadServer(0,
					new DeviceSideRPC.Processor<DeviceSideRPC.Iface>(new RecordingDevice(path))), true, "D2", 1, "10.99.0.2");
			b.connect(d2);
			waitFor(() -> listed(a, "D2") && d1.told.contains("connected D2"));
			// Each item is stored through one instance and must appear on the other.
			b.storeKnowledge(d2, new Knowledge("k1", null, "from b", 1), false);
			a.storeKnowledge(d2, new Knowledge("k2", null, "from a", 1), false);
			waitFor(() -> has(a, "k1") && has(b, "k2"));
			b.disconnect(d2);
			waitFor(() -> !listed(a, "D2") && d1.told.contains("disconnected D2"));

			second.destroy();
			waitFor(() -> main.getServerInstancesManager().hasNoOtherInstance());
			waitFor(() -> d1.told.contains("server 10.99.0.2 10.99.0.1 9590"));
		} finally {
			second.destroy();
		}

		// a lost instance is known by its whole IP, and exists() finds "ip_____name"
		ServerInstances_Manager instances = main.getServerInstancesManager();
		instances.addInstance("three", new IP_Source("10.99.0.3", 9594));
		instances.addInstance("thirty-four", new IP_Source("10.99.0.34", 9594));
		instances.disconnectedInstanceServer(new IP_Source("10.99.0.3", 9594));
		assertFalse(instances.exists("10.99.0.3_____three"));
		assertTrue(instances.exists("10.99.0.34_____thirty-four"));
	}
}
