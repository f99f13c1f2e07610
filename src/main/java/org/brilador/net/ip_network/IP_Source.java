package org.brilador.net.ip_network;

/**
 * The sender of a received message: its IP address and port.
 */
public class IP_Source{
	private String ip;
	private int port;

	public IP_Source(String ip, int port){
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The four parts of the address: "10.0.0.12" gives {"10","0","0","12"}.
	 */
	public String[] getIpBlocks() {
		return ip.split("\\.");
	}
}
