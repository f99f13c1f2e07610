/*
 * Holds the knowledge base in a table keyed by "source_alias//name" and keeps it in step with
 * other instances on the subnet by UDP broadcast, with an optional HTTP store for persistence.
 * Local stores go through updateBase, which applies an identifier check, tells the listener and
 * pushes the entry to matching subscribers; accepted entries are then broadcast and, when
 * requested, posted to the store. Broadcasts from peers go through updateBase only. Bulk loads
 * from the store or from a peer replace the table without reaching subscribers. Stores made before
 * init are not broadcast, because init creates the broadcast client.
 */
package moca.server.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import moca.server.main.MOCA_DSA_Main;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.generated_class.KnowledgeFilter;
import moca.thrift.utils.ThriftUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Client;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Source;

public class Knowledge_Manager {
	
	MOCA_DSA_Main dsa_main; ServerChange_Listenner listener;
	
	public Knowledge_Manager(MOCA_DSA_Main dsa, ServerChange_Listenner svl) {
		dsa_main = dsa; listener = svl;
	}
	
	private Hashtable<String,Knowledge> knowledgeBase = new Hashtable<String,Knowledge>();
	private IP_Client broadcast_client;
	
	
	/**
	 * Store a knowledge in the local base. An existing knowledge with the same name
	 * for the same device will be overwritten, unless its identifier is higher.
	 * @param item the {@link Knowledge} to store
	 * @return false if a newer knowledge was already stored
	 */
	private boolean updateBase(Knowledge item) {

		// Key example: source "cam" and name "temp" give "cam//temp", so each device has at most
		// one entry per name.
		String hash = item.source_alias + "//" + item.name; 
		Knowledge existing = knowledgeBase.get(hash); 
		
		if(existing != null){
			// Only a strictly higher stored identifier wins: a stored 5 rejects 4 but accepts 5 or
			// 6. Entries loaded from the store carry -1, so any non-negative identifier replaces
			// them.
			if( existing.identifier > item.identifier )
				return false;
			knowledgeBase.remove(hash);
		}
		knowledgeBase.put(hash,item);
		
		if(listener != null) listener.newKnowledge(item);

		subscriptionNotify(item);
		return true;
	}
	
	public boolean rpc_store(Knowledge item, boolean persistant) {
		if(updateBase(item)){
			svr_commitKnowledge(item, persistant);
		}
		// Returns true even when updateBase rejected the item; in that case nothing is broadcast
		// or persisted.
		return true;
	}
	
	public Knowledge rpc_accessKnowlegde(Device dev, String name) {
		// A direct table lookup that returns null when the device has no entry under that name.
		String hash = dev.dev_alias + "//" + name; 
		return knowledgeBase.get(hash); 
	}

	public List<Knowledge> rpc_accessKnowlegde(String name) {
		ArrayList<Knowledge> result = new ArrayList<Knowledge>();
		// Scans every device's entries; returns an empty list when none has that name.
		for(Knowledge k : knowledgeBase.values())
			if(k.name.equals(name))
				result.add(k);
		return result;
	}

	////////////////////////////////////////////////////////////////////
	///                 CLOUD / INTER SERVERS CODE
	////////////////////////////////////////////////////////////////////
	
