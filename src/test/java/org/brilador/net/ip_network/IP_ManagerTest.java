/*
 * Drives the IP_Manager networking library end to end over real sockets: UDP servers with and
 * without splitting, plain, cached and throttled UDP clients, broadcasts, TCP lines and loss
 * callbacks, OSC typed arguments, address helpers, UPnP mapping against a gateway process run from
 * stubs, and the example chat server and client. Messages are collected by a Recorder, whose queue
 * lets a test wait for one expected line and skip duplicates. The chat helpers use raw
 * DatagramSockets, binding each client 1000 ports above its inbox so the server's reply port is
 * known.
 */
package org.brilador.net.ip_network;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import moca.client.connection.DeviceClientTest;

import org.brilador.net.ip_network.examples.MessagingClient;
import org.brilador.net.ip_network.examples.MessagingServeur;
import org.junit.Test;

/** The networking library, run inside the test's own network namespace. */
public class IP_ManagerTest {

	/** Records each message as "command [args]", and its sender's IP. */
	static class Recorder implements IP_Analyser {
		/**
		 * Each message becomes one string, the command and then Arrays.toString of its arguments,
		 * so a test compares a whole message with one equals.
		 */
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		/**
		 * Vector's synchronized methods let the server's thread append while the test reads.
		 */
		final List<Object> args = new Vector<Object>();
		final List<String> sources = new Vector<String>();
		@Override
		public void messageReceveid(IP_Source source, String mess, Object... args) {
			this.args.addAll(Arrays.asList(args));
			sources.add(source.getIp());
			messages.add(mess + " " + Arrays.toString(args));
		}
		/** Waits for the message, passing over others (a broadcast may arrive once per subnet). */
		void await(String expected) throws InterruptedException {
			// Each poll waits up to 5 seconds; a null means the message never came, and the assert
			// names which one.
			for (String m = ""; !m.equals(expected);)
				assertNotNull("waiting for " + expected, m = messages.poll(5, TimeUnit.SECONDS));
		}
	}

	static int freePort() throws Exception {
		// The socket is closed on return, so the port is released for the caller to bind.
		try (DatagramSocket s = new DatagramSocket()) {
			return s.getLocalPort();
		}
	}

	@Test
	public void udpClientsServersSplittingAndBroadcast() throws Exception {
		Recorder plain = new Recorder(), split = new Recorder();
		IP_Server plainServer = IP_Manager.UDP_createServer(0, plain);
		UDP_Server splitServer = (UDP_Server) IP_Manager.UDP_createServer(0, split);
		splitServer.enableSplitting(true);
		// A plain server gets the command and its arguments joined by spaces as one message with
		// no arguments.
		IP_Manager.UDP_createClient("127.0.0.1", plainServer.getLocalPort()).send("hello", 1, "x");
		plain.await("hello 1 x []");
		// Splitting cuts at each space, so the double space yields an empty argument between 3 and
		// x.
		IP_Manager.UDP_createClient("127.0.0.1", splitServer.getLocalPort()).send("play 3  x");
		split.await("play [3, , x]");

		IP_Manager.UDP_createBroadcastClient(splitServer.getLocalPort()).send("PLOP", 2);
		split.await("PLOP [2]");
		IP_Manager.broadcastUDP(plainServer.getLocalPort(), "first");
		plain.await("first []");
		IP_Manager.broadcastUDP(splitServer.getLocalPort(), "second");
		split.await("second []");

		// With true, the same call returns the same cached instance, while false gives a different
		// client; its messages arrive with ";\n" appended.
		IP_Client pd = IP_Manager.UDP_createClient("127.0.0.1", plainServer.getLocalPort(), true);
		assertNotSame(pd, IP_Manager.UDP_createClient("127.0.0.1", plainServer.getLocalPort(), false));
		assertSame(pd, IP_Manager.UDP_createClient("127.0.0.1", plainServer.getLocalPort(), true));
		pd.send("pd");
		plain.await("pd;\n []");

		UDP_PlainClient throttled = new UDP_PlainClient("127.0.0.1", plainServer.getLocalPort());
		// With a 10 s MinDuration, a second send with the same second argument soon after is not
		// delivered, while one with a different value is.
		throttled.MinDuration = 10000;
		throttled.send("a", 0);
		throttled.send("dropped", 0);
		throttled.send("c", 1);
		plain.await("a []");
		plain.await("c []");
		// The pause gives a dropped message time to arrive before its absence is checked.
		Thread.sleep(300);
		assertFalse(plain.messages.contains("dropped []"));
		for (String ip : split.sources)
			assertTrue(IP_Manager.isOneOfMyIPs(ip));

		// each address broadcasts with its own prefix: scripts/second-host.sh gives 10.99.0.1/16
		if (System.getenv("MOCA_SECOND_HOST") != null) {
			List<String> targets = new Vector<String>();
			for (IP_Client c : ((UDP_BroadcastClient) IP_Manager.UDP_createBroadcastClient(1)).clients)
				targets.add(c.getIP());
			assertTrue(targets.toString(), targets.contains("10.99.255.255"));
		}
	}

