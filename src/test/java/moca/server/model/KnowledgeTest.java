/*
 * Runs one server with three devices and a persistence process to check how the server stores
 * knowledge. A newer identifier replaces a stored item and an older one does not; filters work by
 * source and by name pattern; updates reach only the devices that should get them; and only items
 * stored with the persist flag set reach a second server started later. Devices a and b are never
 * connected; they only appear as the sources of stored items.
 */
package moca.server.model;

import static moca.client.connection.DeviceClientTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

import org.junit.Test;

/** Knowledge stored on the server: replaced by newer identifiers, filtered, pushed to subscribers and persisted. */
public class KnowledgeTest {

	/**
	 * Content longer than 100 characters is replaced by its length: big has 5 + 300000 + 6 =
	 * 300011 characters, so it shows as "B/weather.today=300011". Sorting makes the comparison
	 * independent of the order the server returns.
	 */
	static List<String> names(List<Knowledge> list) {
		List<String> names = new ArrayList<String>();
		for (Knowledge k : list)
			names.add(k.source_alias + "/" + k.name + "=" + (k.xml_content.length() > 100 ? k.xml_content.length() : k.xml_content));
		names.sort(null);
		return names;
	}

	@Test
	public void storeReplaceFilterSubscribeAndPersist() throws Exception {
		File records = File.createTempFile("records", ".txt");
		// Only the path is kept, so the persistence process starts with no records file.
		records.delete();
		// The java launcher runs a .java file directly from source, passing it 8088 and the
		// records path.
		Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/PersistenceStub.java", "8088", records.getPath()).inheritIO().start();
		try {
			String config = ServerStartTest.config();
			MOCA_DSA_Main main = new MOCA_DSA_Main(config);
			ServerSideRPC.Client server = server("127.0.0.1", 9590);
			String path = deviceConfig("Reader", "auto", "auto", true);
			RecordingDevice reader = new RecordingDevice(path);
			DeviceClient readerClient = DeviceClient.start(path, reader);
			path = deviceConfig("Leaver", "auto", "auto", true);
			RecordingDevice leaver = new RecordingDevice(path);
			DeviceClient leaverClient = DeviceClient.start(path, leaver);
			// This device is not started through DeviceClient: it gets its own Thrift server on a
			// free port and is connected and subscribed by hand, with a filter that matches names
			// starting with "weather.".
			RecordingDevice weather = new RecordingDevice(path);
			Device weatherDevice = new Device(readerClient.CONFIG.DEVICE.ip, "Weather",
					ThriftUtils.startMultiThreadServer(0, new DeviceSideRPC.Processor<DeviceSideRPC.Iface>(weather)), true, "Weather", 1, "127.0.0.1");
			server.connect(weatherDevice);
			server.subscribeToUpdate(weatherDevice, new KnowledgeFilter().setName_filter("weather\\..*"));
			waitFor(() -> server.getAvailableDeviceList().size() == 3);
			// Leaver leaves before anything is stored, so it must receive no update at all.
			leaverClient.disconnect();
			waitFor(() -> server.getAvailableDeviceList().size() == 2);

			Device a = new Device("10.0.0.1", "A", 1, true, "A", 1, "x"), b = new Device("10.0.0.2", "B", 2, true, "B", 1, "x");
			// Identifiers 1, 2 and 0 in that order: 2 replaces 1 and the later 0 does not replace
			// 2, so "newer" stays.
			server.storeKnowledge(a, new Knowledge("twitter_message.1", null, "hello", 1), false);
			server.storeKnowledge(a, new Knowledge("twitter_message.1", null, "newer", 2), false);
			server.storeKnowledge(a, new Knowledge("twitter_message.1", null, "older", 0), false);
			server.storeKnowledge(b, new Knowledge("temperature", null, "12", 1), false);
			String big = "<big>" + "x".repeat(300000) + "</big>";
			// Only this item is stored with the last argument true, and it is the only one the
			// second server loads.
			server.storeKnowledge(b, new Knowledge("weather.today", null, big, 1), true);

			assertEquals(List.of("A/twitter_message.1=newer", "B/temperature=12", "B/weather.today=" + big.length()), names(server.getKnowledge(new KnowledgeFilter())));
			// "twitter.*" matches twitter_message.1 but neither of B's names.
			assertEquals(List.of("A/twitter_message.1=newer"), names(server.getKnowledge(new KnowledgeFilter().setName_filter("twitter.*"))));
			assertEquals(List.of("B/temperature=12", "B/weather.today=" + big.length()), names(server.getKnowledge(new KnowledgeFilter().setSource(b))));
			assertEquals(List.of("B/temperature=12"), names(server.getKnowledge(new KnowledgeFilter().setSource(b).setName_filter("temp.*"))));
			assertEquals("newer", main.getKnowledgeManager().rpc_accessKnowlegde(a, "twitter_message.1").xml_content);

			waitFor(() -> reader.told.contains("knowledge twitter_message.1") && weather.told.contains("knowledge weather.today"));
			// The pause gives wrongly sent updates time to arrive before the negative checks
			// below.
			Thread.sleep(300);
			assertFalse(reader.told.contains("knowledge temperature") || reader.told.contains("knowledge weather.today"));
			assertFalse(weather.told.contains("knowledge twitter_message.1"));
			assertFalse(leaver.told.toString(), leaver.told.contains("knowledge twitter_message.1"));

			// a new server, alone on other ports, loads the persistent base
			String alone = ServerStartTest.config();
			// Every quoted value of the form 95xx becomes 96xx, so "9589" becomes "9689" and
			// "9590" becomes "9690", letting the second server run beside the first.
			Files.writeString(new File(alone).toPath(), Files.readString(new File(alone).toPath()).replaceAll("\"95(\\d\\d)\"", "\"96$1\""));
			Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), "moca.server.main.MOCA_DSA_Main", alone).inheritIO().start();
			try {
				// The lambda catches the connection failure itself, because waitFor would
				// otherwise stop on the first exception.
				waitFor(() -> { try { server("127.0.0.1", 9690); return true; } catch (Exception e) { return false; } });
				assertEquals(List.of("B/weather.today=" + big.length()), names(server("127.0.0.1", 9690).getKnowledge(new KnowledgeFilter())));
			} finally {
				// The processes are destroyed in finally blocks so they do not outlive a failed
				// test.
				second.destroy();
			}
		} finally {
			stub.destroy();
			records.delete();
		}
	}
}
