package com.velnofen.mobileprint.model.network.snmp;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.TransportMapping;

/**
 * Adds AutoCloseable so the SNMP4J session closes automatically in try-with-resources.
 */
class Snmp extends org.snmp4j.Snmp implements AutoCloseable {

	public Snmp() {
		super();
	}

	public Snmp(TransportMapping transportMapping) {
		super(transportMapping);
	}

	public Snmp(MessageDispatcher messageDispatcher, TransportMapping transportMapping) {
		super(messageDispatcher, transportMapping);
	}

	public Snmp(MessageDispatcher messageDispatcher) {
		super(messageDispatcher);
	}
}
