package snmp;

import com.velnofen.mobileprint.model.network.snmp.SnmpConfiguration;
import com.velnofen.mobileprint.model.network.snmp.SnmpManager;

import org.snmp4j.event.ResponseListener;

/**
 * Reads the printer's name (sysName) over SNMP for the WSD runners: SnmpManager.getPrinterName
 * under the names its callers use. The listener runs before the call returns.
 */
public class ScannerQueryExecutor extends SnmpManager {

    public void query(SnmpConfiguration params, ResponseListener listener) {
        getPrinterName(params, listener);
    }

    public void execute(SnmpConfiguration params, ResponseListener listener) {
        getPrinterName(params, listener);
    }
}
