package org.brilador.libs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ReadableDocument{

	/**
	 * The whole content of a text file (UTF-8).
	 */
	public static String getAsString(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}
}
