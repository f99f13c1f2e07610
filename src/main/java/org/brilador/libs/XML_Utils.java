package org.brilador.libs;

import java.io.File;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class XML_Utils{

	/**
	 * Parses the XML file at path. Throws a RuntimeException naming the path when it cannot be read.
	 */
	public static Document readXMLDocument(String path) {
		try {
			return new SAXBuilder().build(new File(path));
		} catch (Exception e) {
			throw new RuntimeException("XML document not loaded : " + path + " (" + e.getMessage() + ")");
		}
	}
}
