/*
 * Builds Printer2 instances from stored preferences, a Wi-Fi connection request or SNMP query
 * results, and provides copy-with-change helpers. SSID-based devices become AuthPrinter and
 * IP-addressed ones become Printer. Capabilities come from running the color, duplex and PDL
 * parsers over an SNMP value map, or are defaults when no usable result exists. The update methods
 * never modify a printer: they return the same instance when nothing changes, or a new one
 * carrying the untouched fields across.
 */
package app.print2;

import android.content.SharedPreferences;
import android.util.Log;

import app.network.ConnectionRequest;
import app.network.WifiCredentials;

import app.scan.ScanSettings;

import org.apache.commons.lang3.StringUtils;

import snmp.MultiGetTask;
import snmp.SnmpGetTask;

import capability.ColorParser;
import capability.DuplexParser;
import capability.PdlParser;

import java.util.HashMap;
import java.util.Objects;

public class PrinterFactory {
    public Printer2 createFromPreferences(SharedPreferences sharedPreferences) {
        Log.d("PrinterFactory", "create");
        // A stored non-empty SSID marks a credential-based printer. A missing or empty one selects
        // the IP-addressed path.
        String ssid = sharedPreferences.getString("PRINTER_SSID", "");
        return StringUtils.isEmpty(ssid)
                ? createNetworkPrinter(sharedPreferences) : createSecurePrinter(sharedPreferences, ssid);
    }

    public Printer2 createFromDevice(ConnectionRequest connectionRequest) {
        PrinterCapabilities capabilities = new PrinterCapabilities();
        // The SSID doubles as the printer name, and the capabilities stay at their defaults.
        // createFromDeviceWithSettings is the variant that fills them from SNMP.
        return new AuthPrinter(connectionRequest.getSsid(), capabilities, connectionRequest.getCredentials());
    }

    public Printer2 createFromDeviceWithSettings(ConnectionRequest connectionRequest, SnmpGetTask snmpGetTask) {
        // A failed or missing result yields default capabilities.
        SnmpGetTask.GetResult result = snmpGetTask.getResult();
        if (result == null || result.getStatus() != SnmpGetTask.GetStatus.OK) {
            return new AuthPrinter(connectionRequest.getSsid(), new PrinterCapabilities(), connectionRequest.getCredentials());
        }
        // The three parsers each read their own entries from the same value map.
        // PrinterCapabilities takes color, duplex and PDL in that order.
        HashMap<String, String> values = result.getValues();
        ColorParser colorParser = new ColorParser(values);
        DuplexParser duplexParser = new DuplexParser(values);
        PdlParser pdlParser = new PdlParser(values);
        PrinterCapabilities capabilities = new PrinterCapabilities(
                colorParser.parse(), duplexParser.parse(), pdlParser.parse());
        return new AuthPrinter(connectionRequest.getSsid(), capabilities, connectionRequest.getCredentials());
    }

    public Printer2 createFromSnmpResult(MultiGetTask multiGetTask) {
        HashMap<String, String> values = multiGetTask.getResult().getValues();
        // This is the standard MIB-II sysName value, which becomes the printer name. If the agent
        // did not return it, the name is null.
        String sysName = values.get("1.3.6.1.2.1.1.5.0");
        ColorParser colorParser = new ColorParser(values);
        DuplexParser duplexParser = new DuplexParser(values);
        PdlParser pdlParser = new PdlParser(values);
        String ipAddress = multiGetTask.getConfig().getIpAddress();
        PrinterCapabilities capabilities = new PrinterCapabilities(
                colorParser.parse(), duplexParser.parse(), pdlParser.parse());
        return new Printer(sysName, capabilities, ipAddress);
    }

