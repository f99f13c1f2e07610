/*
 * Stand-in for the PHP storage API behind PERSISTANT_BASE_URL_POST and PERSISTANT_BASE_URL_GETALL,
 * which is not part of this project. It serves /MOCA/post.php (a form with device, name, content:
 * stores one record) and /MOCA/getAll.php (every record: an id, the device, the name and the content,
 * each field followed by "<moca_line_break />"), keeping the records in a file.
 * Usage: java stubs/PersistenceStub.java PORT [RECORDS_FILE]   (default file: ./moca_records.txt)
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PersistenceStub {

	static final String BREAK = "<moca_line_break />";

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path records = Paths.get(args.length > 1 ? args[1] : "moca_records.txt");
		if (!Files.exists(records))
			Files.createFile(records);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/MOCA/post.php", exchange -> {
			Map<String, String> form = parseForm(exchange.getRequestBody());
			synchronized (PersistenceStub.class) {
				long id = Files.readString(records).split(BREAK).length / 4 + 1;
				String record = id + BREAK + form.get("device") + BREAK + form.get("name") + BREAK + form.get("content") + BREAK;
				Files.writeString(records, record, StandardOpenOption.APPEND);
				reply(exchange, "stored " + id);
			}
		});
		server.createContext("/MOCA/getAll.php", exchange -> {
			exchange.getRequestBody().readAllBytes();
			reply(exchange, Files.readString(records));
		});
		server.start();
		System.out.println("Persistence stand-in on port " + port + ", records in " + records.toAbsolutePath());
	}

	static Map<String, String> parseForm(InputStream body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
