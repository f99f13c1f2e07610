/*
 * Tracks connected devices in two tables keyed by "alias:ip@port": every device known across
 * instances, and the subset that connected directly to this instance. Direct connections and
 * disconnections are announced to peer instances over the intercomm link and to the direct devices
 * over Thrift. The si_ methods apply changes reported by peers and pass them on only to the direct
 * devices. A background loop pings each direct device every three seconds and runs the normal
 * disconnect path for any device whose call fails.
 */
package moca.server.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import moca.server.main.MOCA_DSA_Main;
import moca.thrift.generated_class.Device;
import moca.thrift.utils.ThriftUtils;

import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.brilador.libs.EGL_Utils;

public class DeviceList_Manager {
	
	private Hashtable<String, Device> all_devices = new Hashtable<String, Device>();
	private Hashtable<String, Device> my_devices = new Hashtable<String, Device>();
	MOCA_DSA_Main dsa_main; ServerChange_Listenner listener;
	
	public DeviceList_Manager(MOCA_DSA_Main dsa, ServerChange_Listenner svl) {
		dsa_main = dsa; listener = svl;
	}
	
	public void addNewDevice(Device d){
		String hash = d.dev_alias + ":" + d.ip + "@" + d.socket_port; 
		Device existing = all_devices.get(hash); 
		
		// A reconnect under the same key is first handled as a disconnect, and the 200 ms pause
		// separates the two notices the direct devices receive.
		if(existing != null){
			all_devices.remove(hash);
			if(listener != null) listener.deviceDisconnected(existing);
			dv_notify_disconnect_dev(existing);
			EGL_Utils.delay(200);
		}
		
		all_devices.put(hash,d);
		if(listener != null) listener.deviceConnected(true, d);
		
		// d is put into my_devices only after these notices, so on a first connection d is not
		// told about itself.
		dsa_main.getIntercomm().si_notify_new_dev(d);
		dv_notify_new_dev(d);
		
		//
		// My devices contain only devices that connected directly to this instance.
		//
		
		hash = d.dev_alias + ":" + d.ip + "@" + d.socket_port; 
		existing = my_devices.get(hash); 
		
		if(existing != null){
			my_devices.remove(hash);
			System.err.println("Already known device has connected. Something went wrong.");
		}
		
		my_devices.put(hash,d);
	}
	
	public void disconnect(Device d){
		String hash = d.dev_alias + ":" + d.ip + "@" + d.socket_port; 
		
		Device existing = all_devices.get(hash);
		// An unknown device is only logged; removal and all notifications still go ahead.
		if(existing == null) 
			ServerLog.log_error("Unknown device has disconnected. Something went wrong.");
		
		all_devices.remove(hash);
		my_devices.remove(hash);
		if(listener != null) listener.deviceDisconnected(d);
		// The device's subscriptions are dropped so that no further knowledge updates are sent to
		// it.
		dsa_main.getKnowledgeManager().removeSubscriptionsOfDevice(d);
		
		dsa_main.getIntercomm().si_notify_disconnect_dev(d);
		dv_notify_disconnect_dev(d);
	}
	
	public List<Device> getDevicesAsList(){
		return new ArrayList<Device>(all_devices.values());
	}
	
	public List<Device> getMyDevicesAsList(){
		return new ArrayList<Device>(my_devices.values());
	}

	/** Pings the directly connected devices every 3 seconds and disconnects those whose call fails. */
	public void initCrashDetectionLoop() {
		new Thread(){
			@Override
			public void run() {
				while(true){
					// The outer catch swallows any exception, including an interrupted sleep, so
					// such an exception does not stop the loop.
					try{
						// The loop works on a copy, so devices that callbacks add or remove do not
						// disturb the iteration.
						Collection<Device> list = getMyDevicesAsList();	
							
						for(Device d : list){
							try{
								ThriftUtils.call(d).callService(
										null, 
										null,
										null,
										null,
										new AsyncMethodCallback<String>() {
											@Override
											public void onError(Exception exception) {
												// Any failed call counts as a crash; disconnect
												// removes the device and notifies peers and the
												// direct devices.
												disconnect(d);
												ServerLog.log("Disconnected : " + d);
											}
											@Override
											public void onComplete(String response) {
											}
										});
							}
							catch(Exception e){
								// the call could not even be made: as unreachable as a failed one
								disconnect(d);
								ServerLog.log("Disconnected : " + d);
							}
						}
						Thread.sleep(3000);
					}
					catch(Exception e){
					}
				}
			}
		}.start();
	}
	
