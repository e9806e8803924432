package com.velnofen.mobileprint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;
import java.util.ArrayList;

/**
 * Preview screen that builds print and N-up page images in background tasks and drives all its
 * dialogs through managed dialog ids in onCreateDialog.
 */
public class PreviewActivity extends CommonActivity implements View.OnClickListener,
		View.OnTouchListener, CustomListener.OnTaskInformListener, TextWatcher,
		CustomListener.OnPreviewImageMatrixChangeListener, CustomListener.OnPreviewFlingListener,
		CustomListener.OnPreviewModeChangeListener {

	// tasks
	private MultiFileCreateTask mMultiFileCreateTask;
	private SendingTask mSendingTask;
	private NupFileCreateTask mNupCreateTask;

	// dialogs
	private AlertDialog mAlertDialog;
	private ProgressDialog mProgressDialog;

	private String mRotateProgressMessage;

	private int mArrayItemNum;

	// paper size
	private int mPaperSize;

	// Spinners for vertical orientation
	private Spinner mVerticalColorSpinner;
	private Spinner mVerticalPaperSizeSpinner;
	private Spinner mVerticalDuplexSpinner;
	// Spinners for horizontal orientation
	private Spinner mHorizontalColorSpinner;
	private Spinner mHorizontalPaperSizeSpinner;
	private Spinner mHorizontalDuplexSpinner;

	private int mMaxPage;
	private int mCurrentPage;
	private float mRatio;
	private int mStartScope;
	private int mEndScope;
	private boolean mIsCurrentPrint;
	private String mMode;
	private String mMode2;
	private ArrayList<PreviewItem> mOriginalPathList;
	private ArrayList<PreviewItem> mPreviewItemList;
	private boolean mIsNupPreview;
	private int mCurrentPageNup;
	private int mCurrentStartPageNup;
	private ArrayList<PreviewItem> mNupPreviewItemList;

	/**
	 * Copies the preview state into a Param for the task. Font size and margin fall back to "12"
	 * and "0.5" when unset, and the progress dialog is shown after the task starts.
	 */
	private void startMultiFileCreateTask(int id) {
		mMultiFileCreateTask = new MultiFileCreateTask(mActivity, id);
		mMultiFileCreateTask.setOnTaskInformListener(this);
		final Param p = new Param();
		p.mMode = mMode;
		p.mOriginalPathList = mOriginalPathList;
		p.mPreviewItemList = mPreviewItemList;
		p.mMode2 = mMode2;
		p.mRatio = mRatio;
		p.mCurrentPage = mCurrentPage;
		// font size and margin set
		p.mFontSize = mPref.getString("fontsize", "12");
		p.mMargin = mPref.getString("margin", "0.5");
		mMultiFileCreateTask.execute(p);
		showDialog(100);
	}

	private void startNup(int id, boolean isActivityResult) {
		mNupCreateTask = new NupFileCreateTask(PreviewActivity.this);
		mNupCreateTask.setOnTaskInformListener(this);

		SharedPreferences.Editor editor = mPref.edit();
		// This is stored before the task runs. Dialog 118 reads it back to choose its 2-up or 4-up
		// message.
		editor.putInt("layout_array", id);
		editor.commit();

		mArrayItemNum = id;

		final Param param = new Param();
		// Only ids 0 to 2 set mLayoutNumber. Any other id leaves the Param default, though it is
		// still stored in preferences above.
		if (mArrayItemNum == 0) {
			param.mLayoutNumber = 0;
		} else if (mArrayItemNum == 1) {
			param.mLayoutNumber = 1;
		} else if (mArrayItemNum == 2) {
			param.mLayoutNumber = 2;
		}
		param.mRatio = mRatio;
		param.mMode = mMode;
		param.mMode2 = mMode2;

		// Order of precedence: an N-up preview first, then current-page printing, then the full
		// range, then a sub-range. For example, a scope of 3 to 5 gives mPages = 3 with mStartPage
		// = 3.
		if (mIsNupPreview) {
			// -1 in either field means no N-up position is kept, so every preview item is laid out
			// from page 0.
			if (mCurrentPageNup != -1 && mCurrentStartPageNup != -1) {
				param.mPages = mCurrentPageNup;
				param.mStartPage = mCurrentStartPageNup;
			} else {
				param.mPages = mPreviewItemList.size();
				param.mStartPage = 0;
			}
		} else if (mIsCurrentPrint) {
			Log.i("PreviewActivity", "current_mode：" + mCurrentPage + " page print");
			param.mPages = 1;
			param.mStartPage = mCurrentPage;
		} else if (mStartScope == 1 && mEndScope == mMaxPage) {
			param.mPages = mMaxPage;
			param.mStartPage = 0;
		} else {
			Log.i("PreviewActivity", "scope_mode:" + mStartScope + " from " + mEndScope);
			param.mPages = (mEndScope - mStartScope) + 1;
			param.mStartPage = mStartScope;
		}
		param.mOriginalPathList = mOriginalPathList;
		param.mPreviewItemList = mPreviewItemList;
		param.mNupPreviewItemList = mNupPreviewItemList;

		// This must run before mCurrentPage is copied into the param below. After returning from
		// another activity, the preview restarts at page 1.
		if (isActivityResult) {
			mCurrentPage = 1;
		}
		param.mCurrentPage = mCurrentPage;
		param.mPreferences = mPref;

		// runOnUiThread runs the call at once on the UI thread and posts it otherwise, so the
		// progress dialog is shown on the UI thread whichever thread calls startNup. The task is
		// started right after, without waiting for the dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.showDialog(100);
			}
		});

		mNupCreateTask.execute(param);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 100 and 101 are progress dialogs, 102 to 104 are the print timeout dialogs, and the
		// rest are setting, reset and license dialogs.
		switch (id) {
		case 100:
		case 101:
			mProgressDialog = new ProgressDialog(this);
			// mRotateProgressMessage must be set before the first showDialog(101), since the
			// message is read only when the dialog is created.
			if (id == 101) {
				mProgressDialog.setMessage(mRotateProgressMessage);
			} else {
				mProgressDialog.setMessage(getResources().getText(
						R.string.wait_message));
			}
			mProgressDialog.setCancelable(false);
			// Dismiss Progress
			Utility.setOnDismissProgressListener(new CustomListener.OnDismissProgressListener() {
				@Override
				public void onDismissProgress() {
					if (!nullCheck(mProgressDialog)) {
						mProgressDialog.dismiss();
						// Removing the managed dialog drops the cached instance, so the next
						// showDialog(100) builds a fresh one through onCreateDialog.
						mActivity.removeDialog(100);
						mProgressDialog = null;
					}
				}
			});
			return mProgressDialog;
		// Timeout flow: in 102, OK restarts the timer and Cancel asks for confirmation (104). In
		// 104, OK shows 103 and Cancel restarts the timer. In 103, Close cancels the sending task.
		case 102:
		case 103:
		case 104:
			// print dialog
			AlertDialog.Builder builderTimeout = new AlertDialog.Builder(
					mActivity);
			builderTimeout.setTitle(getString(R.string.dialog_printing));

			String message;
			if (102 == id) {
				message = getString(R.string.dialog_print_timeout_message);
				builderTimeout.setPositiveButton(getString(R.string.dialog_OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mAlertDialog = null;
								startPrintTimer(PreviewActivity.this, mPref);
							}
						});
				builderTimeout.setNegativeButton(
						getString(R.string.dialog_Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showDialog(104);
							}
						});

			} else if (104 == id) {
				message = getString(R.string.dialog_print_timeout_cancel_confirmation_message);
				builderTimeout.setPositiveButton(getString(R.string.dialog_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showDialog(103);
							}
						});
				builderTimeout.setNegativeButton(
						getString(R.string.dialog_Cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mAlertDialog = null;
								startPrintTimer(PreviewActivity.this, mPref);
							}
						});

			} else {
				message = getString(R.string.dialog_print_timeout_cancel_message);
				builderTimeout.setPositiveButton(
						getString(R.string.dialog_Close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// No task exists when nothing is being sent.
								if (mSendingTask != null) {
									mSendingTask.startCancel(false);
								}
							}
						});
			}
			builderTimeout.setMessage(message);
			mAlertDialog = builderTimeout.create();
			mAlertDialog.setCancelable(false);
			return mAlertDialog;
		case 105:
			final String[] color = mActivity.getResources().getStringArray(
					R.array.color);
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.preview1_color), color, mArrayItemNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice is read from mArrayItemNum, not from which, so it must
							// hold the selected index by the time this listener runs. The same
							// holds for the other single-choice dialogs.
							SharedPreferences.Editor e = mPref.edit();
							// Index 0 maps to colour and 1 to mono; any other index commits no
							// change.
							if (mArrayItemNum == 0) {
								e.putString("color", ("set_color"));
							} else if (mArrayItemNum == 1) {
								e.putString("color", ("set_mono"));
							}
							e.commit();
							// Both orientations' spinners are kept on the same choice, so rotating
							// the screen shows it.
							mVerticalColorSpinner.setSelection(mArrayItemNum);
							mHorizontalColorSpinner.setSelection(mArrayItemNum);
						}
					});
			return mAlertDialog;
		case 106:
			final String[] size = mActivity.getResources().getStringArray(
					R.array.paper_size);
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.preview1_size), size, mArrayItemNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int paperSize = PaperSize
									.getPaperId(mArrayItemNum);
							double ratio = PaperSize.getPaperRatio(paperSize);
							SharedPreferences.Editor e = mPref.edit();
							e.putInt("Paper Size", paperSize);
							e.commit();

							// A different aspect ratio needs the preview rebuilt, so the matrix is
							// cleared and the activity restarts. The 1e-6 tolerance avoids
							// comparing doubles exactly. A new size with the same ratio only
							// updates mPaperSize.
							if (Math.abs(mRatio - ratio) > 1.e-6) {
								clearMatrix();
								setIntent(PreviewActivity.class);
								finish();
								Message.customToast(mActivity, (String) getResources()
										.getText(R.string.toast_change));
							} else if (mPaperSize != paperSize) {
								mPaperSize = paperSize;
								Message.customToast(mActivity, (String) getResources()
										.getText(R.string.toast_change));
							}

							// Spinners are updated even when the activity has just been finished
							// above.
							mHorizontalPaperSizeSpinner
									.setSelection(mArrayItemNum);
							mVerticalPaperSizeSpinner
									.setSelection(mArrayItemNum);
						}
					});
			return mAlertDialog;
		case 109:
			final String[] duprex = mActivity.getResources().getStringArray(
					R.array.duplex);
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.preview1_duplex), duprex, mArrayItemNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor e = mPref.edit();
							// Index 0 is no duplex, 1 is long edge, 2 is short edge; any other
							// index commits no change.
							if (mArrayItemNum == 1) {
								e.putString("duplex", "longedge");
							} else if (mArrayItemNum == 2) {
								e.putString("duplex", "shortedge");
							} else if (mArrayItemNum == 0) {
								e.putString("duplex", "no_duplex");
							}
							e.commit();
							mHorizontalDuplexSpinner
									.setSelection(mArrayItemNum);
							mVerticalDuplexSpinner.setSelection(mArrayItemNum);
						}
					});
			return mAlertDialog;
		case 110:
			mAlertDialog = pageSetDialog();
			// Removing on dismiss makes every showDialog(110) rebuild the dialog from current
			// state. Dialogs 111 and 112 follow the same rule.
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(110);
				}
			});
			return mAlertDialog;
		case 111:
			mAlertDialog = reloadDialog();
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(111);
				}
			});
			return mAlertDialog;
		case 112:
			mAlertDialog = sizeListDialog();
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(112);
				}
			});
			return mAlertDialog;
		case 113:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final String[] itemsfont = getResources().getStringArray(
					R.array.setting_font_size_items);

			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.menu_size_title), itemsfont,
					mArrayItemNum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When the text has been adjusted, confirmation 115 is shown first and
							// the change runs only on its OK.
							if (hasAjustedText()) {
								showDialog(115);
							} else {
								// font size change
								startFontSizeChange(itemsfont[mArrayItemNum]);
							}
						}
					});
			return mAlertDialog;
		case 114:
			final String[] itemsMargin = getResources().getStringArray(
					R.array.setting_font_margin_items);
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.menu_margin_title), itemsMargin,
					mArrayItemNum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (hasAjustedText()) {
								showDialog(116);
							} else {
								// change margin size
								startFontMarginChange(itemsMargin[mArrayItemNum]);
							}
						}
					});
			return mAlertDialog;
		case 115:
			final String[] itemsfontforAlert = getResources().getStringArray(
					R.array.setting_font_size_items);
			AlertDialog.Builder adbNext = new AlertDialog.Builder(this);
			adbNext.setTitle(getResources().getText(
					R.string.dialog_font_size_title));
			adbNext.setMessage(getResources().getText(
					R.string.dialog_font_size_message));
			adbNext.setPositiveButton(
					getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							startFontSizeChange(itemsfontforAlert[mArrayItemNum]);
						}
					});
			adbNext.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					(DialogInterface.OnClickListener) null);
			mAlertDialog = adbNext.create();
			return mAlertDialog;
		case 116:
			final String[] itemsMarginforAlert = getResources()
					.getStringArray(R.array.setting_font_margin_items);
			AlertDialog.Builder adbMarginNext = new AlertDialog.Builder(this);
			adbMarginNext.setTitle(getResources().getText(
					R.string.dialog_font_margin_title));
			adbMarginNext.setMessage(getResources().getText(
					R.string.dialog_font_margin_message));
			adbMarginNext.setPositiveButton(
					getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							startFontMarginChange(itemsMarginforAlert[mArrayItemNum]);
						}
					});
			adbMarginNext.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					(DialogInterface.OnClickListener) null);
			mAlertDialog = adbMarginNext.create();
			return mAlertDialog;
		case 117:
			// Reset Dialog
			AlertDialog.Builder builderResetDialog = new AlertDialog.Builder(
					this);
			builderResetDialog.setTitle(getResources().getText(
					R.string.dialog_reset_title));
			builderResetDialog.setMessage(getString(R.string.dialog_reset_message));
			builderResetDialog.setPositiveButton(
					getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							startReset(false);
						}
					});
			builderResetDialog.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					(DialogInterface.OnClickListener) null);

			mAlertDialog = builderResetDialog.create();
			return mAlertDialog;
		case 118:
			// Reset Nup Dialog
			AlertDialog.Builder builderResetNupDialog = new AlertDialog.Builder(
					this);
			builderResetNupDialog.setTitle(getResources().getText(
					R.string.dialog_reset_title));
			// Returns -1 when startNup has never stored a layout. A value of 1 means 2-up and 2
			// means 4-up; anything else gets the generic message.
			int layout = mPref.getInt("layout_array", -1);
			if (layout == 1) {
				builderResetNupDialog
						.setMessage(getString(R.string.dialog_reset_message2up));
			} else if (layout == 2) {
				builderResetNupDialog
						.setMessage(getString(R.string.dialog_reset_message4up));
			} else {
				builderResetNupDialog
						.setMessage(getString(R.string.dialog_reset_message2));
			}
			builderResetNupDialog.setPositiveButton(
					getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							startReset(true);
						}
					});
			builderResetNupDialog.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					(DialogInterface.OnClickListener) null);

			mAlertDialog = builderResetNupDialog.create();
			return mAlertDialog;
		case 119:
			final String[] pageSelectionItems = getResources()
					.getStringArray(R.array.page_selection_array);
			// The selection is reset on every creation, so the dialog opens on the first item.
			// Index 0 resets without N-up; any other index resets with it.
			mArrayItemNum = 0;
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.dialog_reset_selection_page_title),
					pageSelectionItems, mArrayItemNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (mArrayItemNum) {
							case 0: {
								startReset(false);
								break;
							}
							default: {
								startReset(true);
								break;
							}
							}
						}
					});
			return mAlertDialog;
		case 123:
			mAlertDialog = Message.createAgreedToLicenseDialog(mActivity, mPref);

			// Without a license dialog the activity closes, and break falls through to
			// super.onCreateDialog.
			if (mAlertDialog == null) {
				Toast.makeText(mActivity,
						getResources().getString(R.string.error_back_top), Toast.LENGTH_SHORT)
						.show();
				mActivity.finish();
				break;
			} else {
				// Prevent to cancel this dialog by user
				mAlertDialog.setCancelable(false);

				mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						removeDialog(123);

					}
				});
			}
			return mAlertDialog;
		default:
			break;
		}
		// Unknown ids go to the default handling.
		return super.onCreateDialog(id);
	}

}
