package com.velnofen.mobileprint;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextWatcher;
import android.view.View;
import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.VariableBinding;

public class PreviewActivity extends CommonActivity implements View.OnClickListener, View.OnTouchListener,
        CustomListener.OnTaskInformListener, TextWatcher, CustomListener.OnPreviewImageMatrixChangeListener,
        CustomListener.OnPreviewFlingListener, CustomListener.OnPreviewModeChangeListener {
    private GetPrinterDetailInfoTask mAcquisitionInfoTask;
    private boolean mIsPause;
    private boolean mIsRetainNonConfigurationInstance;
    private String mPrinterInfoParent;
    private SnmpData mSnmpData;
    private boolean mIsSearching;
    /**
     * The id of the newest SNMP request. Replies from tasks with a different mSnmpId are ignored.
     */
    private int mCurrentSnmpId;
    /**
     * Shared by all tasks. It keeps each response round from closing the session more than once.
     */
    private boolean mIsSnmpClosed;

    /**
     * A background task that sends one SNMP GET for a single step of the printer-info chain,
     * identified by mRequestId. It handles the reply in a listener that may start the next step.
     */
    private class GetPrinterDetailInfoTask extends AsyncTask<Void, Void, Void> {
        protected final PrinterInfo mPrinterInfo;
        protected final int mRequestId;
        protected final int mSnmpId;
        protected final String[] mOids;
        protected final CommunityTarget mComTgt;
        protected final SnmpData mSnmpData;
        protected CustomListener.OnTaskInformListener mInformListener;
        /**
         * False by default. Only a task with this set runs the status-command and HTTP check
         * before its SNMP request.
         */
        protected boolean mIsFirstAccess = false;

        @Override
        protected Void doInBackground(Void... params) {
            // With no OIDs to query, the task reports a disconnect and sends nothing.
            if (mOids == null) {
                PreviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreviewActivity.this.dismissProgress();
                        PreviewActivity.this.showToastDisconnect();
                    }
                });
            } else {
                // The device status command is sent only on the first access, and only when a
                // session exists. Later steps go straight to SNMP.
                if (mIsFirstAccess && mSnmpData != null) {
                    GetInfoOKIStatusCommand getComm = new GetInfoOKIStatusCommand(mPrinterInfo.getIpAddress());
                    String result = getComm.sendCommand();
                    boolean isDeepSleep = false;
                    // An empty reply to the status command is treated the same as a deep-sleep
                    // result.
                    if ("".equals(result)) {
                        isDeepSleep = true;
                    } else {
                        try {
                            int index = result.indexOf("ONLINE");
                            result = result.substring(index, result.length());
                            index = result.indexOf("\r\n");
                            result = result.substring(index, result.length());
                            index = result.indexOf("\r\n\f");
                            // The segment between the first CRLF after "ONLINE" and the following
                            // CRLF+FF is searched for the character with code 10772. A match sets
                            // isDeepSleep. If either marker is missing, indexOf returns -1,
                            // substring throws, and the catch below also sets isDeepSleep.
                            if (result.substring(0, index).indexOf(10772) != -1) {
                                isDeepSleep = true;
                            }
                        } catch (Exception e) {
                            isDeepSleep = true;
                            e.printStackTrace();
                        }
                    }

                    if (isDeepSleep) {
                        // In deep sleep, a plain HTTP GET to the printer's address must return
                        // something before SNMP is tried. A null result shows the disconnect toast
                        // and ends the task without sending any SNMP request.
                        if (null == PreviewActivity.this.httpGet("http://" + mPrinterInfo.getIpAddress())) {
                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PreviewActivity.this.dismissProgress();
                                    PreviewActivity.this.showToastDisconnect();
                                }
                            });
                            return null;
                        }
                    }
                }

                Object userHandle = null;
                try {
                    // This shared flag is reset before each request so the first close in this
                    // task's callback goes through. Every later close in the same round is skipped
                    // by the !mIsSnmpClosed checks.
                    mIsSnmpClosed = false;
                    // This listener runs when the response arrives, not on the UI thread, which is
                    // why toasts and progress changes are posted with runOnUiThread. Inside it,
                    // mSnmpData means the task's own session field, not the activity's field of
                    // the same name.
                    ResponseListener listener = new ResponseListener() {
                        @Override
                        public void onResponse(ResponseEvent event) {
                            // Responses from a superseded request are dropped. Only a task whose
                            // mSnmpId still equals the activity's mCurrentSnmpId may update
                            // mPrinterInfo or start the next step.
                            if (mSnmpId != mCurrentSnmpId) {
                                return;
                            }
                            PDU resPDU = event.getResponse();

                            // The steps form a chain keyed by request id. 1 goes to 2. 2 goes to 6
                            // or starts printing. 6 goes to 7, 8 or 4. 7 and 8 go to 10, 11 or 4.
                            // 10 and 11 go to 4. 4 goes to 5 or 9. 5 goes to 9. 9 goes to 3. 3
                            // opens PrinterInfoActivity. Changing a target id reroutes everything
                            // after it.
                            switch (mRequestId) {
                            case 1:
                                // The search ends on any reply to step 1, including timeouts and
                                // errors.
                                mIsSearching = false;
                                // A response that came back with an error status is only logged.
                                // No next request is made after it.
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);

                                        if (!varBind.isException()) {
                                            if (i == 0) {
                                                String sysDescr = varBind.getVariable().toString();
                                                // Only binding 0 is checked. The chain goes on to
                                                // step 2 only when sysDescr starts with the
                                                // three-character prefix tested here. Otherwise it
                                                // ends quietly.
                                                if (sysDescr.substring(0, 3).equals("OKI")) {
                                                    // The step-1 session is cancelled here, not closed.
                                                    // Then step 2 starts for the same PrinterInfo.
                                                    mSnmpData.cancel();
                                                    mPrinterInfo.setPrinterSysDescrWithSNMP(sysDescr);
                                                    checkPrinterWithSNMP(2, mPrinterInfo);
                                                }
                                            }
                                        } else {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                        }
                                    }
                                } else {
                                    if (resPDU == null) {
                                        System.out.println("request timeout.");
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }

                                    if (resPDU == null) {
                                        System.out.println("request timeout.");
                                        // A disconnect toast is shown only for a timeout with no
                                        // error attached. A timeout that carries an error shows
                                        // nothing.
                                        if (event.getError() == null) {
                                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PreviewActivity.this.dismissProgress();
                                                    PreviewActivity.this.showToastDisconnect();
                                                }
                                            });
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 2:
                                // If the activity is paused and not being kept across a
                                // configuration change, the session is closed and the chain stops
                                // here. No printer data is applied.
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    String printerName = null;
                                    String printerStatus = null;
                                    boolean isColorPrinter = false;
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        String responseOid = varBind.getOid().toString();
                                        // Bindings are matched against the OIDs for this printer
                                        // model, so their order in the response does not matter.
                                        // Each binding sets at most one field.
                                        if (MibInfo.getMibPrinterType(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            String printerType = varBind.getVariable().toString();
                                            // Only the exact string "COLOR" marks a colour
                                            // printer. Any other value, including a different
                                            // letter case, counts as monochrome.
                                            if (printerType.equals("COLOR")) {
                                                isColorPrinter = true;
                                            } else {
                                                isColorPrinter = false;
                                            }
                                            continue;
                                        }
                                        if (MibInfo.getMibStatus(mPrinterInfo.getPrinterModel()).equals(responseOid)) {
                                            printerStatus = varBind.getVariable().toString();
                                            // Status values "2" through "5" are all turned into
                                            // "TRUE". Any other value is stored as received. The
                                            // print branch below starts printing only when the
                                            // status is "TRUE".
                                            if ("2".equals(printerStatus) || "3".equals(printerStatus)
                                                    || "4".equals(printerStatus) || "5".equals(printerStatus)) {
                                                printerStatus = "TRUE";
                                            }
                                            continue;
                                        }
                                        if (MibInfo.getMibPrinterName(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            printerName = varBind.getVariable().toString();
                                            continue;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                    mPrinterInfo.setPrinterNameWithSNMP(printerName);
                                    mPrinterInfo.setPrinterStatus(printerStatus);
                                    mPrinterInfo.setColorPrinter(isColorPrinter);

                                    // Which follow-up runs depends on the exact mPrinterInfoParent
                                    // string. For any other value, or when no bindings came back,
                                    // the fields are set and the chain ends here.
                                    if (numVarBinds > 0 && mPrinterInfoParent.equals("PrinterInfoActivity")) {
                                        checkPrinterWithSNMP(6, mPrinterInfo);
                                        mSnmpData.cancel();
                                    } else if (numVarBinds > 0 && mPrinterInfoParent.equals("PrintOut")) {
                                        // The progress indicator is dismissed before the print
                                        // decision, so it is gone whether printing starts or the
                                        // failure toast is shown.
                                        PreviewActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                            }
                                        });

                                        if ("TRUE".equals(mPrinterInfo.getPrinterStatus())) {
                                            PreviewActivity.this.printStart(mPrinterInfo);
                                        } else {
                                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Message.customToast(PreviewActivity.this.mActivity, getText(
                                                            R.string.toast_fail_print).toString());
                                                }
                                            });
                                        }
                                        mSnmpData.cancel();
                                    }
                                } else {
                                    if (resPDU == null) {
                                        System.out.println("request timeout.");
                                        if (event.getError() == null) {
                                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PreviewActivity.this.dismissProgress();
                                                    PreviewActivity.this.showToastDisconnect();
                                                }
                                            });
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 3:
                                // This informs the listener of the task held in
                                // mAcquisitionInfoTask, which need not be this task. It runs
                                // before the pause check, so the listener is told even when the
                                // result is then discarded.
                                if (mAcquisitionInfoTask != null) {
                                    if (mAcquisitionInfoTask.mInformListener != null) {
                                        mAcquisitionInfoTask.mInformListener.onTaskFinished();
                                    }
                                }

                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }

                                        // Values are assigned by position, not by OID. Binding 0
                                        // is black toner, 1 cyan, 2 magenta, 3 yellow, 4 and 5 are
                                        // belt current and max, and 6 and 7 are fuser current and
                                        // max. Changing the request's OID order shifts every
                                        // field, and bindings past 7 are ignored.
                                        switch (i) {
                                        case 0:
                                            mPrinterInfo.setTonerBlack(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;

                                        case 1:
                                            mPrinterInfo.setTonerCyan(ajustValue(Integer.parseInt(varBind.getVariable()
                                                    .toString())));
                                            break;

                                        case 2:
                                            mPrinterInfo.setTonerMagenta(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;

                                        case 3:
                                            mPrinterInfo.setTonerYellow(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;

                                        case 4:
                                            mPrinterInfo.setBeltCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;
                                        case 5:
                                            mPrinterInfo.setBeltMax(ajustValue(Integer.parseInt(varBind.getVariable()
                                                    .toString())));
                                            break;
                                        case 6:
                                            mPrinterInfo.setFuserCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;
                                        case 7:
                                            mPrinterInfo.setFuserMax(ajustValue(Integer.parseInt(varBind.getVariable()
                                                    .toString())));
                                            break;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // The info screen opens only when at least one binding came
                                    // back. It receives name, type, status and the whole
                                    // PrinterInfo, and its result returns under request code 200.
                                    if (numVarBinds != 0) {
                                        PreviewActivity.this.dismissProgress();
                                        Intent intent = new Intent(getApplicationContext(), PrinterInfoActivity.class);
                                        intent.putExtra("printer_name", mPrinterInfo.getPrinterName());
                                        intent.putExtra("printer_type", mPrinterInfo.isColorPrinter());
                                        intent.putExtra("printer_status", mPrinterInfo.getPrinterStatus());
                                        intent.putExtra("printerInfo", mPrinterInfo);
                                        startActivityForResult(intent, 200);
                                    }
                                } else {
                                    if (resPDU == null) {
                                        System.out.println("request timeout.");
                                        if (event.getError() == null) {
                                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PreviewActivity.this.dismissProgress();
                                                    PreviewActivity.this.showToastDisconnect();
                                                }
                                            });
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 4:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    boolean isWasteTonerEnabled = false;
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        // Waste toner counts as present only when binding 0 is not
                                        // an exception. Its value is never read here.
                                        if (i == 0) {
                                            isWasteTonerEnabled = true;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    if (isWasteTonerEnabled) {
                                        checkPrinterWithSNMP(5, mPrinterInfo);
                                    } else {
                                        // -1 marks waste toner values that could not be read. Step
                                        // 5 is skipped and the chain continues with step 9.
                                        mPrinterInfo.setWasteTonerCurrent(-1);
                                        mPrinterInfo.setWasteTonerMax(-1);
                                        checkPrinterWithSNMP(9, mPrinterInfo);
                                    }
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                // The fallback values and the hand-off to step 9
                                                // happen only inside this guard. A timeout that
                                                // arrives after the session was already closed
                                                // therefore does nothing, and the chain cannot be
                                                // started twice.
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    mPrinterInfo.setWasteTonerCurrent(-1);
                                                    mPrinterInfo.setWasteTonerMax(-1);
                                                    checkPrinterWithSNMP(9, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 5:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }

                                        // Binding 0 is the current waste toner value and binding 1
                                        // is the max.
                                        switch (i) {
                                        case 0:
                                            mPrinterInfo.setWasteTonerCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;

                                        case 1:
                                            mPrinterInfo.setWasteTonerMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    checkPrinterWithSNMP(9, mPrinterInfo);
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    // When the request times out, both waste toner
                                                    // values are set to -1 and the chain still goes on
                                                    // to step 9.
                                                    mPrinterInfo.setWasteTonerCurrent(-1);
                                                    mPrinterInfo.setWasteTonerMax(-1);
                                                    checkPrinterWithSNMP(9, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 6:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    String featuredType = null;
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        if (i == 0) {
                                            featuredType = varBind.getVariable().toString();
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // The featured colour decides the next step: 7 for "WHITE", 8
                                    // for "CLEAR". Any other value, or no value, clears all
                                    // featured fields to null or -1 and jumps straight to step 4,
                                    // skipping 7, 8, 10 and 11.
                                    if ("WHITE".equals(featuredType)) {
                                        mPrinterInfo.setFeaturedColor("WHITE");
                                        checkPrinterWithSNMP(7, mPrinterInfo);
                                    } else if ("CLEAR".equals(featuredType)) {
                                        mPrinterInfo.setFeaturedColor("CLEAR");
                                        checkPrinterWithSNMP(8, mPrinterInfo);
                                    } else {
                                        // The featured toner and drum values are set to -1 so
                                        // later screens see them as unavailable, not as values
                                        // left over from an earlier printer.
                                        mPrinterInfo.setFeaturedColor(null);
                                        mPrinterInfo.setFeaturedToner(-1);
                                        mPrinterInfo.setFeaturedDrumCurrent(-1);
                                        mPrinterInfo.setFeaturedDrumMax(-1);
                                        checkPrinterWithSNMP(4, mPrinterInfo);
                                    }
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    // A timeout is handled like a printer with no
                                                    // featured colour: the colour is cleared to null and
                                                    // the chain goes on to step 4.
                                                    mPrinterInfo.setFeaturedColor(null);
                                                    mPrinterInfo.setFeaturedToner(-1);
                                                    mPrinterInfo.setFeaturedDrumCurrent(-1);
                                                    mPrinterInfo.setFeaturedDrumMax(-1);
                                                    checkPrinterWithSNMP(4, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 7:
                            case 8:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }

                                        switch (i) {
                                        case 0:
                                            mPrinterInfo.setFeaturedToner(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // Steps 7 and 8 share this code. The route is taken from the
                                    // featured colour stored in step 6, not from the request id,
                                    // so step 6 must have run first.
                                    String colorType = mPrinterInfo.getFeaturedColor();
                                    if ("WHITE".equals(colorType)) {
                                        checkPrinterWithSNMP(10, mPrinterInfo);
                                    } else if ("CLEAR".equals(colorType)) {
                                        checkPrinterWithSNMP(11, mPrinterInfo);
                                    } else {
                                        // The drum values are set to -1 because steps 10 and 11
                                        // are skipped for any colour other than "WHITE" or
                                        // "CLEAR".
                                        mPrinterInfo.setFeaturedDrumCurrent(-1);
                                        mPrinterInfo.setFeaturedDrumMax(-1);
                                        checkPrinterWithSNMP(4, mPrinterInfo);
                                    }
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    // A timeout in step 7 or 8 also clears the featured
                                                    // colour, so no white or clear data is shown for
                                                    // this printer.
                                                    mPrinterInfo.setFeaturedColor(null);
                                                    mPrinterInfo.setFeaturedToner(-1);
                                                    mPrinterInfo.setFeaturedDrumCurrent(-1);
                                                    mPrinterInfo.setFeaturedDrumMax(-1);
                                                    checkPrinterWithSNMP(4, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 10:
                            case 11:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        String responseOid = varBind.getOid().toString();
                                        // Unlike step 3, bindings are matched by OID. Either the
                                        // white or the clear drum OID fills the current value, and
                                        // either max-level OID fills the max. Any other OID is
                                        // ignored.
                                        if (!(MibInfo.getMibDrumWhite(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid) || MibInfo.getMibDrumClear(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid))) {
                                            if (MibInfo.getMibDrumWhiteMaxLebel(mPrinterInfo.getPrinterModel())
                                                    .equals(responseOid)
                                                    || MibInfo.getMibDrumClearMaxLebel(
                                                            mPrinterInfo.getPrinterModel()).equals(responseOid)) {
                                                mPrinterInfo.setFeaturedDrumMax(ajustValue(Integer.parseInt(varBind
                                                        .getVariable().toString())));
                                            }
                                        } else {
                                            mPrinterInfo.setFeaturedDrumCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    checkPrinterWithSNMP(4, mPrinterInfo);
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    // A timeout keeps any featured toner already read
                                                    // and sets only the featured drum values to -1
                                                    // before step 4.
                                                    mPrinterInfo.setFeaturedDrumCurrent(-1);
                                                    mPrinterInfo.setFeaturedDrumMax(-1);
                                                    checkPrinterWithSNMP(4, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 9:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        String responseOid = varBind.getOid().toString();
                                        // Drum values are matched by OID, so the order of bindings
                                        // in the response does not matter. Bindings with an
                                        // unlisted OID leave their fields unchanged.
                                        if (MibInfo.getMibDrumBlack(mPrinterInfo.getPrinterModel()).equals(responseOid)) {
                                            mPrinterInfo.setDrumBlackCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumBlackMaxLebel(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid)) {
                                            mPrinterInfo.setDrumBlackMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumCyan(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            mPrinterInfo.setDrumCyanCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumCyanMaxLebel(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid)) {
                                            mPrinterInfo.setDrumCyanMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumMagenta(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            mPrinterInfo.setDrumMagentaCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumMagentaMaxLebel(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid)) {
                                            mPrinterInfo.setDrumMagentaMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumYellow(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            mPrinterInfo.setDrumYellowCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumYellowMaxLebel(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid)) {
                                            mPrinterInfo.setDrumYellowMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    checkPrinterWithSNMP(3, mPrinterInfo);
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    // When the request times out, all eight drum values
                                                    // are set to -1 so the info screen reached through
                                                    // step 3 still gets a full set.
                                                    mPrinterInfo.setDrumBlackCurrent(-1);
                                                    mPrinterInfo.setDrumBlackMax(-1);
                                                    mPrinterInfo.setDrumCyanCurrent(-1);
                                                    mPrinterInfo.setDrumCyanMax(-1);
                                                    mPrinterInfo.setDrumMagentaCurrent(-1);
                                                    mPrinterInfo.setDrumMagentaMax(-1);
                                                    mPrinterInfo.setDrumYellowCurrent(-1);
                                                    mPrinterInfo.setDrumYellowMax(-1);
                                                    checkPrinterWithSNMP(3, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;
                            }
                        }
                    };
                    // The request is sent asynchronously with a null user handle. Everything above
                    // runs later in the listener, and the task returns right away.
                    mSnmpData.get(mOids, mComTgt, userHandle, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    // If sending fails, only the search flag is cleared. No toast is shown and
                    // mPrinterInfo is left unchanged.
                    mIsSearching = false;
                }
            }
            return null;
        }
    }
}
