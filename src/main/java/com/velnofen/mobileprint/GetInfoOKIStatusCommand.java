package com.velnofen.mobileprint;

import app.print.PjlCommand;

/**
 * Sends the PJL request "INFO OKISTATUS" through PjlCommand for the named printer.
 */
public class GetInfoOKIStatusCommand extends PjlCommand {
	
	public GetInfoOKIStatusCommand(String printerName) {
		super(printerName, "@PJL INFO OKISTATUS\n");
	}
}
