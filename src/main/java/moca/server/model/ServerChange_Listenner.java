/*
 * Callback contract through which the server reports device, status, server-list and knowledge
 * changes.
 */
package moca.server.model;

import java.util.Vector;

import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.Knowledge;

public interface ServerChange_Listenner 
{
	public void deviceConnected(boolean self_client,Device d);
	public void deviceDisconnected(Device d);
	public void setServerStatus(int serverStatus);
	public void setServerMessage(String message);
	/**
	 * Receives the local host name first, then each known instance's IP followed by its name.
	 */
	public void setServersList(Vector<String> msg);
	public void newKnowledge(Knowledge k);
}
