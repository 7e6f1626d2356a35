/*
 * Reports whether some network interface other than loopback is up, without trying to reach any
 * host.
 */
package com.de.abril.mantap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {

	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				// Loopback is up even with no outside connection, so counting it could report a
				// network where there is none.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be listed, so none is up
		}
		return false;
	}
}
