package org.brilador.http_interface;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One named value, sent either in the query string (GET) or in the POST body.
 */
public class HTTP_Parameter {
	String name;
	String value;
	boolean post;

	public HTTP_Parameter(String name, String value, boolean post) {
		this.name = name;
		this.value = value;
		this.post = post;
	}

	/** Returns query with this parameter appended when it goes in the query string. */
	public String addGET(String query) {
		return post ? query : append(query);
	}

	/** Returns body with this parameter appended when it goes in the POST body. */
	public String addPOST(String body) {
		return post ? append(body) : body;
	}

	private String append(String s) {
		return (s.length() > 0 ? s + "&" : "") + URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
