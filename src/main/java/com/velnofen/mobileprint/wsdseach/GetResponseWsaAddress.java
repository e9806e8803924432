/*
 * Holds the scanner endpoint address recorded from a device's Get response.
 */
package com.velnofen.mobileprint.wsdseach;

public class GetResponseWsaAddress {
	private String scanner;

	public String getScanner() {
		return scanner;
	}

	public void setScanner(String scanner) {
		this.scanner = scanner;
	}
}
