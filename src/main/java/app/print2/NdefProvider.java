/*
 * Reads a printer's NDEF message and turns its records into typed settings. fromReader tries the
 * wrapper's cached message first and, if that throws, reconnects to read the live message,
 * retrying several times. The constructor splits each text record at a fixed position into
 * CRLF-separated lines, and the public getters index into those arrays. A missing or unparsable
 * field falls back to an empty string, false or 0. Records and arrays pass through a Parcel in one
 * fixed order.
 */
package app.print2;

import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnofen.mobileprint.model.MyApplication;
import com.velnofen.mobileprint.model.wrapper.NdefWrapper;

import java.io.IOException;

public class NdefProvider implements Parcelable {

    /**
     * Rebuilds an instance through the private Parcel constructor, which reads fields back in the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<NdefProvider> CREATOR = new Parcelable.Creator<NdefProvider>() {

        @Override
        public NdefProvider createFromParcel(Parcel parcel) {
            return new NdefProvider(parcel);
        }

        @Override
        public NdefProvider[] newArray(int size) {
            return new NdefProvider[size];
        }
    };

    private static final int DEFAULT_LANGUAGE_ID = 0x0;

    private static final int DEFAULT_DESTINATION_ID = 0x0;

    /**
     * Minimum record count for isValid; the readers index up to record 6, so seven records cover
     * every position.
     */
    private static final int RECORD_NUM_FOR_ENABLE = 0x07;

    private static final int RECORD_VALUE_WLAN_MODULE_INSTALLED = 0x1;

    private static final int RECORD_VALUE_WIRELESS_MODULE_ENABLED = 0x1;

    private static final int RECORD_VALUE_AP_MODE_ENABLED = 0x1;

    /**
     * Total attempts in fromReader: one cached read plus up to four live reads, with
     * RETRY_INTERVAL milliseconds of sleep between them.
     */
    private static final int RETRY_COUNT = 0x5;

    private static final int RETRY_INTERVAL = 100;

    /**
     * Lines of record 1: [0] is matched against the manufacturer ids, [1] is the tag version, [2]
     * feeds getSecondaryCode, [3] getKey and [4] getDeviceName.
     */
    private final String[] deviceInfo;

    private final String[] deviceLanguageInfo;

    /**
     * Lines of record 5; [1] is returned as the SSID and [2] as the password.
     */
    private final String[] accessPointInfo;

    /**
     * Lines of record 4; [0], [1] and [2] are the flags read by isWirelessEnabled,
     * isWirelessModuleInstalled and isApModeEnabled.
     */
    private final String[] networkInfo;

    private final String[] userAuthInfo;

    /**
     * Lines of record 6, which may be an empty record; [0] feeds isFaqRequired and getValueText.
     */
    private final String[] searchKeyword;

    private final NdefRecord[] ndefRecords;

    public NdefProvider(final NdefWrapper ndefWrapper)
            throws IOException, FormatException {
        this(ndefWrapper, NdefMessageType.Cached);
    }

