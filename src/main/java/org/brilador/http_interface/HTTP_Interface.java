/*
 * Static helpers that make HTTP requests through HttpURLConnection. postToString, post and get
 * build a query string by passing it through each HTTP_Parameter's addGET in order, and the two
 * POST helpers build a body the same way with addPOST. postToString reads the whole reply as text
 * and turns any failure into "error occured". The other helpers hand back the raw response stream,
 * or null on failure. postFile loads a file into memory and passes it to the byte-array overload,
 * which writes a Content-Type line and the raw bytes into the request body.
 */
package org.brilador.http_interface;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JApplet;

public class HTTP_Interface {
	public static String postToString(String url_address,HTTP_Parameter...parameters) {
		
		try {
			String res = ""; 
			URL url;
			HttpURLConnection connection;
			
			String GETS = "";
			// Each addGET receives the string built so far and returns the extended string, so
			// parameter order is kept.
			for(HTTP_Parameter prm : parameters)
				GETS = prm.addGET(GETS);
			
			// "?" is added only when some parameter contributed: GETS "a=1" gives url_address?a=1,
			// and an empty GETS leaves the address unchanged.
			url = new URL(url_address+((GETS.length()>0)?"?"+GETS:""));
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// The body can only be written after output is enabled.
			connection.setDoOutput(true);
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			String POST = "";
			for(HTTP_Parameter prm : parameters)
				POST = prm.addPOST(POST);
			
			out.println(POST);
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			
			// readLine drops line endings, and each line is joined back with "\n", so any
			// non-empty reply ends in "\n".
			for (String str; (str = in.readLine()) != null;)
				res+=str+"\n"; 
				in.close();
				if(res.equals("Connection refused: connect"))
					res = "error occured";
				
				
				return res;
		} catch (Exception e) {
			// getInputStream throws for error statuses, so those also end up here.
			return "error occured";
		}
		
		
	}
	public static DataInputStream postFile(String url_address, String content_type, File file){ 
		

		// The file stream is closed on every path out, including the return.
		try (FileInputStream fis = new FileInputStream(file)) {

			DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
			// The buffer is sized from available() and filled by a single read before being posted
			// through the byte-array overload.
			byte[] table = new byte[dis.available()];
			dis.read(table);
			return HTTP_Interface.postFile(url_address, content_type, table);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static DataInputStream postFile(String url_address, String content_type, byte[] content) {
		try {
			

		
		URL url;
		HttpURLConnection connection;
		
		url = new URL(url_address);
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		OutputStream ds = connection.getOutputStream();
		PrintWriter out = new PrintWriter(ds);
		// This line goes into the request body, not into the HTTP headers, and is followed by
		// blank lines before the content.
		out.println("Content-Type: "+content_type+"\n\n"); 
		// the header must reach the stream before the raw content
		out.flush();
		
		ds.write(content); 

		// Closing the writer also closes ds, which ends the body before the response is read.
		out.close(); 
		// The caller owns the returned stream and must close it.
		return new DataInputStream(connection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null; 
	}
	public static DataInputStream post(String url_address,HTTP_Parameter...parameters) {
		
		try {
			URL url;
			HttpURLConnection connection;
			
			String GETS = "";
			for(HTTP_Parameter prm : parameters)
				GETS = prm.addGET(GETS);
			
			url = new URL(url_address+((GETS.length()>0)?"?"+GETS:""));
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			String POST = "";
			for(HTTP_Parameter prm : parameters)
				POST = prm.addPOST(POST);
			
			out.println(POST);
			out.close();
			// The response stream is returned unread, and the caller must close it.
			return new DataInputStream(connection.getInputStream());

		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

		
		
		
		
	}
	public static DataInputStream get(String url_address,HTTP_Parameter...parameters) {

		
		

		try {
			URL url;
			HttpURLConnection connection;
			
			String GETS = "";
			for(HTTP_Parameter prm : parameters)
				GETS = prm.addGET(GETS);
			
			url = new URL(url_address+((GETS.length()>0)?"?"+GETS:""));
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			// getResponseCode sends the request and waits for the status line, and getInputStream
			// then throws for error statuses, which makes the method return null.
			System.out.println("Response code: " + connection.getResponseCode());
			DataInputStream ds = new DataInputStream(connection.getInputStream());
			
			return ds;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return null;
	}
	public static void open(JApplet applet,String url,String target){
		try {
			URL recup = new URL(url);
			// The target names the frame or window to use, for example "_blank"; a failure is only
			// printed.
			applet.getAppletContext().showDocument(recup,target); 
			}catch(Exception e) {System.out.println("Navigation Failed "+e.getMessage()); }

	}
	public static void main(String[] args) {
		//example of get use -> retrieve informations from localhost server
		InputStream input_stream = HTTP_Interface.get("http://localhost:54326/status");
		if(input_stream == null) {
			System.out.println("error occured");
			return;
		}
		
		BufferedReader in = new BufferedReader(new InputStreamReader(input_stream));
		String res = ""; 
		try {
			String str = "";
			for (; (str = in.readLine()) != null;)
				res+=str+"\n"; 
			if(res.equals("Connection refused: connect"))
				res = "error occured";
			
			System.out.println(res);
		} catch (IOException e) { 
			e.printStackTrace();
		}
		
		
		
	}

}