	/** Initialize the knowledge for the cloud, which is to listen
	 * knowledge modification via UDP message. If another instance
	 * of this class is running in the same local network (subnet), they will
	 * notify each other the knowledge modification. */
	public boolean init() {
		
		// The client is created only once, so a second call reuses it, while the UDP server is
		// created again on each call.
		if(broadcast_client == null)
			broadcast_client = IP_Manager.UDP_createBroadcastClient(dsa_main.getConfiguration().SERVER_KNOWLEDGE_UDP_BROADCAST_PORT);

		IP_Manager.UDP_createServer(dsa_main.getConfiguration().SERVER_KNOWLEDGE_UDP_BROADCAST_PORT, new IP_Analyser() {
			@Override
			public void messageReceveid(IP_Source src, String message, Object... arguments) {
				// Drops packets sent from this host, including its own broadcasts.
				if(IP_Manager.isOneOfMyIPs(src.getIp()))
					return;
				if (message.startsWith("/knowledge ")) {
					// The message form is "/knowledge alias name id content", with spaces sent as
					// %20, so the first four space-separated tokens are fixed. For source "my
					// cam", name "temp", id 3 and content "<v>1 2</v>", the line is "/knowledge
					// my%20cam temp 3 <v>1%202</v>".
					String[] split = message.split(" ");
					String device_alias = split[1];
					String knowledge_name = split[2];
					String knowledge_id = split[3];
					String header = "/knowledge " + device_alias + " " + knowledge_name + " " + knowledge_id +" ";
					// The content is everything after the rebuilt four-token header, so it is
					// taken whole rather than from a single split token.
					String xml_content = message.substring(header.length());
					
					System.out.println("knlgde_ID ----------------------------------------------------------------------" + knowledge_id);
					
					Knowledge new_k = new Knowledge(knowledge_name.replace("%20", " "), device_alias.replace("%20", " "),xml_content.replace("%20", " "),Integer.valueOf(knowledge_id.replace("%20", " ")));
					// Going through updateBase applies the identifier check and notifies
					// subscribers, but the entry is neither broadcast again nor persisted.
					updateBase(new_k);
				}
			}
		});
		return true;
	}
	
