package com.talrifen.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * The proxy for a URL, as text for the engine.
 */
public class NetworkUtils {

	/**
	 * Returns "host:port" of the first HTTP proxy that the system chooses for the URL, or null
	 * for a direct connection. spec is the whole URL; scheme, host and port are used when it does
	 * not parse.
	 */
	public static String getProxyForURI(String spec, String scheme, String host, int port) {
		URI uri;
		try {
			uri = new URI(spec);
		} catch (Exception e) {
			try {
				uri = new URI(scheme, null, host, port, null, null, null);
			} catch (Exception e2) {
				return null;
			}
		}
		ProxySelector selector = ProxySelector.getDefault();
		if (selector == null) {
			return null;
		}
		List<Proxy> proxies = selector.select(uri);
		for (Proxy proxy : proxies) {
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				return address.getHostString() + ":" + address.getPort();
			}
		}
		return null;
	}
}
