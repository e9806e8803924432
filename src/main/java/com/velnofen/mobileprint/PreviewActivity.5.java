package com.velnofen.mobileprint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;

public class PreviewActivity extends CommonActivity implements
		View.OnClickListener,
		View.OnTouchListener, CustomListener.OnTaskInformListener, TextWatcher,
		CustomListener.OnPreviewImageMatrixChangeListener,
		CustomListener.OnPreviewFlingListener,
		CustomListener.OnPreviewModeChangeListener {
	/** 縦向き時の左に戻るボタン */
	private ImageButton mVerticalLeftBtn;
	/** 縦向き時の右に進むボタン */
	private ImageButton mVerticalRightBtn;
	/** 縦向き時の編集モード表示テキスト */
	private TextView mVerticalCurrentModeText;

	/** 横向き時の左に戻るボタン */
	private ImageButton mHorizontalLeftBtn;
	/** 横向き時の右に進むボタン */
	private ImageButton mHorizontalRightBtn;
	/** 横向き時の編集モード表示テキスト */
	private TextView mHorizontalCurrentModeText;

	/** 現在編集中のページ番号 */
	private int mCurrentPage;
	/** データの最大ページ数 */
	private int mMaxPage;

	private Bitmap mBitmap;
	/** 縦向き時の編集モード */
	private boolean mIsVerticalEditMode;
	/** 横向き時の編集モード */
	private boolean mIsHorizontailEditMode;

	/**
	 * inSampleSize used by the last real decode in getBitmap, always 1, 2, 4 or 8. Dummy paths
	 * leave it unchanged.
	 */
	private int mBitmapScale;

	/** 印刷範囲開始 */
	private int mStartScope;
	/** 印刷範囲終了 */
	private int mEndScope;
	/** 仮の印刷範囲開始 */
	private int mTmpStartScope;
	/** 仮の印刷範囲終了 */
	private int mTmpEndScope;
	/** 現在編集中のページ印刷が選択されているかどうか */
	private boolean mIsCheckedCurrentPrint;
	/**
	 * Committed value of mIsCheckedCurrentPrint, used to restore it when the dialog is cancelled.
	 */
	private boolean mIsCurrentPrint;

	/**
	 * Used when mIsNupPreview is false. It is indexed by mCurrentPage - 1.
	 */
	private ArrayList<PreviewItem> mPreviewItemList;
	
	/**
	 * Used instead of mPreviewItemList when mIsNupPreview is true.
	 */
	private ArrayList<PreviewItem> mNupPreviewItemList;

	private boolean mIsNupPreview;

	/**
	 * When true, getBitmap returns the dummy bitmap without reading the file.
	 */
	private boolean mIsDummyCreate;

	private AlertDialog pageSetDialog() {
		// The dialog edits these temporary copies. mStartScope and mEndScope change only when OK
		// accepts valid values.
		mTmpStartScope = mStartScope;
		mTmpEndScope = mEndScope;

		LayoutInflater factory = LayoutInflater.from(this);

		final View inputView = factory.inflate(R.layout.dialog_page_scope,
				null);
		final EditText editpage1 = (EditText) inputView
				.findViewById(R.id.dialog_page_start);
		final EditText editpage2 = (EditText) inputView
				.findViewById(R.id.dialog_page_end);
		final CheckBox scope = (CheckBox) inputView
				.findViewById(R.id.dialog_check_scope_print);
		final CheckBox current = (CheckBox) inputView
				.findViewById(R.id.dialog_check_current_print);

		final ImageButton up_button1 = (ImageButton) inputView
				.findViewById(R.id.up_scope1);
		final ImageButton down_button1 = (ImageButton) inputView
				.findViewById(R.id.down_scope1);
		final ImageButton up_button2 = (ImageButton) inputView
				.findViewById(R.id.up_scope2);
		final ImageButton down_button2 = (ImageButton) inputView
				.findViewById(R.id.down_scope2);

		editpage1.setText(String.valueOf(mStartScope));
		editpage2.setText(String.valueOf(mEndScope));

		if (mIsCheckedCurrentPrint) {
			// 現在編集中のページを印刷範囲
			current.setChecked(true);
			// The disabled fields show "-". The OK handler checks the current-page box first, so
			// "-" is never parsed.
			editpage1.setText("-");
			editpage2.setText("-");
			editpage1.setEnabled(false);
			editpage2.setEnabled(false);

			up_button1.setEnabled(false);
			down_button1.setEnabled(false);
			up_button2.setEnabled(false);
			down_button2.setEnabled(false);
		} else {
			// 指定範囲印刷
			scope.setChecked(true);
		}

		// The two checkboxes act as a pair. Unchecking one checks the other, so exactly one is
		// always checked.
		scope.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (scope.isChecked()) {
					// scopeを選択した場合
					mIsCheckedCurrentPrint = false;
					current.setChecked(false);
					editpage1.setText(String.valueOf(mTmpStartScope));
					editpage2.setText(String.valueOf(mTmpEndScope));
					editpage1.setEnabled(true);
					editpage2.setEnabled(true);

					up_button1.setEnabled(true);
					down_button1.setEnabled(true);
					up_button2.setEnabled(true);
					down_button2.setEnabled(true);

				} else {
					// 面だけの印刷を選択した場合
					mIsCheckedCurrentPrint = true;
					current.setChecked(true);
					editpage1.setText("-");
					editpage2.setText("-");
					editpage1.setEnabled(false);
					editpage2.setEnabled(false);

					up_button1.setEnabled(false);
					down_button1.setEnabled(false);
					up_button2.setEnabled(false);
					down_button2.setEnabled(false);

				}
			}
		});

		current.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (current.isChecked()) {
					// 面を選択した場合
					mIsCheckedCurrentPrint = true;
					scope.setChecked(false);
					editpage1.setText("-");
					editpage2.setText("-");
					editpage1.setEnabled(false);
					editpage2.setEnabled(false);

					up_button1.setEnabled(false);
					down_button1.setEnabled(false);
					up_button2.setEnabled(false);
					down_button2.setEnabled(false);
				} else {
					// scopeを選択した場合
					mIsCheckedCurrentPrint = false;
					scope.setChecked(true);
					editpage1.setText(String.valueOf(mTmpStartScope));
					editpage2.setText(String.valueOf(mTmpEndScope));
					editpage1.setEnabled(true);
					editpage2.setEnabled(true);

					up_button1.setEnabled(true);
					down_button1.setEnabled(true);
					up_button2.setEnabled(true);
					down_button2.setEnabled(true);

				}
			}
		});

		editpage1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// フォーカスが失われたときに起こる処理
					if (editpage1.getText().toString().equals("")
							|| editpage1.getText().toString().equals("0")) {
						// 空状態だったかどうか
						mTmpStartScope = 1;
						editpage1.setText(String.valueOf(mTmpStartScope));
					} else {
						if (Integer.parseInt(editpage1.getText().toString()) > mTmpEndScope) {
							// start＞end
							editpage1.setText(String.valueOf(mTmpStartScope));
						} else {
							// start≦endだった場合
							mTmpStartScope = Integer.parseInt(editpage1
									.getText().toString());
							editpage1.setText(String.valueOf(mTmpStartScope));
						}
					}
				}
			}
		});

		editpage2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == 66) {

						if (editpage2.getText().toString().equals("")
								|| editpage2.getText().toString().equals("0")) {
							editpage2.setText(String.valueOf(mTmpEndScope));
						} else {
							// The end is accepted only if it is at least the temporary start and
							// at most mMaxPage. Anything else reverts to the last accepted end.
							if (mTmpStartScope <= Integer.parseInt(editpage2
									.getText().toString())
									&& Integer.parseInt(editpage2.getText()
											.toString()) <= mMaxPage) {
								mTmpEndScope = Integer.parseInt(editpage2
										.getText().toString());
								editpage2.setText(String.valueOf(mTmpEndScope));
							} else {
								editpage2.setText(String.valueOf(mTmpEndScope));
							}
						}
					}
				}
				// Returning false lets the key event continue to the field's default handling.
				return false;
			}
		});

		editpage2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {

					if (editpage2.getText().toString().equals("")
							|| editpage2.getText().toString().equals("0")) {
						editpage2.setText(String.valueOf(mTmpEndScope));
					} else {
						if (mTmpStartScope <= Integer.parseInt(editpage2
								.getText().toString())
								&& Integer.parseInt(editpage2.getText()
										.toString()) <= mMaxPage) {
							mTmpEndScope = Integer.parseInt(editpage2
									.getText().toString());
							editpage2.setText(String.valueOf(mTmpEndScope));
						} else {
							editpage2.setText(String.valueOf(mTmpEndScope));
						}
					}
				}
			}
		});

		up_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Together these four buttons keep 1 <= start <= end <= mMaxPage on the temporary
				// values.
				if (mTmpStartScope < mTmpEndScope) {
					mTmpStartScope += 1;
				}
				editpage1.setText(String.valueOf(mTmpStartScope));
			}
		});

		down_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTmpStartScope > 1) {
					mTmpStartScope -= 1;
				}
				editpage1.setText(String.valueOf(mTmpStartScope));
			}
		});

		up_button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("PreviewActivity", "up");
				if (mTmpEndScope < mMaxPage) {
					mTmpEndScope += 1;
				}
				editpage2.setText(String.valueOf(mTmpEndScope));
			}
		});

		down_button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTmpEndScope > mTmpStartScope) {
					mTmpEndScope -= 1;
				}
				editpage2.setText(String.valueOf(mTmpEndScope));
			}
		});

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getResources().getText(R.string.dialog_copy_scope_title));

		ad.setView(inputView);
		ad.setPositiveButton(R.string.dialog_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// OK commits the live checkbox state. Cancel restores it from this value.
						mIsCurrentPrint = mIsCheckedCurrentPrint;

						if (current.isChecked()) {
							Message.customToast(mActivity,
									(String) getResources().getText(
											R.string.toast_current_page_print));
						} else {
							// The field text is checked again here, because a value typed into a
							// field that never lost focus has not passed the focus checks.
							if (editpage2.getText().toString().equals("")
									|| editpage2.getText().toString()
											.equals("0")
									|| editpage1.getText().toString()
											.equals("")
									|| editpage1.getText().toString()
											.equals("0")) {
								Message.customToast(mActivity,
										(String) getResources().getText(
												R.string.toast_fail_page_scope));

							} else {
								if (Integer.parseInt(editpage1.getText()
										.toString()) > Integer.parseInt(editpage2
										.getText().toString())
										|| Integer.parseInt(editpage2.getText()
												.toString()) > mMaxPage) {
									// A rejected range only shows a toast. The previously
									// committed range stays in effect.
									Message.customToast(
											mActivity,
											(String) getResources()
													.getText(
															R.string.toast_fail_page_scope));
								} else {
									mStartScope = Integer.parseInt(editpage1
											.getText().toString());
									mEndScope = Integer.parseInt(editpage2
											.getText().toString());
									if (mStartScope <= mEndScope
											&& mStartScope > 0) {
										Message.customToast(mActivity, (String) getResources()
												.getText(R.string.toast_page_scope)
												+ "："
												+ mStartScope
												+ "～"
												+ mEndScope);
									}
								}
							}
						}
					}
				});
		ad.setNegativeButton(R.string.dialog_Cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel undoes any checkbox changes made while the dialog was open.
						mIsCheckedCurrentPrint = mIsCurrentPrint;
					}
				});
		// Not cancelable, so the dialog closes only through OK or Cancel, and
		// mIsCheckedCurrentPrint is always either committed or restored.
		ad.setCancelable(false);
		return ad.create();
	}

	/**
	 * ダミーBitmap作成
	 * 
	 * @return 10x10ピクセルのビットマップ
	 */
	private Bitmap getDummyBitmap() throws OutOfMemoryError {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError me) {

			// Rethrown so getBitmap can fall back to its own out-of-memory handling.
			throw me;
		}
		return bitmap;
	}

	/**
	 * オリジナルBitmap作成
	 * 
	 * @param previewPath
	 *            ファイルパス
	 * @return Bitmap データ
	 */
	private Bitmap getBitmap(final String previewPath) {
		Bitmap bitmap = null;
		if (mIsDummyCreate) {
			bitmap = getDummyBitmap();
		} else {
			// 形式判定
			int fileType = FileType.checkFileType(previewPath);
			// These file types are never decoded. They always get the dummy bitmap.
			if (fileType == 11
					|| fileType == 10) {
				bitmap = getDummyBitmap();
			} else {
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// First pass reads only the image dimensions, so nothing is allocated for
					// pixels yet.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(previewPath, opts);
					// Example: a 2400x1800 image gives 2400/800+1 = 4 and 1800/800+1 = 3, so the
					// scale starts at 4. A 1600x1200 image gives 3 and 2, so it starts at 3.
					int scaleW = (opts.outWidth / 800) + 1;
					int scaleH = (opts.outHeight / 800) + 1;
					mBitmapScale = Math.max(scaleW, scaleH);
					// 3以上は2, 4, 8に丸める
					if (mBitmapScale >= 3) {
						if (mBitmapScale < 4) {
							mBitmapScale = 2;
						}
						else if (mBitmapScale < 8) {
							mBitmapScale = 4;
						} else {
							mBitmapScale = 8;
						}

					}
					// Images of up to 640000 pixels (for example 800x800, or 1000x600) are decoded
					// at full size, whatever the scale worked out above.
					if (opts.outWidth * opts.outHeight <= 640000) {
						mBitmapScale = 1;
					}
					// This must be reset before the real decode. With inJustDecodeBounds still
					// true, decodeFile fills only outWidth and outHeight and returns no pixels.
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = mBitmapScale;
					bitmap = BitmapFactory.decodeFile(previewPath, opts);
					// An undecodable file gets the 10x10 dummy instead, so this path never returns
					// null.
					if (bitmap == null) {
						bitmap = getDummyBitmap();
					}
				} catch (final OutOfMemoryError me) {
					try {
						bitmap = getDummyBitmap();
					} catch (final OutOfMemoryError memoryError) {
						// The dummy could not be allocated either. Free the current bitmap, show
						// the error on the UI thread, close the activity and return null. Callers
						// must handle a null result.
						Utility.recycleBitmap(mBitmap);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Message.errorOutOfMemoryToast(mActivity);
							}
						});

						finish();
						bitmap = null;
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * OnPreviewImageMatrixChangeListener.onPreviewImageMatrixChangeメソッドの実装
	 */
	@Override
	public void onPreviewImageMatrixChange(boolean isVertical, Matrix matrix) {
		try {
			PreviewItem item = null;
			if (mIsNupPreview) {
				// mCurrentPage is 1-based. An out-of-range page is logged and the matrix is
				// dropped.
				item = mNupPreviewItemList.get(mCurrentPage - 1);
			} else{
				item = mPreviewItemList.get(mCurrentPage - 1);
			}
			if (item != null) {
				item.setMatrix(isVertical, matrix);
			}
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * OnPreviewFlingListener.onPreviewFlingメソッドの実装
	 */
	@Override
	public void onPreviewFling(boolean isVertical, int flingType) {
		switch (flingType) {
		// 左へフリック
		case 1:
			if (isVertical) {
				// Flings go through the page buttons, so paging follows the same path as a tap.
				// Other fling types are ignored.
				mVerticalRightBtn.performClick();
			} else {
				mHorizontalRightBtn.performClick();
			}
			break;

		// 右へフリック
		case 2:
			if (isVertical) {
				mVerticalLeftBtn.performClick();
			} else {
				mHorizontalLeftBtn.performClick();
			}
			break;
		}

	}

	/**
	 * OnPreviewModeChangeListener.onPreviewModeChangeメソッドの実装
	 */
	@Override
	public void onPreviewModeChange(boolean isVertical, int previewImageMode) {
		String modeMessage = null;
		switch (previewImageMode) {
		// 参照モード
		case 1:
			modeMessage = getString(R.string.toast_mode_view);
			if (isVertical) {
				mIsVerticalEditMode = false;
				mVerticalCurrentModeText.setText(mActivity.getResources()
						.getText(R.string.mode_view).toString());
			} else {
				mIsHorizontailEditMode = false;
				mHorizontalCurrentModeText.setText(mActivity.getResources()
						.getText(R.string.mode_view).toString());
			}
			break;

		// 編集モード
		case 2:
			modeMessage = getString(R.string.toast_mode_edit);
			if (isVertical) {
				mIsVerticalEditMode = true;
				mVerticalCurrentModeText.setText(mActivity.getResources()
						.getText(R.string.mode_edit).toString());
			} else {
				mIsHorizontailEditMode = true;
				mHorizontalCurrentModeText.setText(mActivity.getResources()
						.getText(R.string.mode_edit).toString());
			}
			break;
		}

		// An unknown mode leaves the flags and label unchanged and shows no toast.
		if (modeMessage != null) {
			Message.customToast(mActivity, modeMessage);
		}
	}

	/**
	 * Sendボタンタップ時のuriを作成
	 */
	private void sendCloud() {
		final ArrayList<Uri> contentUris = new ArrayList<Uri>();
		File sendFile;
		if (mIsNupPreview) {
			int listSize = mNupPreviewItemList.size();
			// At most mMaxPage entries, bounded by the list size. Null entries are skipped, so the
			// URI list can be shorter than mMaxPage.
			for (int i = 0; i < mMaxPage; i++) {
				if (i < listSize && mNupPreviewItemList.get(i)!=null) {
					sendFile = new File(mNupPreviewItemList.get(i).getPath());
					contentUris.add(Uri.fromFile(sendFile));
				}
			}
		}else{
			int listSize = mPreviewItemList.size();
			for (int i = 0; i < mMaxPage; i++) {
				if (i < listSize && mPreviewItemList.get(i)!=null) {
					sendFile = new File(mPreviewItemList.get(i).getPath());
					contentUris.add(Uri.fromFile(sendFile));
				}
			}
		}

		setIntent(contentUris);

	}
}
