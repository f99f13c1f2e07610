/*
 * Callbacks for when a link connects, disconnects, or its list of connected devices changes.
 */
package moca.thrift.utils;

public interface DSA_ConnectionListener {
	public void dsa_connected();
	public void dsa_disconnected();
	public void connected_devices_updated();
}
