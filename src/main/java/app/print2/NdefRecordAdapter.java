/*
 * Classifies one NDEF record as a text record or an Android Application Record, and decodes its
 * payload, stripping the text-record header when present.
 */
package app.print2;

import android.nfc.NdefRecord;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class NdefRecordAdapter {

    private static final byte ENCODING_MASK = (byte) 0x80;

    private static final byte LANGUAGE_CODE_LENGTH_MASK = 0x3F;

    private static final byte[] NDEF_RECORD_TYPE_AAR =
            "android.com:pkg".getBytes();

    private final NdefRecord record;

    public NdefRecordAdapter(final NdefRecord record) {
        this.record = record;
    }

    public boolean isTextRecord() {
        return (this.record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(this.record.getType(), NdefRecord.RTD_TEXT));
    }

    public boolean isAndroidApplicationRecord() {
        return (this.record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE
                && Arrays.equals(this.record.getType(),
                NDEF_RECORD_TYPE_AAR));
    }

    /**
     * For a text record, the status byte's top bit selects UTF-16 over UTF-8 and its low six bits
     * give the language code length. For example, payload 0x02 'e' 'n' 'H' 'i' is decoded as UTF-8
     * from offset 3 for 2 bytes, giving "Hi". An empty text payload throws on payload[0]. Other
     * records use the platform default charset.
     */
    public String getPayload() throws UnsupportedEncodingException {
        if (isTextRecord()) {
            final byte[] payload = this.record.getPayload();

            final String textEncoding =
                    ((payload[0] & ENCODING_MASK) == 0x0) ? "UTF-8" : "UTF-16";

            // Skip the status byte and the language code
            final int languageCodeLength = payload[0] &
                    LANGUAGE_CODE_LENGTH_MASK;
            return new String(payload,
                    languageCodeLength + 0x1,
                    payload.length - languageCodeLength - 0x1,
                    textEncoding);
        } else {
            return new String(this.record.getPayload());
        }
    }
}
