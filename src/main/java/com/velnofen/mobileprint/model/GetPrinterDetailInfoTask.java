/*
 * Probes a networked printer over SNMP and fills a shared PrinterInfo with its name, online
 * status, colour type and consumable levels, one request id per task. The constructor turns the
 * request id into a list of OIDs. doInBackground opens an SnmpData session, runs the first-access
 * reachability checks for the model probe only, and sends the query. The response listener then
 * parses the reply by request id, closes the session, and asks
 * PreviewActivity.checkPrinterWithSNMP for the next request id, so a full probe is a chain of
 * tasks. The chain reads model, basic info, featured colour, featured toner and drum, waste toner,
 * drums and detail, then ends by opening PrinterInfoActivity or starting or refusing a print.
 */
package com.velnofen.mobileprint.model;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.velnofen.mobileprint.GetInfoOKIStatusCommand;
import com.velnofen.mobileprint.MibInfo;
import com.velnofen.mobileprint.OnTaskInformListener;
import com.velnofen.mobileprint.PrinterInfo;
import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.activity.PreviewActivity;
import com.velnofen.mobileprint.activity.PrinterInfoActivity;
import com.velnofen.mobileprint.model.network.snmp.SnmpData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

/**
 * Asynchronous task to acquire detailed printer information through SNMP (Simple Network Management Protocol).
 */
public class GetPrinterDetailInfoTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = "GetPrinterDetailInfoTask";
    /**
     * Request ids passed to the constructor. Each one selects both the OIDs that are queried and
     * the branch of the response listener that parses the reply. The probe chain does not run in
     * numeric order: after basic info (2) it goes 6, then 7 or 8, then 10 or 11, then 4, then 5 or
     * straight to 9, and finishes with 3.
     */
    public static final int SNMP_CHECK_OKI_PRINTER_MODEL = 1;
    public static final int SNMP_CHECK_BASIC_INFO = 2;
    public static final int SNMP_CHECK_DETAIL_INFO = 3;
    public static final int SNMP_CHECK_WASTE_ENABLED = 4;
    public static final int SNMP_CHECK_WASTE_INFO = 5;
    public static final int SNMP_CHECK_FEATURED_ENABLED = 6;
    public static final int SNMP_CHECK_FEATURED_WHITE_TONER_INFO = 7;
    public static final int SNMP_CHECK_FEATURED_CLEAR_TONER_INFO = 8;
    public static final int SNMP_CHECK_DRUM_INFO = 9;
    public static final int SNMP_CHECK_FEATURED_WHITE_DRUM_INFO = 10;
    public static final int SNMP_CHECK_FEATURED_CLEAR_DRUM_INFO = 11;

    /**
     * SNMP target that is handed unchanged to SnmpData.get; the task never reads or alters it.
     */
    final CommunityTarget mComTgt;
    /**
     * OIDs to query, chosen once in the constructor from the request id and, for most ids, the
     * printer model. It stays null for an unknown id, and doInBackground then stops after showing
     * a disconnect toast.
     */
    final String[] mOids;
    /**
     * Session created in doInBackground and used from the response listener and onCancelled. It is
     * null until doInBackground runs, and it stays null if creation throws, so the users of this
     * field check it before calling cancel or close.
     */
    SnmpData mSnmpData;

    /**
     * Shared result object. Each step writes its values here and passes the same instance to
     * checkPrinterWithSNMP, so later steps read what earlier ones stored, for example the model,
     * the colour flag and the featured colour.
     */
    final PrinterInfo mPrinterInfo;

    /**
     * Optional listener. It is notified only by the detail-info step, before that step checks the
     * pause flag.
     */
    OnTaskInformListener mInformListener;

    /**
     * Owning activity. The task reads and writes its flags mIsSearching, mIsSnmpClosed, mIsPause,
     * mCurrentSnmpId and mPrinterInfoParent, and calls it to show dialogs, dismiss progress and
     * start the next request.
     */
    private final PreviewActivity previewActivity;

    /**
     * Serial number of this request. A response is processed only while it equals
     * previewActivity.mCurrentSnmpId, so replies to a superseded request are dropped.
     */
    final int mSnmpId;
    final int mRequestId;

    /**
     * True only for SNMP_CHECK_OKI_PRINTER_MODEL. It makes doInBackground run the status-command
     * and HTTP reachability checks before the SNMP query.
     */
    boolean mIsFirstAccess = false;

    /**
     * Constructor.
     *
     * @param snmpId Serial number of SNMP communication
     * @param cmdStr SNMP community target
     */
    public GetPrinterDetailInfoTask(
            PreviewActivity previewActivity,
            int requestId, int snmpId, CommunityTarget cmdStr, PrinterInfo printerInfo) {

        // Only stores its arguments and picks the OID list, and for the model probe it also marks
        // the activity as searching. No network work happens until the task is executed.
        this.previewActivity = previewActivity;
        this.mComTgt = cmdStr;
        this.mSnmpId = snmpId;
        this.mPrinterInfo = printerInfo;
        this.mRequestId = requestId;

        // The model-dependent cases call getPrinterModel on printerInfo, so every request after
        // the model probe relies on a PrinterInfo whose model was already filled in by earlier
        // steps.
        switch (requestId) {
            case SNMP_CHECK_OKI_PRINTER_MODEL:
                // Sets mIsSearching on the activity from the constructor's thread. It is cleared
                // again when the model reply arrives or when session creation fails.
                mIsFirstAccess = true;
                previewActivity.mIsSearching = true;
                // This is the standard MIB-II sysDescr object, the only OID read by the first
                // step. The listener later checks its text prefix to decide whether to go on.
                String[] sysdescr = {"1.3.6.1.2.1.1.1.0"};
                mOids = sysdescr;
                break;

            case SNMP_CHECK_BASIC_INFO:
                mOids = MibInfo.createCheckColorPrinterOids(printerInfo.getPrinterModel());
                break;

            case SNMP_CHECK_DETAIL_INFO:
                // isColorPrinter was set from the basic-info reply, so colour and mono printers
                // get different OID lists. The detail listener reads them by position 0 to 7 and
                // ignores positions that are not returned.
                if (printerInfo.isColorPrinter()) {
                    mOids = MibInfo.createColorOids(printerInfo.getPrinterModel());
                } else {
                    mOids = MibInfo.createMonoOids(printerInfo.getPrinterModel());
                }
                break;

            case SNMP_CHECK_WASTE_ENABLED:
                mOids = MibInfo.createWasteTonerEnabledOids();
                break;

            case SNMP_CHECK_WASTE_INFO:
                mOids = MibInfo.createWasteTonerOids();
                break;

            case SNMP_CHECK_FEATURED_ENABLED:
                mOids = MibInfo.createFeaturedEnabledOids();
                break;

            case SNMP_CHECK_FEATURED_WHITE_TONER_INFO:
                mOids = MibInfo.createFeaturedWhiteTonerOids(printerInfo.getPrinterModel());
                break;

            case SNMP_CHECK_FEATURED_CLEAR_TONER_INFO:
                mOids = MibInfo.createFeaturedClearTonerOids(printerInfo.getPrinterModel());
                break;

            case SNMP_CHECK_DRUM_INFO:
                // The drum OIDs also depend on the colour flag. The drum listener matches replies
                // by OID rather than by position, so a shorter mono list simply leaves the
                // unmatched colour drum values unset.
                if(printerInfo.isColorPrinter()) {
                    mOids = MibInfo.createColorDrumOids(printerInfo.getPrinterModel());
                } else {
                    mOids = MibInfo.createMonoDrumOids(printerInfo.getPrinterModel());
                }
                break;

            case SNMP_CHECK_FEATURED_WHITE_DRUM_INFO:
                mOids = MibInfo.createFeaturedWhiteDrumOids(printerInfo.getPrinterModel());
                break;

            case SNMP_CHECK_FEATURED_CLEAR_DRUM_INFO:
                mOids = MibInfo.createFeaturedClearDrumOids(printerInfo.getPrinterModel());
                break;

            default:
                // An unknown request id leaves mOids null. doInBackground treats that as a
                // disconnect and returns before it creates any session.
                mOids = null;
        }
    }

    /**
     * Sets the event to complete task.
     *
     * @param informListener Event to set
     */
    public void setOnTaskInformListener(OnTaskInformListener informListener) {
        mInformListener = informListener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // mSnmpData is only set once doInBackground has run, so cancelling a task that has not yet
        // reached that point just skips the session cancel.
        if (mSnmpData != null) {
            mSnmpData.cancel();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The UI work is posted with runOnUiThread because doInBackground runs on a worker thread.
        // Dialogs and toasts must not be touched from here directly.
        if (mOids == null) {
            previewActivity.runOnUiThread(() -> {
                previewActivity.dismissDialogFragment(BaseActivity.RequestCode.WAIT_PROGRESS.name());
                previewActivity.showToastDisconnect();
            });
            return null;
        }

        try {
            // If creation fails, mSnmpData stays null and the task ends here.
            mSnmpData = new SnmpData(previewActivity);
        } catch (IOException e) {
            e.printStackTrace();
            mSnmpData = null;
            // Clears the searching flag that the constructor sets for the model probe, so the
            // activity is not left searching when the session cannot be opened. Nothing else tells
            // the UI about this failure.
            previewActivity.mIsSearching = false;
            return null;
        }

        // This runs only for the first request in a chain. It is a reachability pre-check that can
        // end the task with a device-not-found dialog before any SNMP traffic is sent.
        if (mIsFirstAccess && mSnmpData != null) {
            // Sends a status command to the printer's IP address and keeps its text reply. An
            // empty reply skips the parsing below and keeps the HTTP check.
            String str = new GetInfoOKIStatusCommand(mPrinterInfo.getIpAddress()).sendCommand();
            // Falls back to an HTTP check unless the status reply proves otherwise.
            boolean isRead = true;
            // A null reply also passes this test. The null then makes substring throw inside the
            // try, and the catch leaves isRead true, so it is handled the same way as an
            // unparseable reply.
            if (!"".equals(str)) {
                try {
                    // Cuts the reply down to the text between the first line break after "ONLINE"
                    // and the next "\r\n\f". If either marker is missing, indexOf returns -1 and
                    // substring throws StringIndexOutOfBoundsException. The catch then keeps
                    // isRead true and the HTTP check still runs.
                    str = str.substring(str.indexOf("ONLINE"));
                    str = str.substring(str.indexOf("\r\n"));
                    str = str.substring(0, str.indexOf("\r\n\f"));
                    // Only a cleanly parsed segment that lacks the character 0x2A14 skips the HTTP
                    // check. Anything else, including a parse failure, goes on to the HTTP
                    // request.
                    if (str.indexOf(0x2A14) == -1) {
                        isRead = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(isRead) {
                // A plain GET on the printer's root page. httpGet returns null on any I/O failure,
                // and that is treated as the printer not being reachable. Any non-null body, even
                // an empty string, counts as reachable.
                String resp = httpGet("http://" + mPrinterInfo.getIpAddress());
                if(resp == null) {
                    try {
                        // The session is closed here directly and mIsSnmpClosed is left unchanged,
                        // because no query was sent on it yet. doInBackground then returns without
                        // sending the SNMP request.
                        mSnmpData.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    previewActivity.mIsSearching = false;
                    previewActivity.runOnUiThread(() -> {
                        previewActivity.dismissDialogFragment(BaseActivity.RequestCode.WAIT_PROGRESS.name());
                        previewActivity.showDeviceNotFoundErrorDialog();
                    });
                    return null;
                }
            }
        }

        try {
            // Resets the shared closed flag before each query. Every close below is guarded by
            // this flag, so each session is closed at most once even if several response branches
            // reach a close.
            previewActivity.mIsSnmpClosed = false;
            // The reply is handled in this listener and not in doInBackground's return value,
            // which is always null. All later steps in the chain are started from inside it.
            mSnmpData.get(mOids, mComTgt, event -> {
                if (mSnmpId != previewActivity.mCurrentSnmpId) {
                    // Ignore the message of old request if the new request has been issued already.
                    return;
                }
                // Following snmp4j, a null response means the request timed out. event.getError()
                // then tells a plain timeout, where it is null, apart from a failure with an
                // exception.
                PDU respPDU = event.getResponse();
                switch (mRequestId) {
                    case SNMP_CHECK_OKI_PRINTER_MODEL:
                        // The model probe ends the searching state on any reply that passes the id
                        // check, whether or not it succeeds.
                        previewActivity.mIsSearching = false;
                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    // Only the first binding, the sysDescr value, decides the
                                    // outcome. Extra bindings are ignored, and an exception
                                    // binding only logs its OID.
                                    if (i == 0) {
                                        String name;
                                        name = vb.getVariable().toString();
                                        // A description with the expected prefix moves the chain
                                        // on to SNMP_CHECK_BASIC_INFO. Any other description
                                        // closes the session and ends the chain without showing
                                        // anything to the user.
                                        if (name.startsWith("OKI")) {
                                            // cancel is used here instead of close, and
                                            // mIsSnmpClosed stays false, because the next step
                                            // resets that flag itself before its own query.
                                            mSnmpData.cancel();
                                            // Saves the description into the shared PrinterInfo
                                            // before the next step runs. The next step's OIDs come
                                            // from getPrinterModel on this same object.
                                            mPrinterInfo.setPrinterSysDescrWithSNMP(name);
                                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_BASIC_INFO, mPrinterInfo);
                                        } else {
                                            try {
                                                if (!previewActivity.mIsSnmpClosed) {
                                                    previewActivity.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    System.out.println(
                                            vb.getOid() + " -> has exception syntax!");
                                }
                            }
                        } else {
                            // Logs the cause. A timeout without an exception is the only case that
                            // reaches the device-not-found dialog below, while an SNMP error
                            // status only logs its text.
                            if (respPDU == null) {
                                System.out.println("request timeout.");
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                            if (respPDU == null) {
                                System.out.println("request timeout.");
                                // When getError() is non-null the failure was raised as an
                                // exception, and no dialog is shown. The session is still closed
                                // below.
                                if (event.getError() == null) {
                                    previewActivity.runOnUiThread(() -> {
                                        previewActivity.dismissDialogFragment(BaseActivity.RequestCode.WAIT_PROGRESS.name());
                                        previewActivity.showDeviceNotFoundErrorDialog();
                                    });
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                            // Closes the session on every failed model probe, guarded by
                            // mIsSnmpClosed so it is not closed twice.
                            try {
                                if (!previewActivity.mIsSnmpClosed) {
                                    previewActivity.mIsSnmpClosed = true;
                                    mSnmpData.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case SNMP_CHECK_BASIC_INFO:
                        // While the activity is paused, the reply is dropped after closing the
                        // session and no next step is requested, so the chain stops here. The same
                        // guard starts most of the branches below.
                        if (previewActivity.mIsPause) {
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }

                        // Bindings are matched by OID and not by position, so the order of the
                        // reply does not matter. Any field whose OID is missing stays null, or
                        // false for the colour flag, when it is written to PrinterInfo.
                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            String printerName = null;
                            String printerStatus = null;
                            boolean isColor = false;
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    String oid = vb.getOid().toString();
                                    if ("1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0".equals(oid)) {
                                        // The colour flag is true only when this value's text is
                                        // exactly "COLOR". Any other text, for example "MONO",
                                        // makes the printer count as mono for the drum and detail
                                        // requests.
                                        isColor = vb.getVariable().toString().equals("COLOR");
                                    } else if (MibInfo.getMibStatus(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        printerStatus = vb.getVariable().toString();
                                        // Codes "2" to "5" are normalised to "TRUE" and any other
                                        // code is kept as its raw text. For example "3" becomes
                                        // "TRUE", while "1" stays "1" and the print path then
                                        // shows the offline dialog.
                                        if (Arrays.asList("2", "3", "4", "5").contains(printerStatus)) {
                                            printerStatus = "TRUE";
                                        }
                                    } else if ("1.3.6.1.2.1.1.5.0".equals(oid)) {
                                        printerName = vb.getVariable().toString();
                                    }
                                } else {
                                    System.out.println(vb.getOid() + " -> has exception syntax!");
                                }
                            }

                            // The session is closed before the results are stored and before the
                            // next step is requested, so the next task starts a fresh session.
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // These three setters run even when a value was not found in the
                            // reply, so an earlier name or status is overwritten with null.
                            mPrinterInfo.setPrinterNameWithSNMP(printerName);
                            mPrinterInfo.setPrinterStatus(printerStatus);
                            mPrinterInfo.setColorPrinter(isColor);

                            // mPrinterInfoParent picks what happens next. "PrinterInfoActivity"
                            // continues the consumable chain with the featured-colour check.
                            // "PrintOut" decides whether to print. An empty reply, or any other
                            // parent value, does nothing more.
                            if (size > 0 && previewActivity.mPrinterInfoParent.equals("PrinterInfoActivity")) {
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_FEATURED_ENABLED, mPrinterInfo);
                                mSnmpData.cancel();
                            } else if (size > 0 && previewActivity.mPrinterInfoParent.equals("PrintOut")) {
                                previewActivity.runOnUiThread(() -> previewActivity.dismissDialogFragment(BaseActivity.RequestCode.WAIT_PROGRESS.name()));
                                if ("TRUE".equals(mPrinterInfo.getPrinterStatus())) {
                                    previewActivity.runOnUiThread(() -> previewActivity.printStart(mPrinterInfo));

                                } else {
                                    previewActivity.runOnUiThread(previewActivity::showOfflineErrorDialog);
                                }
                                mSnmpData.cancel();
                            }
                        } else {
                            // Only a timeout without an exception shows the device-not-found
                            // dialog. An SNMP error status only logs, and the session is not
                            // closed on this path.
                            if (respPDU == null) {
                                System.out.println("request timeout.");
                                if (event.getError() == null) {
                                    previewActivity.runOnUiThread(() -> {
                                        previewActivity.dismissDialogFragment(BaseActivity.RequestCode.WAIT_PROGRESS.name());
                                        previewActivity.showDeviceNotFoundErrorDialog();
                                    });
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                        }
                        break;

                    case SNMP_CHECK_DETAIL_INFO:
                        // Runs before the pause check and before the reply is checked, so the
                        // listener is told even when the reply is dropped or failed.
                        if (mInformListener != null) {
                            // Notifies completion of SNMP access.
                            mInformListener.onTaskFinished();
                        }

                        if (previewActivity.mIsPause) {
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }

                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    // Values are mapped by position in the reply, so the order of
                                    // the OIDs from createColorOids or createMonoOids must match
                                    // these cases. Positions from 8 onward are ignored.
                                    switch (i) {
                                        case 0:
                                            // Integer.parseInt throws NumberFormatException on
                                            // non-numeric text such as "NULL". ajustValue turns
                                            // negative readings into 0, for example -2 becomes 0
                                            // while 57 stays 57.
                                            mPrinterInfo.setTonerBlack(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                        case 1:
                                            mPrinterInfo.setTonerCyan(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                        case 2:
                                            mPrinterInfo.setTonerMagenta(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                        case 3:
                                            mPrinterInfo.setTonerYellow(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                        case 4:
                                            mPrinterInfo.setBeltCurrent(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                        case 5:
                                            mPrinterInfo.setBeltMax(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                        case 6:
                                            mPrinterInfo.setFuserCurrent(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                        case 7:
                                            mPrinterInfo.setFuserMax(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                    }
                                } else {
                                    System.out.println(vb.getOid() + " -> has exception syntax!");
                                }
                            }
                            // Closes the session before the info screen opens. This is the last
                            // SNMP step of the chain.
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A reply with no bindings leaves the progress dialog in place and
                            // does not open the screen. Otherwise PrinterInfoActivity opens with
                            // request code 200 and receives the filled PrinterInfo, which carries
                            // every value gathered by the chain.
                            if (size != 0) {
                                previewActivity.dismissDialogFragment(BaseActivity.RequestCode.WAIT_PROGRESS.name());
                                Intent intent = new Intent(previewActivity.getApplicationContext(), PrinterInfoActivity.class);
                                intent.putExtra("printer_name", mPrinterInfo.getPrinterName());
                                intent.putExtra("printer_type", mPrinterInfo.isColorPrinter());
                                intent.putExtra("printer_status", mPrinterInfo.getPrinterStatus());
                                intent.putExtra("printerInfo", mPrinterInfo);
                                previewActivity.startActivityForResult(intent, 200);
                            }
                        } else {
                            if (respPDU == null) {
                                System.out.println("request timeout.");
                                if (event.getError() == null) {
                                    previewActivity.runOnUiThread(() -> {
                                        previewActivity.dismissDialogFragment(BaseActivity.RequestCode.WAIT_PROGRESS.name());
                                        previewActivity.showDeviceNotFoundErrorDialog();
                                    });
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                        }
                        break;

                    case SNMP_CHECK_WASTE_ENABLED:
                        if (previewActivity.mIsPause) {
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }

                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            // The waste-toner feature is treated as present when the first binding
                            // came back without an exception. The binding's value is not
                            // inspected.
                            boolean waste = false;
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    if (i == 0) {
                                        waste = true;
                                    }
                                } else {
                                    System.out.println(vb.getOid() + " -> has exception syntax!");
                                }
                            }
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // With waste toner present the chain goes to SNMP_CHECK_WASTE_INFO,
                            // which then goes on to drums. Without it, the waste values are set to
                            // -1 and the chain skips straight to SNMP_CHECK_DRUM_INFO.
                            if (waste) {
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_WASTE_INFO, mPrinterInfo);
                            } else {
                                mPrinterInfo.setWasteTonerCurrent(-1);
                                mPrinterInfo.setWasteTonerMax(-1);
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_DRUM_INFO, mPrinterInfo);
                            }
                        } else {
                            // A timeout is treated like a printer without waste toner: the values
                            // become -1 and the chain continues to drums. An SNMP error status
                            // only logs and ends the chain.
                            if (respPDU == null) {
                                if (mSnmpData != null) {
                                    try {
                                        if (!previewActivity.mIsSnmpClosed) {
                                            previewActivity.mIsSnmpClosed = true;
                                            mSnmpData.close();

                                            // These steps sit inside the mIsSnmpClosed guard. If
                                            // the session was already marked closed, the chain
                                            // stops here instead of moving on.
                                            mPrinterInfo.setWasteTonerCurrent(-1);
                                            mPrinterInfo.setWasteTonerMax(-1);
                                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_DRUM_INFO, mPrinterInfo);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                        }
                        break;

                    case SNMP_CHECK_WASTE_INFO:
                        if (previewActivity.mIsPause) {
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }

                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    switch (i) {
                                        case 0:
                                            // Position 0 is the current waste level and position 1
                                            // its maximum, both clamped by ajustValue.
                                            mPrinterInfo.setWasteTonerCurrent(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                        case 1:
                                            mPrinterInfo.setWasteTonerMax(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                    }
                                } else {
                                    System.out.println(vb.getOid() + " -> has exception syntax!");
                                }
                            }
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Continues to drums after the waste values are stored. Any value
                            // missing from the reply keeps whatever PrinterInfo held before.
                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_DRUM_INFO, mPrinterInfo);
                        } else {
                            if (respPDU == null) {
                                // A timeout here marks the waste values as unknown (-1) but still
                                // moves on to drums, so the info screen can be reached without
                                // them.
                                if (mSnmpData != null) {
                                    try {
                                        if (!previewActivity.mIsSnmpClosed) {
                                            previewActivity.mIsSnmpClosed = true;
                                            mSnmpData.close();

                                            mPrinterInfo.setWasteTonerCurrent(-1);
                                            mPrinterInfo.setWasteTonerMax(-1);
                                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_DRUM_INFO, mPrinterInfo);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                        }
                        break;

                    case SNMP_CHECK_FEATURED_ENABLED:
                        if (previewActivity.mIsPause) {
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }
                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            // Only the first binding's text is kept. It stays null when the reply
                            // is empty or the first binding is an exception, and that counts as no
                            // featured colour.
                            String res = null;
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    if (i == 0) {
                                        res = vb.getVariable().toString();
                                    }
                                } else {
                                    System.out.println(vb.getOid() + " -> has exception syntax!");
                                }
                            }
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The text must be exactly "WHITE" or "CLEAR". The chosen colour is
                            // stored on PrinterInfo, and the following toner and drum steps read
                            // it back to pick their request ids.
                            if("WHITE".equals(res)) {
                                mPrinterInfo.setFeaturedColor("WHITE");
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_FEATURED_WHITE_TONER_INFO, mPrinterInfo);

                            } else if("CLEAR".equals(res)) {
                                mPrinterInfo.setFeaturedColor("CLEAR");
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_FEATURED_CLEAR_TONER_INFO, mPrinterInfo);

                            } else {
                                // Without a featured colour, all featured values are set to -1 and
                                // the chain skips the featured toner and drum steps, going
                                // straight to the waste-toner check.
                                mPrinterInfo.setFeaturedColor(null);
                                mPrinterInfo.setFeaturedToner(-1);
                                mPrinterInfo.setFeaturedDrumCurrent(-1);
                                mPrinterInfo.setFeaturedDrumMax(-1);
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_WASTE_ENABLED, mPrinterInfo);
                            }
                        } else {
                            // A timeout is handled like a printer with no featured colour, and the
                            // chain still continues to the waste-toner check.
                            if (respPDU == null) {
                                if (mSnmpData != null) {
                                    try {
                                        if (!previewActivity.mIsSnmpClosed) {
                                            previewActivity.mIsSnmpClosed = true;
                                            mSnmpData.close();

                                            mPrinterInfo.setFeaturedColor(null);
                                            mPrinterInfo.setFeaturedToner(-1);
                                            mPrinterInfo.setFeaturedDrumCurrent(-1);
                                            mPrinterInfo.setFeaturedDrumMax(-1);
                                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_WASTE_ENABLED, mPrinterInfo);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                        }
                        break;

                    case SNMP_CHECK_FEATURED_WHITE_TONER_INFO:
                    case SNMP_CHECK_FEATURED_CLEAR_TONER_INFO:
                        if (previewActivity.mIsPause) {
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }

                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    // Only position 0, the featured toner level, is read. Any
                                    // further bindings are ignored.
                                    switch (i) {
                                        case 0:
                                            mPrinterInfo.setFeaturedToner(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                            break;
                                    }
                                } else {
                                    System.out.println(vb.getOid() + " -> has exception syntax!");
                                }
                            }
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Reads back the colour stored by the featured-enabled step to choose
                            // the matching drum request. The white and clear toner ids share this
                            // branch.
                            String featuredColor = mPrinterInfo.getFeaturedColor();
                            if("WHITE".equals(featuredColor)) {
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_FEATURED_WHITE_DRUM_INFO, mPrinterInfo);

                            } else if("CLEAR".equals(featuredColor)) {
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_FEATURED_CLEAR_DRUM_INFO, mPrinterInfo);

                            } else {
                                // This case only comes up if the stored colour is neither "WHITE"
                                // nor "CLEAR". The drum values become -1 and the chain moves on to
                                // the waste-toner check.
                                mPrinterInfo.setFeaturedDrumCurrent(-1);
                                mPrinterInfo.setFeaturedDrumMax(-1);
                                previewActivity.checkPrinterWithSNMP(SNMP_CHECK_WASTE_ENABLED, mPrinterInfo);
                            }
                        } else {
                            // A timeout resets all featured values to -1, including the colour,
                            // and not only the toner level, then continues to the waste-toner
                            // check.
                            if (respPDU == null) {
                                if (mSnmpData != null) {
                                    try {
                                        if (!previewActivity.mIsSnmpClosed) {
                                            previewActivity.mIsSnmpClosed = true;
                                            mSnmpData.close();

                                            mPrinterInfo.setFeaturedColor(null);
                                            mPrinterInfo.setFeaturedToner(-1);
                                            mPrinterInfo.setFeaturedDrumCurrent(-1);
                                            mPrinterInfo.setFeaturedDrumMax(-1);
                                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_WASTE_ENABLED, mPrinterInfo);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                        }
                        break;

                    case SNMP_CHECK_FEATURED_WHITE_DRUM_INFO:
                    case SNMP_CHECK_FEATURED_CLEAR_DRUM_INFO:
                        if (previewActivity.mIsPause) {
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }

                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    String oid = vb.getOid().toString();
                                    // Both the white and clear drum OIDs for the model are tested,
                                    // so one branch serves both request ids. A binding that
                                    // matches neither pair is ignored.
                                    if (MibInfo.getMibDrumWhite(mPrinterInfo.getPrinterModel()).equals(oid)
                                            || MibInfo.getMibDrumClear(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setFeaturedDrumCurrent(ajustValue(Integer.parseInt(vb.getVariable().toString())));

                                    } else if (MibInfo.getMibDrumWhiteMaxLebel(mPrinterInfo.getPrinterModel()).equals(oid)
                                            || MibInfo.getMibDrumClearMaxLebel(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setFeaturedDrumMax(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    }
                                } else {
                                    System.out.println(vb.getOid() + " -> has exception syntax!");
                                }
                            }
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // When the featured drum step succeeds, the chain always goes on to
                            // the waste-toner check.
                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_WASTE_ENABLED, mPrinterInfo);
                        } else {
                            if (respPDU == null) {
                                // A timeout clears only the featured drum values. The featured
                                // colour and toner level read earlier are kept.
                                if (mSnmpData != null) {
                                    try {
                                        if (!previewActivity.mIsSnmpClosed) {
                                            previewActivity.mIsSnmpClosed = true;
                                            mSnmpData.close();

                                            mPrinterInfo.setFeaturedDrumCurrent(-1);
                                            mPrinterInfo.setFeaturedDrumMax(-1);
                                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_WASTE_ENABLED, mPrinterInfo);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                        }
                        break;

                    case SNMP_CHECK_DRUM_INFO:
                        if (previewActivity.mIsPause) {
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }

                        if ((respPDU != null) && (respPDU.getErrorStatus() == PDU.noError)) {
                            int size = respPDU.size();
                            for (int i = 0; i < size; i++) {
                                VariableBinding vb = respPDU.get(i);
                                if (!vb.isException()) {
                                    String oid = vb.getOid().toString();
                                    // Each binding is compared against the model's eight drum
                                    // OIDs, current and maximum for black, cyan, magenta and
                                    // yellow. The reply order therefore does not matter, and
                                    // colours not queried, as on a mono printer, keep their
                                    // earlier values.
                                    if (MibInfo.getMibDrumBlack(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setDrumBlackCurrent(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    } else if (MibInfo.getMibDrumBlackMaxLebel(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setDrumBlackMax(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    } else if (MibInfo.getMibDrumCyan(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setDrumCyanCurrent(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    } else if (MibInfo.getMibDrumCyanMaxLebel(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setDrumCyanMax(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    } else if (MibInfo.getMibDrumMagenta(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setDrumMagentaCurrent(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    } else if (MibInfo.getMibDrumMagentaMaxLebel(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setDrumMagentaMax(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    } else if (MibInfo.getMibDrumYellow(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setDrumYellowCurrent(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    } else if (MibInfo.getMibDrumYellowMaxLebel(mPrinterInfo.getPrinterModel()).equals(oid)) {
                                        mPrinterInfo.setDrumYellowMax(ajustValue(Integer.parseInt(vb.getVariable().toString())));
                                    }
                                } else {
                                    System.out.println(vb.getOid() + " -> has exception syntax!");
                                }
                            }
                            if (mSnmpData != null) {
                                try {
                                    if (!previewActivity.mIsSnmpClosed) {
                                        previewActivity.mIsSnmpClosed = true;
                                        mSnmpData.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Drum info is the last step before SNMP_CHECK_DETAIL_INFO, which
                            // reads toner, belt and fuser and then opens the info screen.
                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_DETAIL_INFO, mPrinterInfo);
                        } else {
                            if (respPDU == null) {
                                if (mSnmpData != null) {
                                    try {
                                        if (!previewActivity.mIsSnmpClosed) {
                                            previewActivity.mIsSnmpClosed = true;
                                            mSnmpData.close();

                                            // A timeout sets all eight drum values to -1 and still
                                            // requests detail info, so the screen opens with the
                                            // drums marked unknown.
                                            mPrinterInfo.setDrumBlackCurrent(-1);
                                            mPrinterInfo.setDrumBlackMax(-1);
                                            mPrinterInfo.setDrumCyanCurrent(-1);
                                            mPrinterInfo.setDrumCyanMax(-1);
                                            mPrinterInfo.setDrumMagentaCurrent(-1);
                                            mPrinterInfo.setDrumMagentaMax(-1);
                                            mPrinterInfo.setDrumYellowCurrent(-1);
                                            mPrinterInfo.setDrumYellowMax(-1);
                                            previewActivity.checkPrinterWithSNMP(SNMP_CHECK_DETAIL_INFO, mPrinterInfo);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                System.out.println(respPDU.getErrorStatusText());
                            }
                        }
                        break;
                }
            });
        } catch (IOException e) {
            // An IOException raised while sending the request only clears the searching flag. No
            // dialog is shown and the progress indicator is left as it is.
            e.printStackTrace();
            previewActivity.mIsSearching = false;
        }
        // The result is always null. All outcomes are delivered through the activity from the SNMP
        // listener, not through AsyncTask's result.
        return null;
    }

    /**
     * Clamps negative values to 0.
     *
     * @param value the value to adjust
     * @return the value, or 0 if it is negative
     */
    public int ajustValue(int value) {
        // Clamps readings to zero or more. For example -1 becomes 0 and 80 stays 80. The chain's
        // own -1 markers are set directly and never pass through here.
        return Math.max(value, 0);
    }

    /**
     * Returns the response body as one string, or null if opening or reading the connection fails.
     * The caller reads null as the printer being unreachable.
     */
    public String httpGet(String url) {
        Log.d(TAG, "httpGet " + url);
        try {
            // Goes through createConnection, which subclasses can override to return a different
            // URLConnection. A malformed URL throws MalformedURLException, an IOException caught
            // by the outer handler.
            final URLConnection connection = createConnection(url);
            connection.setDoInput(true);
            try (InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder stringBuilder = new StringBuilder();
                String inputLine;
                // readLine drops the line terminators, so the lines are joined with no separator.
                // For example a body of "a\nb" comes back as "ab".
                while ((inputLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(inputLine);
                }
                // An empty body returns "" rather than null, and the caller counts that as a
                // successful reply.
                return stringBuilder.toString();
            } catch (IOException e) {
                // A failure while reading falls through to the final return null. The
                // try-with-resources has already closed the streams by then.
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected URLConnection createConnection(String url) throws IOException {
        // Opens the connection with default settings, without setting any timeout here. No request
        // is made until getInputStream is called in httpGet.
        return new URL(url).openConnection();
    }
}
