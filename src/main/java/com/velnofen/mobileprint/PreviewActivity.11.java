package com.velnofen.mobileprint;

import android.text.TextWatcher;
import android.view.View;
import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class PreviewActivity extends CommonActivity implements View.OnClickListener, View.OnTouchListener, CustomListener.OnTaskInformListener, TextWatcher,
        CustomListener.OnPreviewImageMatrixChangeListener, CustomListener.OnPreviewFlingListener, CustomListener.OnPreviewModeChangeListener {

    private GetPrinterDetailInfoTask mAcquisitionInfoTask;
    private boolean mIsRetainNonConfigurationInstance = false;
    private boolean mIsPause = false;

    private class SnmpData {
        private DefaultUdpTransportMapping mUtm;
        private CommunityTarget mComTgt;
        private Snmp mSnmp;
        private ResponseListener mSnmpResponseListener;
        private PDU mPdu;
        
        /**
         * Opens a UDP socket, so construction can throw IOException.
         */
        public SnmpData() throws IOException {
			mUtm = new DefaultUdpTransportMapping();
			mSnmp = new Snmp(mUtm);
		}
        
        public void cancel() {
        	// A pending request can be cancelled only after get() has set the PDU and listener.
        	if (!nullCheck(mSnmp) && !nullCheck(mPdu) && !nullCheck(mSnmpResponseListener)) {
    			mSnmp.cancel(mPdu, mSnmpResponseListener);
    		}
    		
    		if (!nullCheck(mUtm)) {
    			try {
					mUtm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
        
		public void get(String[] oids, CommunityTarget comTgt, Object userObject, ResponseListener snmpResponseListener) throws IOException {
        	// Starts the transport listening so the asynchronous reply can be received; without it
        	// the request below would go unanswered.
        	mSnmp.listen();
        	mComTgt = comTgt;
	        mSnmpResponseListener = snmpResponseListener;
	        mPdu = new PDU();
	        // -96 is the SNMP4J value of PDU.GET.
	        mPdu.setType(-96);
	        mPdu.setMaxRepetitions(5);

        	// One empty binding per OID, in array order; an empty array still sends a request with
        	// no bindings.
        	for (int i = 0; i < oids.length; i++) {
        	    OID oid = new OID(oids[i]);
        	    mPdu.add(new VariableBinding(oid));
        	}

        	// Returns at once; the reply arrives later through the listener, which receives
        	// userObject back.
        	mSnmp.get(mPdu, mComTgt, userObject, mSnmpResponseListener);
        }
        
    	public void close() throws IOException {

    		if (!nullCheck(mUtm)) {
    			try {
					mUtm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

    		// Progress is dismissed only when paused and the activity is not being kept across a
    		// configuration change.
    		if (mIsPause && !mIsRetainNonConfigurationInstance) {
    			dismissProgress();
            }

    		if (!nullCheck(mSnmp)) {
    			mSnmp.close();
    		}

    	}
        
    }
    
    private class Tasks {
        private final MultiFileCreateTask mMultiFileCreateTask;
        private final NupFileCreateTask mNupCreateTask;
        private final WebFileCreateTask mWebFileCreateTask;
        private final GetPrinterDetailInfoTask mAcquisitionInfoTask;
        private final RotateTask mRotateTask;
        private final SnmpData mSnmpData;

        /**
         * Holds the running tasks and SNMP session as one object; each field is set once here.
         */
        public Tasks(MultiFileCreateTask multiFileCreateTask, NupFileCreateTask nupCreateTask, WebFileCreateTask webFileCreateTask, GetPrinterDetailInfoTask acquisitionInfoTask, RotateTask rotateTask, SnmpData snmpData) {
            mMultiFileCreateTask = multiFileCreateTask;
            mNupCreateTask = nupCreateTask;
            mWebFileCreateTask = webFileCreateTask;
            mAcquisitionInfoTask = acquisitionInfoTask;
            mSnmpData = snmpData;
            mRotateTask = rotateTask;
        }

        public MultiFileCreateTask getMultiFileCreateTask() {
            return mMultiFileCreateTask;
        }

        public NupFileCreateTask getNupFileCreateTask() {
            return mNupCreateTask;
        }

        public WebFileCreateTask getWebFileCreateTask() {
            return mWebFileCreateTask;
        }

        /**
         * Returns this holder's task, not the activity field of the same name.
         */
        public GetPrinterDetailInfoTask getAcquisitionInfoTask() {
            return mAcquisitionInfoTask;
        }

        public RotateTask getRotateTask() {
            return mRotateTask;
        }

        public SnmpData getSnmpData() {
            return mSnmpData;
        }
    }
}
