package com.velnofen.mobileprint;

/**
 * Sends the PJL request "INFO OKISTATUS" through PJLCommandBase for the named printer.
 */
public class GetInfoOKIStatusCommand extends PJLCommandBase {
	
	public GetInfoOKIStatusCommand(String printerName) {
		super(printerName, "@PJL INFO OKISTATUS\n");
	}
}
