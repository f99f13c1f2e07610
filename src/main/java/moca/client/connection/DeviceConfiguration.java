/*
 * Loads a device's alias, ports and icon path from an XML file, and holds the mutable connection
 * state that DeviceClient shares across threads. call() builds a one-shot asynchronous Thrift
 * client to the server from the current IP and port. getIcon turns the icon image into a flat list
 * of integers that is cached after the first call.
 */
package moca.client.connection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.ServerSideRPC;
import moca.thrift.utils.ThriftUtils;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TNonblockingSocket;
import org.brilador.libs.XML_Utils;
import org.jdom.Element;

public class DeviceConfiguration {

	/**
	 * Volatile because DeviceClient polls it in a loop while a UDP handler sets it; null means no
	 * server is known, as -1 does for the port.
	 */
	public volatile String SERVER_THRIFT_IP = null;
	public int 	  SERVER_THRIFT_CLIENT_PORT = -1;
	
	public String ALIAS      = null;
	public String ICON_PATH  = null;
	
	/**
	 * The constructor either overwrites every value in this block or throws, so these defaults
	 * never reach callers.
	 */
	public int SERVERS_PING_PORT  = 9590;
	public int DEVICE_PONG_PORT   = 10400;
	public int DEVICE_THRIFT_PORT = 10500;

	public Device DEVICE = null;
	
	public DeviceConfiguration(String path){
		Element config = XML_Utils.readXMLDocument(path).getRootElement();
		try{
			ALIAS 			= config.getChild("alias").getAttributeValue("name");
			SERVERS_PING_PORT 	= Integer.valueOf(config.getChild("servers_ping_input").getAttributeValue("protocol_port"));
			String port		= config.getChild("device_pong_input").getAttributeValue("protocol_port");
			// "auto" in any letter case becomes 0; DeviceClient then replaces it with the port its
			// server returns.
			DEVICE_PONG_PORT 	= port.toLowerCase().equals("auto") ? 0 : Integer.valueOf(port);
			port 			= config.getChild("device_thrift_input").getAttributeValue("protocol_port");
			DEVICE_THRIFT_PORT 	= port.toLowerCase().equals("auto") ? 0 : Integer.valueOf(port);
			ICON_PATH       = config.getChild("icon").getAttributeValue("path");
		}catch (Exception e) {
			try (PrintStream log = new PrintStream("./device_error_log.txt")) {
				e.printStackTrace(log);
				System.err.println("Error occured. Check 'device_error_log.txt'.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			throw new RuntimeException("Configuration not loaded");
		}
	}
	/** A client to the server for one call: its socket is closed once that call is over. */
	public ServerSideRPC.AsyncClient call() {
		try {
			// Uses the IP and port as they are at this moment; on any failure the error is printed
			// and null is returned.
			final TNonblockingSocket transport = new TNonblockingSocket(SERVER_THRIFT_IP, SERVER_THRIFT_CLIENT_PORT);
			return new ServerSideRPC.AsyncClient(
					new TBinaryProtocol.Factory(),
					ThriftUtils.clientManager(),
					transport) {
				protected void onComplete() { super.onComplete(); transport.close(); }
				protected void onError(Exception e) { super.onError(e); transport.close(); }
			};
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	List<Integer> icon_pixels = null;
	/**
	 * The result is cached after the first call, even when it is empty because the file is missing
	 * or could not be read. Layout: width, height, channel count (3 or 4), then for each pixel in
	 * row order bits 0–7, 8–15 and 16–23 of the getRGB value, plus bits 24–31 when the image has
	 * alpha. A 2×1 image without alpha gives 3 + 2×3 = 9 entries.
	 */
	public List<Integer> getIcon(){
		if(icon_pixels != null)
			return icon_pixels;
		icon_pixels = new Vector<Integer>();
		File path = new File(ICON_PATH);
		if(path.exists() == false) 
			return icon_pixels;
		try {
			BufferedImage pic = ImageIO.read(path);
			icon_pixels.add(pic.getWidth());
			icon_pixels.add(pic.getHeight());
			boolean hasAlpha = pic.getColorModel().hasAlpha();
			icon_pixels.add(hasAlpha? 4 : 3);
			for(int y = 0 ; y < pic.getHeight() ; y++){
				for(int x = 0 ; x < pic.getWidth() ; x++){
					int rgba = pic.getRGB(x, y);
					int red    = (rgba >> 0) 	& 0xFF;
					int green  = (rgba >> 8) 	& 0xFF;
					int blue   = (rgba >> 16) 	& 0xFF;
					int alpha  = (rgba >> 24) 	& 0xFF;
					icon_pixels.add(red);
					icon_pixels.add(green);
					icon_pixels.add(blue);
					if(hasAlpha)
						icon_pixels.add(alpha);
				}
			}
		} catch (IOException e) {
			System.err.println("Icon could not be read : " + e.getMessage());
		}
		return icon_pixels;
	}
}
