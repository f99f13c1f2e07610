/*
 * Runs HTTP_Interface's post, get, postToString and postFile against a local echo server whose
 * reply is the request line and then the raw body, so each assertion shows exactly what was sent.
 * Once the server stops, the same calls show their error results: a fixed string or null. Also
 * checks that main prints its status request and that open passes a valid URL and target to the
 * applet context.
 */
package org.brilador.http_interface;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.JApplet;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** HTTP calls against a server of the test's own on localhost, which answers with what it got. */
public class HTTP_InterfaceTest {

	/**
	 * Port 0 lets the system pick a free port, and ISO-8859-1 maps each byte to one char, so
	 * binary bodies come back unchanged.
	 */
	static HttpServer echoServer(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1")).getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String read(DataInputStream in) throws Exception {
		return new String(in.readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void parametersGoInTheQueryOrTheBody() throws Exception {
		HttpServer server = echoServer(0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
		try {
			HTTP_Parameter a = new HTTP_Parameter("a", "1 2", false), b = new HTTP_Parameter("b", "x&y", true),
					c = new HTTP_Parameter("c", "é", false), d = new HTTP_Parameter("d", "z", true);
			// Parameters built with false go in the query and those with true in the body; values
			// are URL-encoded, a space as +, é as its UTF-8 bytes %C3%A9 and & as %26.
			assertEquals("POST /api?a=1+2&c=%C3%A9\nb=x%26y&d=z\n", HTTP_Interface.postToString(url, a, b, c, d));
			assertEquals("POST /api\n\n", HTTP_Interface.postToString(url));
			assertEquals("POST /api?a=1+2\nd=z\n", read(HTTP_Interface.post(url, a, d)));
			// get sends only query parameters, so b, a body parameter, is left out.
			assertEquals("GET /api?c=%C3%A9\n", read(HTTP_Interface.get(url, c, b)));
			byte[] content = { 0, 1, (byte) 200, 'x' };
			// The echoed body shows postFile sending a Content-Type line and blank lines before
			// the raw bytes, byte 200 included.
			assertEquals("POST /api\nContent-Type: image/png\n\n\n" + new String(content, "ISO-8859-1"),
					read(HTTP_Interface.postFile(url, "image/png", content)));
			File file = File.createTempFile("upload", ".txt");
			Files.write(file.toPath(), "file content".getBytes());
			assertEquals("POST /api\nContent-Type: text/plain\n\n\nfile content", read(HTTP_Interface.postFile(url, "text/plain", file)));
		} finally {
			server.stop(0);
		}
		// With the server stopped the connection fails: postToString returns this text, and the
		// stream methods return null.
		assertEquals("error occured", HTTP_Interface.postToString(url, new HTTP_Parameter("a", "1", true)));
		assertNull(HTTP_Interface.post(url));
		assertNull(HTTP_Interface.get(url));
		assertNull(HTTP_Interface.postFile(url, "text/plain", new File("no such file")));
	}

	@Test
	public void mainPrintsTheLocalStatus() throws Exception {
		// main asks the fixed local port 54326 for /status and prints the response code followed
		// by the body.
		HttpServer server = echoServer(54326);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			HTTP_Interface.main(new String[0]);
		} finally {
			System.setOut(out);
			server.stop(0);
		}
		assertEquals("Response code: 200\nGET /status\n\n", printed.toString());
	}

	@Test
	public void openAsksTheAppletsBrowserToShowTheDocument() throws Exception {
		List<String> shown = new Vector<String>();
		// The applet's host, a browser, is not here: a stand-in context records what it is asked to show.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletContext.class },
				(proxy, method, args) -> shown.add(method.getName() + " " + args[0] + " " + args[1]));
		JApplet applet = new JApplet() {
			@Override
			public AppletContext getAppletContext() {
				return context;
			}
		};
		HTTP_Interface.open(applet, "http://localhost/page.html", "_blank");
		// A string that is not a URL leads to no showDocument call, so only the first call is
		// recorded.
		HTTP_Interface.open(applet, "not a url", "_self");
		assertEquals(List.of("showDocument http://localhost/page.html _blank"), shown);
		assertEquals(new URL("http://localhost/page.html").toString(), shown.get(0).split(" ")[1]);
	}
}
