/*
 * Forwards each call unchanged to the Android Ndef tag it holds. getNdefMessage reads the tag and
 * needs connect first, close ends that session, and getCachedNdefMessage returns what was read at
 * discovery without connecting.
 */
package com.velnofen.mobileprint.model.wrapper;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import java.io.IOException;

public class NdefWrapper {

    private final Ndef ndef;

    public NdefWrapper(Ndef ndef) {
        this.ndef = ndef;
    }

    public NdefMessage getCachedNdefMessage() {
        return ndef.getCachedNdefMessage();
    }

    public void connect() throws IOException {
        ndef.connect();
    }

    public NdefMessage getNdefMessage() throws IOException, FormatException {
        return ndef.getNdefMessage();
    }

    public void close() throws IOException {
        ndef.close();
    }
}
