/*
 * Removes a WSD push-scan registration. The constructor captures the URL and identifier from a
 * ScanSetting, and run passes them to WsdRegisterExecute.unregister and hands the boolean outcome
 * to the listener, if one is set.
 */
package com.velnofen.mobileprint.scanner;

import com.velnofen.mobileprint.model.setting.scan.ScanSetting;

class WsdPushScanDeleteRunner implements Runnable {

    private final String uri;
    private final String identifier;

    private Listener listener;

    public WsdPushScanDeleteRunner(ScanSetting setting) {
        this.uri = setting.getUrl();
        this.identifier = setting.getIdentifier();
    }

    @Override
    public void run() {
        boolean deleted = WsdRegisterExecute.unregister(uri, identifier);
        if (listener != null) {
            listener.onWsdPushScanDeleted(deleted);
        }
    }

    /**
     * A static call that is not tied to this runner's uri or identifier.
     */
    public void shutdown() {
        WsdRegisterExecute.shutdown();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onWsdPushScanDeleted(boolean deleted);
    }
}