	@Test
	public void tcpLinesReachTheAnalyserAndLostConnectionsAreReported() throws Exception {
		Recorder recorder = new Recorder();
		int port = freePort();
		// The loop below waits until the server listens before the first client connects.
		TCP_Server server = (TCP_Server) IP_Manager.TCP_createServer(port, recorder);
		while (!server.isConnected())
			Thread.sleep(20);
		final BlockingQueue<String> lost = new LinkedBlockingQueue<String>();
		IP_Client client = IP_Manager.TCP_createClient("127.0.0.1", port, () -> lost.add("client"));
		// Over TCP the server delivers each line whole as the command, so the arguments show as
		// text with none split off.
		client.send("line", 1, 2.5);
		client.send("second line");
		recorder.await("line 1 2.5 []");
		recorder.await("second line []");
		for (int i = 0; i < 49; i++)
			IP_Manager.TCP_createClient("127.0.0.1", port, () -> lost.add("client"));
		// Waits until all 50 connections are accepted, so close() has every socket to shut and
		// each client's callback fires once.
		while (server.socks.size() < 50)
			Thread.sleep(20);
		// each closed client removes itself from the list that close() goes through
		assertTrue(server.close());
		for (int i = 0; i < 50; i++)
			assertEquals("client", lost.poll(5, TimeUnit.SECONDS));

		try (ServerSocket taken = new ServerSocket(0)) {
			// The open ServerSocket holds the port, so binding fails and the server's callback
			// reports it.
			IP_Manager.TCP_createServer(taken.getLocalPort(), recorder, () -> lost.add("server"));
			assertEquals("server", lost.poll(5, TimeUnit.SECONDS));
			// Nothing listens on a fresh free port: the client stays unconnected, and send must
			// not throw.
			IP_Client refused = IP_Manager.TCP_createClient("127.0.0.1", freePort());
			assertFalse(refused.isConnected());
			refused.send("nothing");
		}
	}

	@Test
	public void udpServerOutlivesAnalyserErrorsAndFreesItsPortOnClose() throws Exception {
		Recorder recorder = new Recorder();
		// The analyser throws on every boom, and twenty of them must not stop the server from
		// delivering hello.
		IP_Server server = IP_Manager.UDP_createServer(0, (source, mess, args) -> {
			if (mess.equals("boom"))
				throw new IllegalStateException(mess);
			recorder.messageReceveid(source, mess, args);
		});
		IP_Client client = IP_Manager.UDP_createClient("127.0.0.1", server.getLocalPort());
		for (int i = 0; i < 20; i++)
			client.send("boom");
		client.send("hello");
		recorder.await("hello []");
		assertTrue(server.close());
		// Once closed, the port can be bound again; waitFor retries until binding works.
		DeviceClientTest.waitFor(() -> { try (DatagramSocket again = new DatagramSocket(server.getLocalPort())) { return true; } catch (Exception e) { return false; } });
	}

	@Test
	public void oscMessagesKeepTheirArgumentsThroughTheStarListener() throws Exception {
		Recorder recorder = new Recorder();
		IP_Server server = IP_Manager.OSC_createServer(0, recorder);
		// OSC carries typed arguments: the int, the float and both strings, the empty one
		// included, come back as given, while the double 2.5 arrives as the float 2.5f.
		IP_Manager.OSC_createClient("127.0.0.1", server.getLocalPort()).send("/synth/play", 7, 2.5, 0.25f, "vélo", "");
		recorder.await("/synth/play [7, 2.5, 0.25, vélo, ]");
		assertEquals(Arrays.asList(7, 2.5f, 0.25f, "vélo", ""), recorder.args);

		IP_Server other = IP_Manager.OSC_createServer(0, recorder);
		IP_Manager.broadcastOSC(server.getLocalPort(), "/first");
		recorder.await("/first []");
		IP_Manager.broadcastOSC(other.getLocalPort(), "/second", "abc");
		recorder.await("/second [abc]");
		for (String ip : recorder.sources)
			assertTrue(IP_Manager.isOneOfMyIPs(ip));
	}

	@Test
	public void addressHelpers() throws Exception {
		String me = IP_Manager.getMyLocalIP();
		// getMyIP lists only IPv4 addresses outside 127., and getMyLocalIP is its first entry.
		assertEquals(IP_Manager.getMyIP().get(0), me);
		for (String ip : IP_Manager.getMyIP())
			assertFalse(ip.startsWith("127.") || ip.contains(":"));
		assertTrue(IP_Manager.isOneOfMyIPs(me));
		assertTrue(IP_Manager.isOneOfMyIPs("127.0.0.1"));
		assertFalse(IP_Manager.isOneOfMyIPs("192.0.2.1"));
		String[] blocks = me.split("\\.");
		assertEquals(me, IP_Manager.getMyIPOnNetwork(new IP_Source(blocks[0] + "." + blocks[1] + "." + blocks[2] + ".200", 1)));
		assertNull(IP_Manager.getMyIPOnNetwork(new IP_Source("192.0.2.1", 1)));
		assertTrue(IP_Manager.ping("127.0.0.1", 1000));
		assertTrue(IP_Manager.ping(me));
		assertEquals(InetAddress.getLocalHost().getHostName(), IP_Manager.getHostName());
	}