    /**
     * Cached reads the wrapper's stored message without connecting. Current connects and reads,
     * then closes in finally, so the connection is released even when the read fails; a close
     * error is only printed and cannot replace the read's exception. ndefRecords must be set
     * before the readers below, which all index into it; since each reader catches its own errors,
     * a short or malformed message gives empty arrays rather than a failed constructor.
     */
    public NdefProvider(final NdefWrapper ndefWrapper,
            final NdefMessageType ndefMessageType)
            throws IOException, FormatException {
        if (ndefWrapper == null) {
            throw new IllegalArgumentException();
        }

        if (ndefMessageType == NdefMessageType.Cached) {
            this.ndefRecords = ndefWrapper.getCachedNdefMessage().getRecords();

        } else {
            try {
                ndefWrapper.connect();
                this.ndefRecords = ndefWrapper.getNdefMessage().getRecords();

            } finally {
                try {
                    ndefWrapper.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.deviceInfo = getDeviceInfo();
        this.accessPointInfo = getPrinterAccessPointInfo();
        this.deviceLanguageInfo = getDeviceLanguageInfo();
        this.networkInfo = getDeviceNetworkInfo();
        this.userAuthInfo = getUserAuthInfo();
        this.searchKeyword = getHelpCode();
    }

    /**
     * Must read in exactly the order writeToParcel writes (records, then device, language, access
     * point, network, user auth, search keyword); swapping either side mixes up the arrays.
     */
    private NdefProvider(final Parcel src) {
        this.ndefRecords = src.createTypedArray(NdefRecord.CREATOR);
        this.deviceInfo = src.createStringArray();
        this.deviceLanguageInfo = src.createStringArray();
        this.accessPointInfo = src.createStringArray();
        this.networkInfo = src.createStringArray();
        this.userAuthInfo = src.createStringArray();
        this.searchKeyword = src.createStringArray();
    }

    public static NdefProvider fromReader(
            final NdefWrapper ndefWrapper)
            throws IOException, FormatException {
        return fromReader(ndefWrapper, 0x0);
    }

    /**
     * Attempt 0 reads the cached message and later attempts read the live tag. Any exception is
     * printed and retried after a pause, including the IllegalArgumentException for a null
     * wrapper. Trace: the cached read and live reads 1 to 3 fail, then live read 4 fails; 4 >=
     * RETRY_COUNT - 1, so that fifth exception is rethrown after four pauses.
     */
    private static NdefProvider fromReader(
            final NdefWrapper ndefWrapper,
            final int retryCount)
            throws IOException, FormatException {
        try {
            if (retryCount == 0x0) {
                return new NdefProvider(ndefWrapper);

            } else {
                return new NdefProvider(ndefWrapper, NdefMessageType.Current);
            }

        } catch (final Exception e) {
            e.printStackTrace();
            if (retryCount >= RETRY_COUNT - 0x1) {
                throw e;
            }

            try {
                // An interrupted sleep is only printed, and the next attempt still runs.
                Thread.sleep(RETRY_INTERVAL);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            return fromReader(ndefWrapper, retryCount + 0x1);
        }
    }

    /**
     * Record 1 must be a well-known text record. Any other type, a missing record or a decoding
     * error gives an empty array, so every getter on deviceInfo falls back to its default. The
     * other record readers follow the same pattern.
     */
    private String[] getDeviceInfo() {
        try {
            final NdefRecordAdapter recordAdapter =
                    new NdefRecordAdapter(this.ndefRecords[0x1]);
            if (!recordAdapter.isTextRecord()) {
                throw new Exception();
            }

            return recordAdapter.getPayload().split("\r\n");

        } catch (final Exception e) {
            e.printStackTrace();
            return new String[]{};
        }
    }

    private String[] getDeviceLanguageInfo() {
        try {
            final NdefRecordAdapter recordAdapter =
                    new NdefRecordAdapter(this.ndefRecords[0x2]);
            if (!recordAdapter.isTextRecord()) {
                throw new Exception();
            }

            return recordAdapter.getPayload().split("\r\n");

        } catch (final Exception e) {
            e.printStackTrace();
            return new String[]{};
        }
    }

    /**
     * Unlike the other readers, this one also accepts a TNF_EMPTY record. Its payload becomes "",
     * which split turns into [""], so isFaqRequired is false and getValueText is empty.
     */
    private String[] getHelpCode() {
        try {
            final NdefRecordAdapter recordAdapter =
                    new NdefRecordAdapter(this.ndefRecords[0x6]);
            if (this.ndefRecords[0x6].getTnf() != NdefRecord.TNF_EMPTY
                    && !recordAdapter.isTextRecord()) {
                throw new Exception();
            }
            return recordAdapter.getPayload().split("\r\n");

        } catch (final Exception e) {
            e.printStackTrace();
            return new String[]{};
        }
    }

    private String[] getDeviceNetworkInfo() {
        try {
            final NdefRecordAdapter recordAdapter =
                    new NdefRecordAdapter(this.ndefRecords[0x4]);
            if (!recordAdapter.isTextRecord()) {
                throw new Exception();
            }

            return recordAdapter.getPayload().split("\r\n");

        } catch (final Exception e) {
            e.printStackTrace();
            return new String[]{};
        }
    }

    /**
     * Passes only if deviceInfo[0] is in MyApplication.getManufacturerIds(), record 0 is an
     * Android Application Record whose payload equals the app's NDEF application id, and there are
     * at least seven records. An empty deviceInfo throws on index 0 and yields false.
     */
    public boolean isValid() {
        try {
            if (!MyApplication.getManufacturerIds()
                    .contains(this.deviceInfo[0x0])) {
                return false;
            }

            final NdefRecordAdapter ndefRecordAdapter =
                    new NdefRecordAdapter(this.ndefRecords[0x0]);
            return (ndefRecordAdapter.isAndroidApplicationRecord()
                    && ndefRecordAdapter.getPayload()
                    .equals(MyApplication.getNdefApplicationId())
                    && this.ndefRecords.length >= RECORD_NUM_FOR_ENABLE);

        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For example, tag version "2" against support 3 is true, "4" is false, and a missing or
     * non-numeric line is false.
     */
    public boolean isConfirmed() {
        try {
            return Integer.parseInt(this.deviceInfo[0x1])
                    <= MyApplication.getSupportTagVersion();
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String[] getPrinterAccessPointInfo() {
        try {
            final NdefRecordAdapter recordAdapter =
                    new NdefRecordAdapter(this.ndefRecords[0x5]);
            if (!recordAdapter.isTextRecord()) {
                throw new Exception();
            }

            return recordAdapter.getPayload().split("\r\n");

        } catch (final Exception e) {
            e.printStackTrace();
            return new String[]{};
        }
    }

    private String[] getUserAuthInfo() {
        try {
            final NdefRecordAdapter recordAdapter =
                    new NdefRecordAdapter(this.ndefRecords[0x3]);
            if (!recordAdapter.isTextRecord()) {
                throw new Exception();
            }

            return recordAdapter.getPayload().split("\r\n");

        } catch (final Exception e) {
            e.printStackTrace();
            return new String[]{};
        }
    }

    /**
     * Like every getter here, an index past the end is caught; for example, a record 1 with only
     * four lines returns "".
     */
    public String getDeviceName() {
        try {
            return this.deviceInfo[0x4];

        } catch (final Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getKey() {
        try {
            return this.deviceInfo[0x3];

        } catch (final Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getSsid() {
        try {
            return this.accessPointInfo[0x1];

        } catch (final Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getPassword() {
        try {
            return this.accessPointInfo[0x2];

        } catch (final Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isFaqRequired() {
        try {
            return !this.searchKeyword[0x0].isEmpty();

        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Falls back to 0 when record 2 is missing or its first line is not a decimal integer.
     */
    public int getPrimaryCode() {
        try {
            return Integer.parseInt(this.deviceLanguageInfo[0x0]);

        } catch (final Exception e) {
            e.printStackTrace();
            return DEFAULT_LANGUAGE_ID;
        }
    }

    public int getSecondaryCode() {
        try {
            return Integer.parseInt(this.deviceInfo[0x2]);

        } catch (final Exception e) {
            e.printStackTrace();
            return DEFAULT_DESTINATION_ID;
        }
    }

    public String getValueText() {
        try {
            return this.searchKeyword[0x0];

        } catch (final Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A flag counts as set only when its line parses to exactly 1; "0", "2" or text all give
     * false.
     */
    public boolean isWirelessModuleInstalled() {
        try {
            return Integer.parseInt(this.networkInfo[0x1])
                    == RECORD_VALUE_WLAN_MODULE_INSTALLED;

        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isWirelessEnabled() {
        try {
            return Integer.parseInt(this.networkInfo[0x0])
                    == RECORD_VALUE_WIRELESS_MODULE_ENABLED;

        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isApModeEnabled() {
        try {
            return Integer.parseInt(this.networkInfo[0x2])
                    == RECORD_VALUE_AP_MODE_ENABLED;

        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For ["1","0"] the result is true; ["1","1"] is false, and a single line throws on index 1
     * and gives false.
     */
    public boolean requiresUserAuth() {
        try {
            return (Integer.parseInt(this.userAuthInfo[0x0])
                    == 0x1
                    &&
                    Integer.parseInt(this.userAuthInfo[0x1]) == 0x0);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Written as a typed array so that createTypedArray can read it back
        dest.writeTypedArray(this.ndefRecords, flags);
        dest.writeStringArray(this.deviceInfo);
        dest.writeStringArray(this.deviceLanguageInfo);
        dest.writeStringArray(this.accessPointInfo);
        dest.writeStringArray(this.networkInfo);
        dest.writeStringArray(this.userAuthInfo);
        dest.writeStringArray(this.searchKeyword);
    }

    /**
     * Chooses where the constructor gets the message: the wrapper's cached copy or a fresh read
     * over a new connection.
     */
    public enum NdefMessageType {
        Cached,
        Current
    }
}
