package com.velnofen.mobileprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import java.util.ArrayList;

public class PreviewActivity extends CommonActivity implements
		View.OnClickListener, View.OnTouchListener,
		CustomListener.OnTaskInformListener, TextWatcher,
		CustomListener.OnPreviewImageMatrixChangeListener,
		CustomListener.OnPreviewFlingListener,
		CustomListener.OnPreviewModeChangeListener {

	// スレッド
	private SnmpData mSnmpData;
	private SendingTask mSendingTask;
	private GetPrinterDetailInfoTask mAcquisitionInfoTask;
	private WebFileCreateTask mWebCreateTask;

	// Preview画面のビュー
	private ViewVertical mVerticalPreview;
	private ViewHorizontal mHorizontalPreviewView;
	// プレビューに表示されるアイテムリスト
	private ArrayList<PreviewItem> mPreviewItemList;

	// Preview画面が縦表示の時の部数View
	private EditText mVerticalCopyNumEditText;

	// Preview画面が縦表示の時の色選択スピナー
	private Spinner mVerticalColorSpinner;

	// Preview画面が縦表示の時の用紙選択スピナー
	private Spinner mVerticalPaperSizeSpinner;

	// Preview画面が縦表示の時の両面印刷スピナー
	private Spinner mVerticalDuplexSpinner;

	// Preview画面が横表示の時の部数View
	private EditText mHorizontalCopyNumEditText;

	// Preview画面が横表示の時の色選択スピナー
	private Spinner mHorizontalColorSpinner;

	// Preview画面が横表示の時の用紙選択スピナー
	private Spinner mHorizontalPaperSizeSpinner;

	// Preview画面が横表示の時の両面印刷スピナー
	private Spinner mHorizontalDuplexSpinner;

	// view情報を回転するためのtask
	private RotateTask mRotateTask;
	private String mRotateProgressMessage;

	private NupFileCreateTask mNupCreateTask;
	private MultiFileCreateTask mMultiFileCreateTask;

	private Toast mPageChangeToast;

	// Bitmap
	private Bitmap mBitmap;
	// 倍率
	private float mRatio;

	// 表示モード
	private int mPreviewMode;
	// 現在表示しているページ
	private int mCurrentPage;
	// 最大ページ数
	private int mMaxPage;

	private int mPaperSize;
	private int mCopyNum;

	private boolean mIsRetainNonConfigurationInstance;

	// Dialog
	private ProgressDialog mProgressDialog;

	private int mArrayItemNum;

	// 処理の状態
	private boolean mIsPause;
	private boolean mIsOnNewIntent;

	private boolean mIsSearching;
	private String mMode;
	private String mMode2;

	private ArrayList<PreviewItem> mOriginalPathList;
	// NIUp用のArrayList
	private ArrayList<PreviewItem> mNupPreviewItemList;
	private boolean mIsNupPreview;

	private boolean mIsTouchEnabled;

	/**
	 * Returning false for down and move lets the view run its own touch handling; up returns true,
	 * so the view's own handling of the release is skipped and startTouchEvent acts instead.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsTouchEnabled = true;
			v.setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float movePointX = event.getX();
			float movePointY = event.getY();

			int[] coordinates = new int[2];
			v.getLocationOnScreen(coordinates);
			int x = coordinates[0];
			int y = coordinates[1];

			// Extra allowance below the bottom edge only. At density 2.0 it is (int)(15 + 0.5) =
			// 15.
			int minRright = (int) (30 / getResources().getDisplayMetrics().density + 0.5f);

			// タッチ位置がビューの範囲外に出たら押下状態を解除する
			boolean isRange;
			// getX/getY are relative to the view, so this reduces to 0 < X < width and 0 < Y <
			// height + minRright. Leaving the area cancels the press until the next down.
			if ((x < x + movePointX) && (x + movePointX < x + v.getWidth())
					&& (y < y + movePointY)
					&& (y + movePointY < y + v.getHeight() + minRright)) {
				isRange = true;
			} else {
				isRange = false;
			}
			if (!isRange) {
				mIsTouchEnabled = false;
				v.setPressed(false);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsTouchEnabled) {
				startTouchEvent(v);
			}
			mIsTouchEnabled = false;
			v.setPressed(false);
			return true;
		}
		return false;
	}

	private void startTouchEvent(View v) {
		// mArrayItemNum is set to the index to preselect before each dialog is shown.
		if ((mVerticalColorSpinner != null && mVerticalColorSpinner.equals(v))
				|| (mHorizontalColorSpinner != null && mHorizontalColorSpinner
						.equals(v))) {
			if (mPref.getString("color", "").equals("set_mono")) {
				mArrayItemNum = 1;
			} else {
				mArrayItemNum = 0;
			}
			showDialog(105);

		} else if ((mVerticalPaperSizeSpinner != null && mVerticalPaperSizeSpinner
				.equals(v))
				|| (mHorizontalPaperSizeSpinner != null && mHorizontalPaperSizeSpinner
						.equals(v))) {
			mArrayItemNum = PaperSize.getSpinnerId(mPaperSize);
			showDialog(106);

		} else if ((mVerticalDuplexSpinner != null && mVerticalDuplexSpinner
				.equals(v))
				|| (mHorizontalDuplexSpinner != null && mHorizontalDuplexSpinner
						.equals(v))) {
			// Duplex indices are no_duplex 0, longedge 1, shortedge 2; a missing or unknown value
			// falls back to 0.
			if (mPref.getString("duplex", "").equals("shortedge")) {
				mArrayItemNum = 2;
			} else if (mPref.getString("duplex", "").equals("no_duplex")) {
				mArrayItemNum = 0;
			} else if (mPref.getString("duplex", "").equals("longedge")) {
				mArrayItemNum = 1;
			} else {
				mArrayItemNum = 0;
			}
			showDialog(109);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("PreviewActivity", "onResume");
		mIsPause = false;

		// Both orientations' fields are filled before the listener for the current mode is set.
		mVerticalCopyNumEditText.setText(String.valueOf(mCopyNum));
		mHorizontalCopyNumEditText.setText(String.valueOf(mCopyNum));

		setTextChangedListener(mPreviewMode);

		if (!nullCheck(mProgressDialog)) {
			// Only closes a dialog left open with no task held and no search running; otherwise
			// the running work keeps its dialog.
			if ((nullCheck(mSendingTask)) && (nullCheck(mWebCreateTask))
					&& (nullCheck(mAcquisitionInfoTask))
					&& (nullCheck(mMultiFileCreateTask))
					&& (nullCheck(mNupCreateTask)) && (nullCheck(mRotateTask))) {
				if (!mIsSearching) {
					dismissProgress();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("PreviewActivity", "onPause");
		mIsPause = true;

		// The sending task is cancelled on every pause, not only when finishing.
		if (mSendingTask != null) {
			mSendingTask.startCancel(true);
			mSendingTask = null;
		}

		if (mSendingTask != null && mSendingTask.mProgressDialog != null) {
			Log.v("this.m_SimpleThread.m_ProgressDialog.isShowing()",
					String.valueOf(mSendingTask.mProgressDialog.isShowing()));
			if (mSendingTask.mProgressDialog.isShowing()) {
				mSendingTask.mProgressDialog.dismiss();
			}
		}

		saveCopyNum(mCopyNum);

		// The other tasks are cancelled only when finishing, so they keep running while paused;
		// the SNMP data is cancelled if info acquisition or a search was active.
		if (isFinishing()) {
			if (mMultiFileCreateTask != null) {
				mMultiFileCreateTask.cancel(true);
			}
			if (mNupCreateTask != null) {
				mNupCreateTask.cancel(true);
			}
			if (mWebCreateTask != null) {
				mWebCreateTask.cancel(true);
			}
			if (mAcquisitionInfoTask != null) {
				mAcquisitionInfoTask.cancel(true);
				if (!nullCheck(mSnmpData)) {
					mSnmpData.cancel();
				}
			}
			if (mIsSearching && !nullCheck(mSnmpData)) {
				mSnmpData.cancel();
			}
		}

		if (mMFPIPAddressCheckThread != null) {
			mMFPIPAddressCheckThread.interrupt();
			if (mMFPIPAddressCheckDialog != null) {
				mMFPIPAddressCheckDialog.dismiss();
				mMFPIPAddressCheckDialog = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("PreviewActivity", "onDestroy");

		Utility.recycleBitmap(mBitmap);
		Utility.recycleBitmap(mHorizontalPreviewView);
		Utility.recycleBitmap(mVerticalPreview);

		clearViewHorizontal();
		clearViewVertical();

		mPageChangeToast = null;

		// Tasks are cancelled here only after a pause that was not kept for a configuration
		// change. The rotate task, unlike in onPause, is cancelled here too.
		if (mIsPause && !mIsRetainNonConfigurationInstance) {
			if (!nullCheck(mSendingTask)) {
				mSendingTask.startCancel(true);
			}
			if (!nullCheck(mWebCreateTask)) {
				mWebCreateTask.cancel(true);
			}
			if (!nullCheck(mAcquisitionInfoTask)) {
				mAcquisitionInfoTask.cancel(true);
			}
			if (!nullCheck(mMultiFileCreateTask)) {
				mMultiFileCreateTask.cancel(true);
			}
			if (!nullCheck(mNupCreateTask)) {
				mNupCreateTask.cancel(true);
			}
			if (!nullCheck(mRotateTask)) {
				mRotateTask.cancel(true);
			}
			// The progress dialog is left up when a new intent arrived.
			if (!mIsOnNewIntent) {
				dismissProgress();
			}
			if (mIsSearching && !nullCheck(mSnmpData)) {
				mSnmpData.cancel();
			}
		}
	}

	/**
	 * Returns true when obj is null, so !nullCheck(x) means x is set.
	 */
	private boolean nullCheck(Object obj) {
		boolean isNull = false;
		if (obj == null) {
			isNull = true;
		}
		return isNull;
	}

	private boolean isTextFile(int targetId) {
		// An id not found in mOriginalPathList leaves -1, so it counts as not text.
		int mimeType = -1;
		for (PreviewItem item : mOriginalPathList) {
			if (item.getFileId() == targetId) {
				mimeType = FileType.checkFileType(item.getPath());
				break;
			}
		}
		boolean isText;
		if (mimeType == 10) {
			isText = true;
		} else {
			isText = false;
		}
		return isText;
	}

	private ArrayList<PreviewItem> getRotateFileList() {
		ArrayList<PreviewItem> fileList = null;

		// Text files are excluded outside N-up. Pages are grouped by original file order with page
		// order kept within each file, and the list may be empty.
		if (mIsNupPreview) {
			// 回転対象のリストを作成:NIUpの場合
			fileList = clonePreviewItemList(mNupPreviewItemList);
		} else {
			// 回転対象のリストを作成:NIUpではない場合
			ArrayList<Integer> idList = new ArrayList<Integer>();
			for (PreviewItem item : mOriginalPathList) {
				int imageType = FileType.checkFileType(item.getPath());
				if (imageType != 10) {
					idList.add(item.getFileId());
				}
			}
			fileList = new ArrayList<PreviewItem>();
			for (int id : idList) {
				for (PreviewItem item : mPreviewItemList) {
					if (item.getFileId() == id) {
						fileList.add(item);
					}
				}
			}
		}

		return fileList;
	}

	private void startReset(boolean isAllReset) {
		
		// Every reset leaves N-up preview.
		mNupPreviewItemList.clear();
		mIsNupPreview = false;
	
		if (isAllReset) {
			if (mMode.equals("CameraMode")) {		
				for (int count = 0; count < mPreviewItemList.size(); count++) {
					int fileId = mPreviewItemList.get(count).getFileId();
					// Remove and then add at the same index keeps the size and positions, so the
					// index loop stays valid. Paths use 1-based page numbers (count + 1).
					mPreviewItemList.remove(count);
					mPreviewItemList.add(count, new PreviewItem(FilePath
							.getFilePathOfCamera(count + 1), fileId));
				}
			} else if (mMode.equals("web")) {
				for (int count = 0; count < mPreviewItemList.size(); count++) {
					int fileId = mPreviewItemList.get(count).getFileId();
					mPreviewItemList.remove(count);
					mPreviewItemList.add(
							count,
							new PreviewItem(FilePath.getFilePathOfWeb(count + 1), fileId));
				}
			} else {
				for (int i = 0; i < mPreviewItemList.size(); i++) {
					int id = mPreviewItemList.get(i).getFileId();
					if (isTextFile(id)) {
						mPreviewItemList.remove(i);
						mPreviewItemList.add(i, new PreviewItem(FilePath.getFilePathOfText(i + 1), id));
					} else {
						// Every original with a matching id replaces the page, so the last match
						// wins.
						for (PreviewItem item : mOriginalPathList) {
							if (item.getFileId() == id) {
								mPreviewItemList.remove(i);
								mPreviewItemList.add(i, item.clone());
							}
						}
					}
				}
			}
			setIntent(PreviewActivity.class);
		} else {
			PreviewItem item = null;
			// mCurrentPage is 1-based; page 3 is index 2.
			int pathIndex = mCurrentPage - 1;
			int fileId = mPreviewItemList.get(pathIndex).getFileId();
			if (mMode.equals("CameraMode")) {
				item = new PreviewItem(FilePath
						.getFilePathOfCamera(mCurrentPage), fileId);
			} else if (mMode.equals("web")) {
				item = new PreviewItem(FilePath.getFilePathOfWeb(mCurrentPage),
						fileId);
			} else {
				for (PreviewItem originalItem : mOriginalPathList) {
					if (originalItem.getFileId() == fileId) {
						if (FileType.checkFileType(originalItem.getPath()) == 10) {
							item = new PreviewItem(FilePath
									.getFilePathOfText(mCurrentPage), fileId);
						} else {
							item = originalItem.clone();
						}
						break;
					}
				}
			}
			// If no original matches the page's id, nothing is replaced and the activity is not
			// relaunched.
			if (item != null) {
				mPreviewItemList.remove(pathIndex);
				mPreviewItemList.add(pathIndex, item);
				setIntent(PreviewActivity.class);
			}
		}
	}

	private void startRotate(int degree, ArrayList<PreviewItem> rotateFileList,
			boolean hasTextFile) {
		mRotateTask = new RotateTask(this, rotateFileList);
		mRotateTask.setOnTaskInformListener(this);
		Param param = new Param();
		// The task gets these same list objects, not separate lists.
		param.mOriginalPathList = mOriginalPathList;
		param.mPreviewItemList = mPreviewItemList;
		param.mNupPreviewItemList = mNupPreviewItemList;
		param.mIsNupPreview = mIsNupPreview;
		param.mMode = mMode;
		param.mMode2 = mMode2;
		param.mDegree = degree;
		param.mCurrentPage = mCurrentPage;
		mRotateTask.execute(param);

		// テキストファイルを含む場合は専用の待機メッセージを表示
		if (hasTextFile) {
			// The message is chosen before showDialog so the dialog shows the text for this
			// rotation.
			mRotateProgressMessage = getString(R.string.rotate_wait_message);
		} else {
			mRotateProgressMessage = getString(R.string.wait_message);
		}
		showDialog(101);
	}

	private AlertDialog sizeListDialog() {
		String[] items = {
				(String) getResources().getText(R.string.menu_size_title),
				(String) getResources().getText(R.string.menu_margin_title) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.menu_size_setting));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// Saved indices preselect the choice; defaults are 4 for font size and 1 for
					// margin.
					mArrayItemNum = mPref.getInt("fontsize_array", 4);
					showDialog(113);
				} else if (which == 1) {
					mArrayItemNum = mPref.getInt("margin_array", 1);
					showDialog(114);
				}
			}
		});
		builder.setNeutralButton(R.string.dialog_Close, null);
		return builder.create();
	}

	private void setIntent(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		intent.putParcelableArrayListExtra("originalPathList",
				mOriginalPathList);
		intent.putParcelableArrayListExtra("previewPathList", mPreviewItemList);
		intent.putParcelableArrayListExtra("nUpPreviewPathList",
				mNupPreviewItemList);
		intent.putExtra("mIsNupPreview", mIsNupPreview);

		// "page" carries the page count, not the current page.
		intent.putExtra("page", mMaxPage);
		intent.putExtra("mode", mMode);
		intent.putExtra("mode2", mMode2);
		intent.putExtra("mCurrentPage", mCurrentPage);
		startActivity(intent);

	}

	private void setIntentResult(Class<?> cls, int requestCode) {
		Intent intent = new Intent(getApplicationContext(), cls);
		intent.putParcelableArrayListExtra("originalPathList",
				mOriginalPathList);
		intent.putParcelableArrayListExtra("previewPathList", mPreviewItemList);
		intent.putParcelableArrayListExtra("nUpPreviewPathList",
				mNupPreviewItemList);
		intent.putExtra("mIsNupPreview", mIsNupPreview);

		intent.putExtra("page", mMaxPage);
		intent.putExtra("mode", mMode);
		intent.putExtra("mode2", mMode2);
		intent.putExtra("mCurrentPage", mCurrentPage);

		// isPDFPreview is added only in pdf mode; otherwise it is absent.
		if (mMode.equals("pdf")) {
			intent.putExtra("isPDFPreview", true);
		}
		startActivityForResult(intent, requestCode);
	}

	private void setIntent(ArrayList<Uri> uris) {
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("image/*");
		i.putExtra(Intent.EXTRA_STREAM, uris);
		startActivity(i);
	}

	private AlertDialog reloadDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getResources().getText(R.string.dialog_reload_title));
		// Web mode warns if any page is adjusted; other modes check only the current page.
		if (mMode.equals("web")) {
			if (hasAjustedImage()) {
				ad.setMessage(getResources().getText(
						R.string.dialog_reload_message2));
			} else {
				ad.setMessage(getResources().getText(
						R.string.dialog_reload_message));
			}
		} else {
			if (isCurrentAjusted()) {
				ad.setMessage(getResources().getText(
						R.string.dialog_reload_message2));
			} else {
				ad.setMessage(getResources().getText(
						R.string.dialog_reload_message));
			}
		}

		ad.setPositiveButton(getResources().getText(R.string.dialog_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Web mode rebuilds all pages with the current ratio; other modes go
						// through startMultiFileCreateTask.
						if (mMode.equals("web")) {
							Param param = new Param();
							param.mMode2 = mMode2;
							param.mMode = mMode;
							param.mRatio = mRatio;
							mWebCreateTask = new WebFileCreateTask(mActivity);
							mWebCreateTask
									.setOnTaskInformListener(PreviewActivity.this);
							mWebCreateTask.execute(param);
							showDialog(100);
						} else {
							startMultiFileCreateTask(-2);
						}
					}
				});
		ad.setNegativeButton(getResources().getText(R.string.dialog_Cancel),
				null);
		return ad.create();
	}

	private boolean isCurrentAjusted() {
		boolean flag = false;
		// Requires mCurrentPage of at least 1; a page counts as adjusted when its path starts with
		// the adjusted path for its own page number.
		String path = mPreviewItemList.get(mCurrentPage - 1).getPath();
		if (path.startsWith(FilePath.getFilePathOfAdjustPicture(mCurrentPage))) {
			flag = true;
		}
		return flag;
	}

	private boolean hasAjustedImage() {
		boolean flag = false;
		for (int i = 0; i < mPreviewItemList.size(); i++) {
			String path = mPreviewItemList.get(i).getPath();
			if (path.startsWith(FilePath.getFilePathOfAdjustPicture(i + 1))) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private boolean hasAjustedText() {
		ArrayList<Integer> textList = new ArrayList<Integer>();
		for (PreviewItem originalItem : mOriginalPathList) {
			if (FileType.checkFileType(originalItem.getPath()) == 10) {
				textList.add(originalItem.getFileId());
			}
		}
		boolean flag = false;
		for (Integer textId : textList) {
			for (int i = 0; i < mPreviewItemList.size(); i++) {
				PreviewItem item = mPreviewItemList.get(i);
				if (textId == item.getFileId()) {
					String path = item.getPath();
					if (path.startsWith(FilePath.getFilePathOfAdjustPicture(i
							+ 1))) {
						flag = true;
						// This break leaves only the inner loop; later text ids are still scanned,
						// but flag stays true.
						break;
					}
				}
			}
		}
		return flag;
	}

}
