/*
 * Starts the server from a copy of the shipped configuration and checks that it answers a UDP ping
 * and a Thrift call and that a second instance started with the same configuration refuses to run.
 * The config helper, also used by the other server tests, writes the copy into a new temporary
 * folder and can drop elements from it, which the second test uses to check that an incomplete
 * configuration is refused. The field helper reads private state by reflection.
 */
package moca.server.main;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import moca.server.model.ServerConfiguration;
import moca.thrift.generated_class.ServerSideRPC;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.junit.Test;

/** The server's start: from a configuration in a temporary folder, as MOCA_DSA_Main.main does. */
public class ServerStartTest {

	/** Copies the shipped configuration into a temporary folder, without the elements named. */
	public static String config(String... without) throws Exception {
		// The path is relative, so the tests must run from the project root.
		String xml = new String(Files.readAllBytes(Paths.get("config/server_config.xml")), "UTF-8");
		for (String element : without)
			xml = xml.replaceAll("<" + element + " [^>]*/>", "");
		Path dir = Files.createTempDirectory("moca");
		Path file = dir.resolve("server_config.xml");
		Files.write(file, xml.getBytes("UTF-8"));
		return file.toString();
	}

	public static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void startedServerAnswersPingAndThriftAndRefusesASecondStart() throws Exception {
		String path = config();
		MOCA_DSA_Main.main(new String[] { path });

		DatagramSocket socket = new DatagramSocket();
		// Without the timeout a server that never replies would block receive for good; with it,
		// receive throws after five seconds.
		socket.setSoTimeout(5000);
		// The ping carries the port of the socket that waits for the reply.
		byte[] ping = ("/NEW_DEVICE " + socket.getLocalPort()).getBytes();
		socket.send(new DatagramPacket(ping, ping.length, InetAddress.getByName("127.0.0.1"), 9589));
		DatagramPacket reply = new DatagramPacket(new byte[100], 100);
		socket.receive(reply);
		assertEquals("/WELCOME_NEW_DEVICE 9590", new String(reply.getData(), 0, reply.getLength()));

		TSocket transport = new TSocket("127.0.0.1", 9590);
		transport.open();
		ServerSideRPC.Client client = new ServerSideRPC.Client(new TBinaryProtocol(new TFramedTransport(transport)));
		assertTrue(client.getAvailableDeviceList().isEmpty());
		transport.close();

		MOCA_DSA_Main second = new MOCA_DSA_Main(path);
		// The refused instance is left without a knowledge manager, and its status bar explains
		// why.
		assertNull(second.getKnowledgeManager());
		assertEquals("Another instance is already running.", field(field(field(second, "ihm"), "statusBar"), "message"));
	}

	@Test
	public void configurationLackingAnElementIsNotLoaded() throws Exception {
		try {
			new ServerConfiguration(config("server_tcp_link"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Configuration not loaded", e.getMessage());
		}
		// A failed load writes an error log in the working directory; it is removed so that later
		// runs start clean.
		new File("server_error_log.txt").delete();
	}
}
