package org.brilador.net.upnp;

import java.net.InetAddress;
import java.util.Map;

import org.bitlet.weupnp.GatewayDevice;

/**
 * weupnp's discovery, with a timeout and a notifier told of each gateway found.
 */
public class GatewayDiscover extends org.bitlet.weupnp.GatewayDiscover {

	public Map<InetAddress, GatewayDevice> discover(Notifier notifier, int timeout) throws Exception {
		setTimeout(timeout);
		Map<InetAddress, GatewayDevice> gateways = discover();
		if(notifier != null)
			for(GatewayDevice d : gateways.values())
				notifier.gatewayFound(d);
		return gateways;
	}
}
