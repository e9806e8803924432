package com.velnofen.mobileprint.model.network.snmp;

/**
 * Immutable request settings; timeout is in milliseconds, and destination is a bare host that
 * callers suffix with "/161".
 */
public class SnmpConfiguration {
	private final String destination;
	private final String communityName;
	private final int timeout;
	private final int retries;

	public SnmpConfiguration(String destination, String communityName, int timeout, int retries) {
		this.destination = destination;
		this.communityName = communityName;
		this.timeout = timeout;
		this.retries = retries;
	}

	public String getDestination() {
		return destination;
	}

	public String getCommunityName() {
		return communityName;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getRetries() {
		return retries;
	}
}
