/*
 * Adds AutoCloseable to the SNMP4J UDP transport so try-with-resources can close it through the
 * library's own close(); every constructor just forwards its arguments.
 */
package com.velnofen.mobileprint.model.network.snmp;

import java.io.IOException;

import org.snmp4j.smi.UdpAddress;

class DefaultUdpTransportMapping extends org.snmp4j.transport.DefaultUdpTransportMapping implements AutoCloseable {

	public DefaultUdpTransportMapping() throws IOException {
		super();
	}

	public DefaultUdpTransportMapping(UdpAddress udpAddress, boolean reuse) throws IOException {
		super(udpAddress, reuse);
	}

	public DefaultUdpTransportMapping(UdpAddress addr) throws IOException {
		super(addr);
	}
}