    public Printer2 createFromSearchResult(SnmpGetTask snmpGetTask) {
        // The value from getOid becomes the printer name whether or not the query succeeded. Only
        // the capabilities depend on the result.
        String oid = snmpGetTask.getOid();
        String ipAddress = snmpGetTask.getConfig().getIpAddress();
        SnmpGetTask.GetResult result = snmpGetTask.getResult();
        if (result == null || result.getStatus() != SnmpGetTask.GetStatus.OK) {
            return new Printer(oid, new PrinterCapabilities(), ipAddress);
        }
        HashMap<String, String> values = snmpGetTask.getResult().getValues();
        ColorParser colorParser = new ColorParser(values);
        DuplexParser duplexParser = new DuplexParser(values);
        PdlParser pdlParser = new PdlParser(values);
        PrinterCapabilities capabilities = new PrinterCapabilities(
                colorParser.parse(), duplexParser.parse(), pdlParser.parse());
        return new Printer(oid, capabilities, ipAddress);
    }

    protected Printer createNetworkPrinter(SharedPreferences sharedPreferences) {
        Log.d("PrinterFactory", "createNetworkPrinter");
        // Missing keys default to "". Capabilities and scan settings read their own keys from the
        // same preferences.
        String name = sharedPreferences.getString("DEVICE NAME", "");
        String ipAddress = sharedPreferences.getString("IP ADDRESS", "");
        return new Printer(name, new PrinterCapabilities(sharedPreferences), new ScanSettings(sharedPreferences), ipAddress);
    }

    /**
     * Unlike createNetworkPrinter, scan settings are not restored here, because the AuthPrinter
     * constructor always creates default ScanSettings.
     */
    protected AuthPrinter createSecurePrinter(SharedPreferences sharedPreferences, String ssid) {
        String name = sharedPreferences.getString("DEVICE NAME", "");
        String password = sharedPreferences.getString("PRINTER_PASSWORD", "");
        String key = sharedPreferences.getString("PRINTER_KEY", "");
        PrinterCapabilities capabilities = new PrinterCapabilities(sharedPreferences);
        WifiCredentials wifiCredentials = new WifiCredentials(ssid, password, key);
        return new AuthPrinter(name, capabilities, wifiCredentials);
    }

    public Printer2 updateName(String name, String host, Printer2 printer) {
        // Returns the same instance only when both name and host match. Otherwise it builds a
        // Printer from the name, the host as its IP address and the old capabilities, even when
        // the input was an AuthPrinter.
        return Objects.equals(name, printer.getName()) && Objects.equals(host, printer.getHost())
                ? printer
                : new Printer(name, printer.getSettings(), host);
    }

    public Printer2 renameAuthPrinter(String modelName, AuthPrinter authPrinter) {
        return Objects.equals(modelName, authPrinter.getName())
                ? authPrinter
                : new AuthPrinter(modelName, authPrinter.getSettings(), authPrinter.getCredentials());
    }

    public Printer2 updateCredentials(String password, String key, Printer2 printer) {
        // Non-AuthPrinters pass through untouched. For an AuthPrinter the SSID and name are kept
        // and only the password and key are replaced.
        if (!(printer instanceof AuthPrinter)) {
            return printer;
        }
        String name = printer.getName();
        String ssid = ((AuthPrinter) printer).getCredentials().getSsid();
        WifiCredentials credentials = new WifiCredentials(ssid, password, key);
        return new AuthPrinter(name, printer.getSettings(), credentials);
    }

    public Printer2 updateSettings(PrinterCapabilities printerCapabilities, Printer2 printer) {
        // Only AuthPrinter and Printer are rebuilt with the new capabilities. Any other subclass
        // is returned unchanged, and the capabilities argument is ignored.
        if (printer instanceof AuthPrinter) {
            return new AuthPrinter(printer.getName(), printerCapabilities, ((AuthPrinter) printer).getCredentials());
        }
        return printer instanceof Printer
                ? new Printer(printer.getName(), printerCapabilities, ((Printer) printer).getIpAddress())
                : printer;
    }
}
