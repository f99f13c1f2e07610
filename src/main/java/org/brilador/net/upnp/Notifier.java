package org.brilador.net.upnp;

import org.bitlet.weupnp.GatewayDevice;

/**
 * Told of each gateway that a discovery finds.
 */
public interface Notifier {
	public void gatewayFound(GatewayDevice gateway);
}