	@Test
	public void upnpPortOpenedThenClosedOnTheGatewayStandIn() throws Exception {
		// Runs stubs/UpnpGatewayStub.java in a separate JVM through the source launcher, listening
		// on 49152; the loop waits up to 10 seconds for it to accept connections.
		Process gateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/UpnpGatewayStub.java", "49152").inheritIO().start();
		try {
			for (int i = 0; i < 100; i++)
				try (Socket s = new Socket("127.0.0.1", 49152)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			List<String> found = new Vector<String>();
			// The callback receives the gateway found. A mapping is made once: opening 7777 again
			// fails, closing it succeeds once, and a TCP close fails because the mapping was UDP.
			assertTrue(IP_Manager.openUpnpPort(7777, IP_Manager.UDP, g -> found.add(g.getModelName())));
			assertEquals(Arrays.asList("UpnpGatewayStub"), found);
			assertFalse(IP_Manager.openUpnpPort(7777, IP_Manager.UDP, null));
			assertTrue(IP_Manager.closeUpnpPort(7777, IP_Manager.UDP));
			assertFalse(IP_Manager.closeUpnpPort(7777, IP_Manager.UDP));
			assertFalse(IP_Manager.closeUpnpPort(7777, IP_Manager.TCP));

			// the chat client's reply port stays mapped while its window is open
			Thread chat = new Thread(() -> MessagingClient.main(new String[0]));
			chat.start();
			answer("localhost");
			answer("carol");
			chat.join(20000);
			// The private static client field is read by reflection, and closing its output port
			// minus 1000 succeeds only if that port was mapped.
			Field client = MessagingClient.class.getDeclaredField("client");
			client.setAccessible(true);
			assertTrue(IP_Manager.closeUpnpPort(((UDP_Client) client.get(null)).getOutputPort() - 1000, IP_Manager.UDP));
		} finally {
			gateway.destroy();
		}
	}

	@Test
	public void chatServerConnectsClientsAndRelaysWhatTheySay() throws Exception {
		System.setProperty("messaging.ping", "127.0.0.1");
		MessagingServeur.main(new String[0]);
		DatagramSocket alice = chatClient(), bob = chatClient();
		DatagramSocket aliceIn = inbox(alice), bobIn = inbox(bob);
		say(alice, "connect alice");
		// The list sent to a new client names those already connected: none for alice, alice for
		// bob.
		assertEquals("list Connected\\_:\\_", receive(aliceIn));
		say(bob, "connect bob");
		assertEquals("join bob", receive(aliceIn));
		assertEquals("list Connected\\_:\\_alice\\_,", receive(bobIn));
		say(bob, "say bob hello\\_all");
		assertEquals("add bob hello\\_all", receive(aliceIn));
		assertEquals("add bob hello\\_all", receive(bobIn));
		// Once bob disconnects, alice's message reaches only alice, and bob's inbox must stay
		// silent for 300 ms.
		say(bob, "disconnect bob");
		say(alice, "say alice bye");
		assertEquals("add alice bye", receive(aliceIn));
		bobIn.setSoTimeout(300);
		try {
			receive(bobIn);
			fail();
		} catch (java.net.SocketTimeoutException e) {
		}
	}

	/** Answers the next input dialog with text. */
	static void answer(String text) throws Exception {
		// Tries up to 100 times, 100 ms apart, sleeping in the loop's update step, and takes the
		// first showing JDialog as an option pane.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// The pane is changed on the Swing event thread, and the wait for the dialog
					// to close lets the next answer find the next dialog.
					SwingUtilities.invokeAndWait(() -> { pane.setInputValue(text); pane.setValue(JOptionPane.OK_OPTION); });
					while (w.isShowing())
						Thread.sleep(20);
					return;
				}
		fail("no dialog");
	}

	/** A client socket whose port is 1000 above a free one: the chat server answers a local client 1000 ports below. */
	static DatagramSocket chatClient() throws Exception {
		// freePort checks only the lower port, so the loop retries until the port 1000 above binds
		// as well.
		while (true) {
			int port = freePort();
			try {
				return new DatagramSocket(port + 1000);
			} catch (Exception e) {
			}
		}
	}

	static DatagramSocket inbox(DatagramSocket client) throws Exception {
		// Bound 1000 below the client, where the server replies, with a 5-second timeout so a
		// missing reply fails.
		DatagramSocket in = new DatagramSocket(client.getLocalPort() - 1000);
		in.setSoTimeout(5000);
		return in;
	}

	static void say(DatagramSocket client, String text) throws Exception {
		// Every request goes to the chat server's UDP port 6800 on the local host.
		client.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName("127.0.0.1"), 6800));
	}

	static String receive(DatagramSocket in) throws Exception {
		// A reply longer than 1000 bytes would be cut to the buffer.
		DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
		in.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}
}