	private void svr_commitKnowledge(Knowledge item, boolean persistant) {
		if (broadcast_client != null) {
			// Uses the same %20 encoding that init decodes.
			String message = "/knowledge " + item.source_alias.replace(" ", "%20") + " " + item.name.replace(" ", "%20") + " " + item.identifier +" " + item.xml_content.replace(" ", "%20");
			broadcast_client.send(message);
		}
		if(persistant){
			HttpClient httpclient = new DefaultHttpClient();
			try {
			    HttpPost httppost = new HttpPost(dsa_main.getConfiguration().PERSISTANT_BASE_URL_POST);

			    // The store receives device, name and content as form fields; the identifier is
			    // not sent.
			    List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			    params.add(new BasicNameValuePair("device", item.source_alias));
			    params.add(new BasicNameValuePair("name", item.getName()));
			    params.add(new BasicNameValuePair("content", item.getXml_content()));
			    
			    httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			    HttpResponse response = httpclient.execute(httppost);
			    HttpEntity entity = response.getEntity();
			    if (entity != null) {
			        InputStream instream = entity.getContent();
			        try {
						byte[] reponse = new byte[instream.available()];
						instream.read(reponse);
						String reponse_string = new String(reponse);
						ServerLog.log_debug(reponse_string);
			        } finally {
			            instream.close();
			        }
			    }
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down whether or not the post succeeded.
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	/** Download the knowledge from the persistant base URL in the configuration file.
	 * Delete the local base to replace it with data from the persistant base. */
	public void svr_retrievePerstitantKnowledge() {
		// The base is cleared before the request, so a failed download leaves it empty.
		knowledgeBase.clear();
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(dsa_main.getConfiguration().PERSISTANT_BASE_URL_GETALL);
		    List<NameValuePair> params = new ArrayList<NameValuePair>(0);
		    
		    httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    
		    if (entity != null) {
		        InputStream instream = entity.getContent();
		        try {
		        	
					byte[] reponse = instream.readAllBytes();
					String reponse_string = new String(reponse);
					String[] table = reponse_string.split("<moca_line_break />");
					// The bound i<length-3 keeps i+3 inside the array: with 9 fields, records
					// start at 0 and 4, and the last field is ignored. Field 0 of each record is
					// not read. Entries get identifier -1 and bypass updateBase, so neither the
					// listener nor any subscriber is notified.
					for(int i=0;i<table.length-3;i+=4){
						// Each record spans four fields: field 1 is the device alias,
						// field 2 the knowledge name and field 3 the XML content.
						Knowledge k = new Knowledge(table[i+2],table[i+1], table[i+3], -1);
						String hash = k.source_alias + "//" + k.name; 
						knowledgeBase.put(hash,k);
					}
		        	
		        } finally {
		            instream.close();
		        }
		    }
		    
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		System.out.println(String.valueOf(knowledgeBase.size())+" items added from persistant base");
		
	}

	public Collection<Knowledge> getAllKnowledge() {
		// Returns the table's live values view, not a copy, so later changes to the base show
		// through it.
		return knowledgeBase.values();
	}
	
	/**
	 * A null filter, or one with neither field set, matches everything. The name filter is a regex
	 * that must match the whole name: "temp.*" accepts "temperature" but not "room_temp". The
	 * source test compares device aliases only.
	 */
	public static boolean match(Knowledge k, KnowledgeFilter filter){
		
		boolean naOK = true;
		if(filter != null)
			if(filter.isSetName_filter())
				if(!Pattern.matches(filter.getName_filter(),k.name))
					naOK = false;

		boolean dvOK = true;
		if(filter != null)
			if(filter.isSetSource())
				if(!k.getSource_alias().equals(filter.getSource().dev_alias))
					dvOK = false;
		
		if(naOK && dvOK)
			return true;
		return false;
	}

	public void setContent(List<Knowledge> new_knowledge_set) {
		
		// Replaces the base wholesale with no identifier check; the listener sees each entry, but
		// subscribers are not notified.
		knowledgeBase.clear();
		for(Knowledge k : new_knowledge_set){
			String hash = k.source_alias + "//" + k.name; 
			knowledgeBase.put(hash,k);
			if(listener != null)
				listener.newKnowledge(k);
		}
	}
	
	//
	// SUBSCRIPTIONS CODE
	//

	static class KnowledgeSubscription{
		/**
		 * Receives knowledgeUpdated calls for entries that match filter; a null filter matches
		 * every entry.
		 */
		final Device device;
		final KnowledgeFilter filter;
		public KnowledgeSubscription(Device d, KnowledgeFilter filter) {
			this.device = d;
			this.filter = filter;
		}
	}
	Vector<KnowledgeSubscription> subscriptions = new Vector<KnowledgeSubscription>();
	
	/**
	 * Duplicates are kept, so registering the same filter twice yields two notifications for each
	 * matching update.
	 */
	public void registerNewSubscription(Device d, KnowledgeFilter filter) {
		if(d == null)
			throw new RuntimeException("Null device cannot subscribe knowledge update !");
		subscriptions.add(new KnowledgeSubscription(d, filter));
	}

	public void removeSubscriptionsOfDevice(Device d) {
		// The index advances only when nothing is removed, because a removal shifts the next
		// element into slot i.
		for(int i=0;i<subscriptions.size();)
			if(subscriptions.get(i).device.equals(d))
				subscriptions.remove(i);
			else
				i++;
	}
	
	private void subscriptionNotify(Knowledge k){
		
		System.out.println("DEBUG - Notification of knowledge : " + k.source_alias + "   /   " + k.name);
		// Iterates a snapshot array, so subscriptions added or removed meanwhile do not affect
		// this pass.
		for(KnowledgeSubscription subs : subscriptions.toArray(new KnowledgeSubscription[0])){
			
			if(Knowledge_Manager.match(k, subs.filter)){
				System.out.println(" --> Notifying device : " + subs.device.dev_alias);
				
				try {
					AsyncMethodCallback<Boolean> asm = new AsyncMethodCallback<Boolean>() {
						public void onError(Exception exception) {
							exception.printStackTrace();
						}
						@Override
						public void onComplete(Boolean response) {
							System.out.println("                                  --> " + response.toString());
						}
					};
					
					// The subscriber's own filter is sent back with the entry; a TException is
					// only logged, and the remaining subscriptions are still processed.
					ThriftUtils.call(subs.device).knowledgeUpdated(subs.filter, k, asm);
				} catch (TException e) {
					ServerLog.log_debug(e.getMessage());
				}
				

			}
			else if(subs == null || subs.device == null || subs.device.dev_alias == null)
				System.err.println(" --> PROCESSING A NULL SUBS ?!? ");
			else
				System.out.println(" --> NOT notif device : " + subs.device.dev_alias);

		}
		
	}

}