	public Device getDeviceByHash(String hash) {
		// Each device's key is recomputed from its current fields rather than read from the table.
		for(Device dev : all_devices.values())
			if((dev.dev_alias + ":" + dev.ip + "@" + dev.socket_port).equals(hash))
				return dev;
		return null;
	}
	
	private void dv_notify_new_dev(Device d){
		// Exceptions are swallowed per device, so one unreachable device does not stop the others
		// from being told.
		for(Device dvt : getMyDevicesAsList()){
			try {
				ThriftUtils.call(dvt).deviceConnected(d, ThriftUtils.DEFAULT_CALLBACK_DEVICE_CONNECT);
			} catch (Exception e) {}
		}
	}
	
	private void dv_notify_disconnect_dev(Device d) {
		if(d != null){
			for(Device dvt : getMyDevicesAsList())
				try {
					ThriftUtils.call(dvt).deviceDisconnected(d, ThriftUtils.DEFAULT_CALLBACK_DEVICE_DISCONNECT);
				} catch (Exception e) {
				}
		}
		else{
			ServerLog.log_debug("DeviceList_Manager.dv_notify_disconnect_dev : DEVICE IS NULL");
		}
	}

	/**
	 * Devices copied from a peer go only into all_devices, with no Thrift or intercomm notices;
	 * the listener gets false here, where addNewDevice passes true.
	 */
	public void addAll(List<Device> all_known_devices) {
		for(Device d : all_known_devices){
			all_devices.put(d.dev_alias + ":" + d.ip + "@" + d.socket_port,d);
			if(listener != null) listener.deviceConnected(false, d);
		}
	}
	
	/**
	 * Applies a connection reported by a peer: the device is not added to my_devices or sent back
	 * over intercomm, but the direct devices are told.
	 */
	public void si_connected(Device d) {
		String hash = d.dev_alias + ":" + d.ip + "@" + d.socket_port;
		
		ServerLog.log_debug("--> CREATED DEVICE HASH : '" + hash +"'");
		Device existing = all_devices.get(hash); 
		
		if(existing != null){
			all_devices.remove(hash);
			ServerLog.log_debug("--> CREATED DEVICE ALREADY EXISTS : '" + hash +"'");
			if(listener != null) listener.deviceDisconnected(d);
		}
		
		all_devices.put(hash,d);
		if(listener != null) listener.deviceConnected(false, d);
		dv_notify_new_dev(d);
	}

	public void si_disconnected(String device_hash) {
		
		ServerLog.log_debug("--> SEARCHING DEVICE TO DELETE WITH HASH : '" + device_hash +"'");
		// An unknown key yields null; dv_notify_disconnect_dev then only logs, and the listener
		// still receives null.
		Device d = all_devices.remove(device_hash);
		dv_notify_disconnect_dev(d);
		if(listener != null) listener.deviceDisconnected(d);
	}

	public void notifyServerChange(String dis_ip, String my_ip, int my_port) {
		// Iterates all_devices, so devices connected to other instances are contacted too; a
		// TException is printed and the loop continues.
		for(Device d : all_devices.values())
		{
			System.out.println("NOTIFY SERVER CHANGE TO " + d.dev_alias + "  (" + d.ip + ":" + d.socket_port +") - " + dis_ip + " > " + my_ip + ":" +  my_port );
			try {
				ThriftUtils.call(d).serverChange(dis_ip, my_ip, my_port, ThriftUtils.DEFAULT_CALLBACK_SERVER_CHANGE);
			} catch (TException e) {
				e.printStackTrace();
			}
		}
		
	}
}
