package com.velnofen.mobileprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

public class PreviewActivity extends CommonActivity implements View.OnClickListener, View.OnTouchListener,
		CustomListener.OnTaskInformListener, TextWatcher, CustomListener.OnPreviewImageMatrixChangeListener,
		CustomListener.OnPreviewFlingListener, CustomListener.OnPreviewModeChangeListener {

	private String mMode;
	private String mMode2;

	private ViewVertical mVerticalPreview;

	private boolean mIsPause;

	private PreviewViewFlipper mViewFlipper;
	private LinearLayout mPreviewMainLayoutVertivcal;
	private TextView mPdfNotPreviewTextViewVertivcal;
	private ImageButton mVerticalCameraBtn;
	private ImageButton mVerticalPrinterInfoBtn;
	private EditText mVerticalCopyNumEditText;
	private ImageButton mVerticalAjustBtn;

	private GetPrinterDetailInfoTask mAcquisitionInfoTask;

	private float mVerticalImgWidthSize, mVerticalImgHeightSize;

	private MultiFileCreateTask mMultiFileCreateTask;
	private NupFileCreateTask mNupCreateTask;
	private WebFileCreateTask mWebCreateTask;
	private SendingTask mSendingTask;
	private RotateTask mRotateTask;
	private SnmpData mSnmpData;
	private ViewHorizontal mHorizontalPreviewView;
	private LinearLayout mPreviewMainLayoutHorizontal;
	private TextView mPdfNotPreviewTextViewHorizontal;
	private ImageButton mHorizontalCameraBtn;
	private ImageButton mHorizontalPrinterInfoBtn;
	private EditText mHorizontalCopyNumEditText;
	private ImageButton mHorizontalAjustBtn;
	private float mHorizontalImgWidthSize, mHorizontalImgHeightSize;

	private ArrayList<PreviewItem> mOriginalPathList;
	private ArrayList<PreviewItem> mPreviewItemList;
	private ArrayList<PreviewItem> mNupPreviewItemList;
	private boolean mIsNupPreview;
	private boolean mIsDummyCreate;

	private Toast mPageChangeToast;

	private int mPreviewMode;

	private Bitmap mBitmap;
	private int mBitmapScale;
	private float mRatio;

	private int mMaxPage;
	private int mCurrentPage;
	private int mStartScope;
	private int mEndScope;
	
	private int mCurrentSnmpId;
	
	private boolean mIsCurrentPrint;
	private boolean mIsRetainNonConfigurationInstance;

	/**
	 * Returns the body with line breaks dropped, "" for an empty body and null on any IOException.
	 * Both the stream and the reader are closed.
	 */
	private String httpGet(String strURL) {
		
		InputStream stream = null;
		BufferedReader input = null;
		String result = "";
		URL url;
		try {
			url = new URL(strURL);
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			stream = conn.getInputStream();
			input = new BufferedReader(new InputStreamReader(stream));

			String tmp;
			while ((tmp = input.readLine()) != null) {
				result += tmp;
			}
		} catch (IOException e) {
			result = null;
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private void showPageChangeToast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,null);
		float scale = getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels, rounded: at density 2.0, 5 * 2.0 + 0.5 = 10.5 gives 10 px.
		final int PADDING = (int) (5 * scale + 0.5f);
		layout.setPadding(PADDING, 0, PADDING, 0);
		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);
		
		// One Toast is reused, so each page change updates it instead of creating another.
		if(mPageChangeToast== null){
			mPageChangeToast = new Toast(this);
			mPageChangeToast.setDuration(Toast.LENGTH_SHORT);
		}
		
		mPageChangeToast.setView(layout);
		mPageChangeToast.show();
	}

	/**
	 * mCurrentPage is 1-based; a page outside the active list leaves the preview unchanged.
	 */
	private void pageChange() throws OutOfMemoryError {
		PreviewItem item = null;
		try {
			if (mIsNupPreview) {
				item = mNupPreviewItemList.get(mCurrentPage - 1);
			} else {
				item = mPreviewItemList.get(mCurrentPage - 1);
			}
		} catch (IndexOutOfBoundsException e1) {
			//do nothing.
		}

		if(item == null){
			return;
		}
		
		boolean isVertival;
		String path = item.getPath();
		mBitmap = getBitmap(path);

		if(mBitmap != null){
			
			int	bitmapWidth = mBitmap.getWidth();
			int	bitmapHeight = mBitmap.getHeight();
			final float ratio = mRatio;
			
			if (!mIsDummyCreate && "unKnown".equals(mMode2)) {

				if (bitmapWidth > bitmapHeight) {
					mMode2 = "landscape";
					viewFlipperChange(1);
				} else {
					// Choosing the orientation calls viewFlipperChange, which calls pageChange
					// again; by then mMode2 is no longer "unKnown", so the second call draws the
					// page. A landscape bitmap (wider than tall) selects flipper child 1,
					// otherwise child 0.
					mMode2 = "portrait";
					viewFlipperChange(0);
				}
			} else {

				// Dummy pages always use the vertical view.
				isVertival = mIsDummyCreate ? true : mMode2.equals("portrait");

				if (isVertival) {
					float imageViewWidthSize = mVerticalImgWidthSize;
					float imageViewHeightSize = mVerticalImgHeightSize;
					float previewScale;
					float previewAjustX;
					float previewAjustY;

					// Fits to width when the bitmap is no taller than ratio times its width,
					// otherwise to height, then centres it. Example: view 500x800, bitmap
					// 1000x1000, ratio 1.4: 1400 >= 1000, scale 0.5, X offset 0, Y offset (800 -
					// 500) / 2 = 150.
					if ((bitmapWidth * ratio) >= bitmapHeight) {
						previewScale = imageViewWidthSize / bitmapWidth;
						previewAjustX = (imageViewWidthSize - bitmapWidth * previewScale) / 2;
						previewAjustY = (imageViewHeightSize - bitmapHeight * previewScale) / 2;
					} else {
						previewScale = imageViewHeightSize / bitmapHeight;
						previewAjustX = (imageViewWidthSize - bitmapWidth * previewScale) / 2;
						previewAjustY = (imageViewHeightSize - bitmapHeight * previewScale) / 2;
					}
					Utility.recycleBitmap(mVerticalPreview);
					// Dummy pages only get the bitmap set; the item and view are not initialised.
					if (!mIsDummyCreate) {
						// The item's matrix is built only the first time this orientation is
						// shown, so its zoom and pan survive page changes; the bitmap size is
						// still refreshed every time.
						if (item.getVerticalMatrix() == null) {
							item.init(true, imageViewWidthSize, imageViewHeightSize, mBitmapScale, bitmapWidth, bitmapHeight, ratio);
						}
						item.setBitmapSize(bitmapWidth, bitmapHeight, mBitmapScale);
						mVerticalPreview.init(item, bitmapWidth, bitmapHeight, previewScale, previewAjustX, previewAjustY, imageViewWidthSize,
								imageViewHeightSize);
					}
					mVerticalPreview.setImageBitmap(mBitmap);
				} else {
					final float imageViewWidthSize = mHorizontalImgWidthSize;
					final float imageViewHeightSize = mHorizontalImgHeightSize;
					float previewScale;
					float previewAjustX;
					float previewAjustY;

					if ((bitmapHeight * ratio) >= bitmapWidth) {
						previewScale = imageViewHeightSize / bitmapHeight;
						previewAjustX = (imageViewWidthSize - bitmapWidth * previewScale) / 2;
						previewAjustY = (imageViewHeightSize - bitmapHeight * previewScale) / 2;
					} else {
						previewScale = imageViewWidthSize / bitmapWidth;
						previewAjustX = (imageViewWidthSize - bitmapWidth * previewScale) / 2;
						previewAjustY = (imageViewHeightSize - bitmapHeight * previewScale) / 2;
					}

					Utility.recycleBitmap(mHorizontalPreviewView);
					if (!mIsDummyCreate) {
						if (item.getHorizontalMatrix() == null) {
							item.init(false, imageViewWidthSize, imageViewHeightSize, mBitmapScale, bitmapWidth, bitmapHeight, ratio);
						}
						item.setBitmapSize(bitmapWidth, bitmapHeight, mBitmapScale);
						mHorizontalPreviewView.init(item, bitmapWidth, bitmapHeight, previewScale, previewAjustX, previewAjustY, imageViewWidthSize,
								imageViewHeightSize);
					}					
					mHorizontalPreviewView.setImageBitmap(mBitmap);
				}
			}
		}
	}

	private void showToastDisconnect() {
		// The toast shows only while the activity is in the foreground, or during a configuration
		// change where the retain flag is set.
		if(!mIsPause || mIsRetainNonConfigurationInstance) {
			Message.customToast(mActivity,getText(R.string.toast_disconnect).toString());
		}
	}
	private void dismissProgress(){
		Utility.dismissPreviewProgress();
	}

	//exec item report request.
	private void checkPrinterWithSNMP(int targetAcquisiton,
			PrinterInfo connectionTestInfo) {
		
		int snmpID;
		String ipAddr;

		if(connectionTestInfo == null){
			ipAddr = getIPAddress();
		}else{
			ipAddr = connectionTestInfo.getIpAddress();
		}
		
		if (ipAddr != null && !ipAddr.equals("")) {

			if(connectionTestInfo == null){
				connectionTestInfo = new PrinterInfo(ipAddr);
			}
		
			// Each request gets a fresh id, passed to the task, so it differs from the id of every
			// earlier request from this activity.
			mCurrentSnmpId++;	
			snmpID = mCurrentSnmpId;
			
			CommunityTarget comTgt;

			try {
				comTgt = new CommunityTarget();

				// UdpAddress takes "address/port"; 161 is the standard SNMP port. SNMPv1 with
				// community "public", 2000 ms timeout and 1 retry.
				comTgt.setAddress(new UdpAddress(ipAddr + "/161"));
				comTgt.setCommunity(new OctetString("public"));
				comTgt.setTimeout(2000);
				comTgt.setRetries(1);
				comTgt.setVersion(SnmpConstants.version1);
			} catch (Exception e) {

				this.runOnUiThread(new Runnable() {
					public void run() {
						showToastDisconnect();
					}
				});
				dismissProgress();
				return;
			}

			// Only one SnmpData is held at a time; the previous one is cancelled before it is
			// replaced.
			if(mSnmpData != null){
				mSnmpData.cancel();
			}
			
			try {
				
				mSnmpData = new SnmpData();
			} catch (IOException e) {
				
				this.runOnUiThread(new Runnable() {
					public void run() {
						showToastDisconnect();
					}
				});
				dismissProgress();
				return;
			}
			
			// Pins the instance created for this request, since the field can be replaced by a
			// later call.
			final SnmpData fainalmSnmpData = mSnmpData;
			
			switch (targetAcquisiton) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			//set request check.
				if (connectionTestInfo != null && (connectionTestInfo.getPrinterModel() != null || targetAcquisiton == 1)) {
					// Only one acquisition task runs at a time; the old one is cancelled before
					// the new one is built.
					if (mAcquisitionInfoTask != null) {
						mAcquisitionInfoTask.cancel(true);
						mAcquisitionInfoTask = null;
					}	
					if (targetAcquisiton == 1) {

						this.runOnUiThread(new Runnable() {
							public void run() {										
								showDialog(100);
							}
						});

						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								1, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);

					} else if (targetAcquisiton == 2) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								2, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 5) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								5, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 6) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								6, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 7) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								7, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 8) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								8, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 10) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								10, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 11) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								11, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 4) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								4, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 9) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								9, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								3, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					}
						mAcquisitionInfoTask.setOnTaskInformListener(this);
						mAcquisitionInfoTask.execute();
				}
				break;
			default:
				break;
			}

		}else{
			showToastDisconnect();
		}
	}

	private void printStart(final PrinterInfo printerInfo) {

		final Param param = new Param();
		final PreviewActivity activity=this;
		boolean isVertival;

		// Any mMode2 other than "portrait" uses the horizontal view sizes.
		isVertival = mMode2.equals("portrait");

		if (isVertival) {
			param.mImageViewWidth = mVerticalImgWidthSize;
			param.mImageViewHeight = mVerticalImgHeightSize;
		} else {
			param.mImageViewWidth = mHorizontalImgWidthSize;
			param.mImageViewHeight = mHorizontalImgHeightSize;
		}

		param.mOriginalPathList = mOriginalPathList;
		if(mIsNupPreview){
			param.mPreviewItemList = mNupPreviewItemList;
		}else{
			param.mPreviewItemList = mPreviewItemList;
		}
		
		param.mRatio = mRatio;
		
		if(mIsCurrentPrint){
			Log.i("PreviewActivity", "current_mode\uff1a" + mCurrentPage + " page print");
			param.mPages = 1;
			param.mStartPage = mCurrentPage;
		}else{
			// Start page 0 marks "all pages". Otherwise the range is inclusive: scope 3 to 5 gives
			// 3 pages starting at page 3.
			if (mStartScope == 1 && mEndScope == mMaxPage) {
				param.mPages = mMaxPage;
				param.mStartPage = 0;
			} else {
				Log.i("PreviewActivity", "scope_mode:" + mStartScope + " from " + mEndScope);
				param.mPages = mEndScope - mStartScope + 1;
				param.mStartPage = mStartScope;
			}			
		}
		
		param.mMode = mMode;
		param.mMode2 = mMode2;
		// The stored entry keeps the IP after the first newline. With no newline, indexOf is -1
		// and the whole string is used; a missing entry gives "".
		final String str = mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0), "");
		final int index = str.indexOf("\n");
		param.mIp = str.substring(index + 1);
		param.mPreferences = mPref;

		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					mSendingTask = new SendingTask(mActivity, printerInfo);
					mSendingTask.setOnTaskInformListener(activity);
					mSendingTask.execute(param);
				}catch(IllegalStateException e) {
					//do nothing.
				}
			}
		});

	}

	/**
	 * Page 0 is the vertical layout and 1 the horizontal. The copy fields lose focus and the
	 * keyboard is hidden while views switch. Focus is restored before the page is redrawn.
	 */
	private void viewFlipperChange(int page) {

		mPreviewMode = page;

		keybordHidden();
		setEdittextFocasable(false);

		if (page == 0) {
			mPreviewMainLayoutHorizontal.setVisibility(View.GONE);
			mPreviewMainLayoutVertivcal.setVisibility(View.VISIBLE);
		} else {
			mPreviewMainLayoutHorizontal.setVisibility(View.VISIBLE);
			mPreviewMainLayoutVertivcal.setVisibility(View.GONE);
		}

		for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
			if (page != i) {
				View goneViews = mViewFlipper.getChildAt(i);
				if (goneViews instanceof ViewGroup) {
					setVisibleViewGroup(((ViewGroup) goneViews), View.GONE);
				}
			}
		}

		mViewFlipper.getChildAt(page).setVisibility(View.VISIBLE);
		View visibleViews = mViewFlipper.getChildAt(page);
		if (visibleViews instanceof ViewGroup) {
			setVisibleViewGroup(((ViewGroup) visibleViews), View.VISIBLE);
		}

		setEdittextFocasable(true);

		mViewFlipper.setDisplayedChild(page);
		pageChange();
	}

	private void setVisibleViewGroup(ViewGroup viewGroup, int visibilityState) {

		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ViewGroup) {
				setVisibleViewGroup(((ViewGroup) view), visibilityState);
			}

			// These buttons and labels manage their own visibility.
			if (mVerticalCameraBtn.equals(view)
					|| mHorizontalCameraBtn.equals(view)
					|| mVerticalPrinterInfoBtn.equals(view)
					|| mHorizontalPrinterInfoBtn.equals(view)
					|| mPdfNotPreviewTextViewVertivcal.equals(view)
					|| mPdfNotPreviewTextViewHorizontal.equals(view)
					|| mVerticalAjustBtn.equals(view)
					|| mHorizontalAjustBtn.equals(view)) {
			} else {
				view.setVisibility(visibilityState);
			}
		}
		// The group is set after its children, so the whole subtree ends in the same state.
		viewGroup.setVisibility(visibilityState);
	}

	/**
	 * Only the copy field of the shown orientation reports text changes to this activity.
	 */
	private void setTextChangedListener(int page) {

		if (page == 0) {
			mHorizontalCopyNumEditText.removeTextChangedListener(this);
			mVerticalCopyNumEditText.addTextChangedListener(this);
		} else {
			mVerticalCopyNumEditText.removeTextChangedListener(this);
			mHorizontalCopyNumEditText.addTextChangedListener(this);
		}
	}

	private void keybordHidden(){
		
		InputMethodManager inputMgr;
		
		inputMgr = (InputMethodManager) this.getSystemService(
						Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(mVerticalCopyNumEditText
				.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		inputMgr.hideSoftInputFromWindow(mHorizontalCopyNumEditText
				.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void setEdittextFocasable(boolean isEnabled) {
		if (isEnabled) {
			mVerticalCopyNumEditText.setFocusable(true);
			mVerticalCopyNumEditText.setFocusableInTouchMode(true);
			mHorizontalCopyNumEditText.setFocusable(true);
			mHorizontalCopyNumEditText.setFocusableInTouchMode(true);
		} else {
			mVerticalCopyNumEditText.setFocusable(false);
			mVerticalCopyNumEditText.setFocusableInTouchMode(false);
			mHorizontalCopyNumEditText.setFocusable(false);
			mHorizontalCopyNumEditText.setFocusableInTouchMode(false);
			mVerticalCopyNumEditText.clearFocus();
			mHorizontalCopyNumEditText.clearFocus();

		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set before returning so disconnect toasts still show while the activity is being
		// recreated.
		mIsRetainNonConfigurationInstance = true;
		
		// Running tasks and the SNMP session are handed to the next instance; matrices are cleared
		// before returning.
		Tasks task = new Tasks(mMultiFileCreateTask, mNupCreateTask, mWebCreateTask, mAcquisitionInfoTask, mRotateTask, mSnmpData);
		clearMatrix();
		return task;
	}
	
}
