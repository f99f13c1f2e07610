/*
 * Stand-in for a UPnP Internet gateway (a router), which this machine lacks. It answers the SSDP
 * search (M-SEARCH on 239.255.255.250:1900) of the network it runs on, serves its device
 * description, and the SOAP actions that IP_Manager.openUpnpPort / closeUpnpPort send through
 * weupnp: GetStatusInfo, GetSpecificPortMappingEntry, AddPortMapping and DeletePortMapping, keeping
 * the port mappings it is given (printed as they change).
 * Usage: java stubs/UpnpGatewayStub.java [HTTP_PORT]   (default 49152); run it inside the namespace.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers SSDP gateway searches and serves a device description plus WANIPConnection SOAP actions
 * over HTTP, keeping port mappings in memory keyed by external port and protocol.
 */
public class UpnpGatewayStub {

	static final String DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
	static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
	static final Map<String, Map<String, String>> mappings = new ConcurrentHashMap<String, Map<String, String>>();

	public static void main(String[] args) throws IOException {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 49152;
		HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		// Only this path and /ctl/IPConn get handlers; the other control, event and SCPD URLs
		// listed here are not served, unlike on a real gateway.
		http.createContext("/rootDesc.xml", exchange -> reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
				+ "<deviceType>" + DEVICE + "</deviceType><friendlyName>Gateway stand-in</friendlyName><manufacturer>stubs</manufacturer>"
				+ "<modelDescription>UPnP gateway stand-in</modelDescription><modelName>UpnpGatewayStub</modelName><modelNumber>1</modelNumber>"
				+ "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
				+ "<controlURL>/ctl/CmnIfCfg</controlURL><eventSubURL>/evt/CmnIfCfg</eventSubURL><SCPDURL>/WANCfg.xml</SCPDURL></service>"
				+ "<service><serviceType>" + SERVICE + "</serviceType><controlURL>/ctl/IPConn</controlURL>"
				+ "<eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList></device></root>"));
		http.createContext("/ctl/IPConn", UpnpGatewayStub::control);
		http.start();

		MulticastSocket ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
		System.out.println("UPnP gateway stand-in: SSDP on 1900, HTTP on " + httpPort);
		byte[] buffer = new byte[2048];
		while (true) {
			DatagramPacket search = new DatagramPacket(buffer, buffer.length);
			ssdp.receive(search);
			String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8);
			if (!text.startsWith("M-SEARCH") || !(text.contains(DEVICE) || text.contains(SERVICE) || text.contains("ssdp:all")))
				continue;
			String st = text.contains(DEVICE) ? DEVICE : SERVICE;
			byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: " + st + "\r\nUSN: uuid:gateway-stand-in::" + st
					+ "\r\nEXT:\r\nLOCATION: http://" + search.getAddress().getHostAddress() + ":" + httpPort + "/rootDesc.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
			ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
		}
	}

	static void control(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		Map<String, String> in = new HashMap<String, String>();
		Matcher m = Pattern.compile("<(New\\w+)>([^<]*)</\\1>").matcher(body);
		while (m.find())
			in.put(m.group(1), m.group(2));
		String key = in.get("NewExternalPort") + "/" + in.get("NewProtocol");
		String out = "";
		if (action.equals("GetStatusInfo")) {
			// Fixed status: always Connected with uptime 1, unlike a real gateway, which reports
			// its actual state.
			out = "<NewConnectionStatus>Connected</NewConnectionStatus><NewLastConnectionError>ERROR_NONE</NewLastConnectionError><NewUptime>1</NewUptime>";
		} else if (action.equals("AddPortMapping")) {
			// Replaces any entry with the same key and never expires it, whereas a UPnP gateway
			// drops a mapping once its lease runs out.
			mappings.put(key, in);
			System.out.println("MAPPED " + key + " -> " + in.get("NewInternalClient") + ":" + in.get("NewInternalPort") + " (" + in.get("NewPortMappingDescription") + ")");
		} else if (action.equals("GetSpecificPortMappingEntry") || action.equals("DeletePortMapping")) {
			Map<String, String> mapping = action.equals("DeletePortMapping") ? mappings.remove(key) : mappings.get(key);
			if (mapping == null) {
				fault(exchange, 714, "NoSuchEntryInArray");
				return;
			}
			if (action.equals("DeletePortMapping"))
				System.out.println("UNMAPPED " + key);
			else
				for (String field : new String[] { "NewInternalPort", "NewInternalClient", "NewEnabled", "NewPortMappingDescription", "NewLeaseDuration" })
					out += "<" + field + ">" + mapping.get(field) + "</" + field + ">";
		} else {
			fault(exchange, 401, "Invalid Action");
			return;
		}
		reply(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + out + "</u:" + action + "Response>"));
	}

	static void fault(HttpExchange exchange, int code, String description) throws IOException {
		reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
				+ description + "</errorDescription></UPnPError></detail></s:Fault>"));
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
