package com.velnofen.mobileprint;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;

public class PreviewActivity extends CommonActivity implements
		View.OnClickListener, View.OnTouchListener, CustomListener.OnTaskInformListener,
		TextWatcher, CustomListener.OnPreviewImageMatrixChangeListener,
		CustomListener.OnPreviewFlingListener, CustomListener.OnPreviewModeChangeListener {

	private TextView mPdfNotPreviewTextViewVertivcal;
	private TextView mPdfNotPreviewTextViewHorizontal;

	private ImageButton mVerticalLeftBtn;
	private ImageButton mVerticalRightBtn;
	private ImageButton mVerticalLandscapePreviewBtn;
	private ImageButton mVerticalCameraBtn;
	private ImageButton mVerticalAjustBtn;

	private Spinner mVerticalPaperSizeSpinner;
	private Spinner mVerticalDuplexSpinner;
	private Spinner mVerticalColorSpinner;

	private ArrayAdapter<CharSequence> mVerticalPaperSizeAdapter;
	private ArrayAdapter<CharSequence> mVerticalDuplexAdapter;
	private ArrayAdapter<CharSequence> mVerticalColorAdapter;

	private ImageButton mVerticalCopyNumIncrementBtn;
	private ImageButton mVerticalCopyNumDecrementBtn;

	private Button mVerticalOtherSettingBtn;
	private ImageButton mVerticalPrinterInfoBtn;
	private Button mVerticalPrintoutBtn;

	private ImageButton mHorizontalLeftBtn;
	private ImageButton mHorizontalRightBtn;
	private ImageButton mHorizontalVerticalPreviewBtn;
	private ImageButton mHorizontalCameraBtn;
	private ImageButton mHorizontalAjustBtn;

	private Spinner mHorizontalPaperSizeSpinner;
	private Spinner mHorizontalDuplexSpinner;
	private Spinner mHorizontalColorSpinner;

	private ArrayAdapter<CharSequence> mHorizontalPaperSizeAdapter;
	private ArrayAdapter<CharSequence> mHorizontalDuplexAdapter;
	private ArrayAdapter<CharSequence> mHorizontalColorAdapter;

	private ImageButton mHorizontalCopyNumIncrementBtn;
	private ImageButton mHorizontalCopyNumDecrementBtn;

	private Button mHorizontalOtherSettingBtn;
	private ImageButton mHorizontalPrinterInfoBtn;
	private Button mHorizontalPrintoutBtn;

	private TextView mVerticalCurrentPageText;
	private TextView mHorizontalCurrentPageText;
	private TextView mVerticalMaxPageText;
	private TextView mHorizontalMaxPageText;

	private ViewVertical mVerticalPreview;
	private ViewHorizontal mHorizontalPreviewView;

	private ArrayList<PreviewItem> mOriginalPathList;
	private DownloadGoogleDriveFileAsyncTask mDownloadGoogleDriveFileAsyncTask;
	private String mMode;
	private String mMode2;
	private int mMaxPage;
	private int mCurrentPage;
	private int mPaperSize;
	private boolean mIsDummyCreate;
	private boolean mIsNupPreview;
	private boolean mHasText;
	private boolean mHasImage;

	private float mVerticalImgWidthSize;
	private float mVerticalImgHeightSize;

	private float mHorizontalImgWidthSize;
	private float mHorizontalImgHeightSize;

	//レイアウトの設定
	private void initLayout() {
		// キーボードを隠す
		keybordHidden();
		// カスタムスピナー用EditText操作不可
		setEdittextFocasable(false);
		// リスナー設定
		setListener();

		// カメラボタンの非表示設定（Nアップ表示・CameraMode以外・10ページ以上）
		boolean isGone = false;
		if (mIsNupPreview || !mMode.equals("CameraMode") || mMaxPage >= 10) {
			isGone = true;
		}
		if (isGone) {
			mVerticalCameraBtn.setVisibility(View.GONE);
			mHorizontalCameraBtn.setVisibility(View.GONE);
		}

		// Next・Previousの現在ページ・最大ページ表示設定
		mVerticalCurrentPageText.setText(String.valueOf(mCurrentPage));
		mVerticalMaxPageText.setText(String.valueOf(mMaxPage));
		mHorizontalCurrentPageText.setText(String.valueOf(mCurrentPage));
		mHorizontalMaxPageText.setText(String.valueOf(mMaxPage));

		// PDFファイルの場合
		if ("pdf".equals(mMode)) {
			// 調整ボタン非表示
			mVerticalAjustBtn.setVisibility(View.GONE);
			mHorizontalAjustBtn.setVisibility(View.GONE);
			// 縦向き・横向きの強制ボタン非活性
			mVerticalLandscapePreviewBtn.setEnabled(false);
			mHorizontalVerticalPreviewBtn.setEnabled(false);

			// PDFダミー画像の場合
			if (mIsDummyCreate) {
				// PDFプレビュー非対応表示
				mPdfNotPreviewTextViewVertivcal.setVisibility(View.VISIBLE);
				mPdfNotPreviewTextViewHorizontal.setVisibility(View.VISIBLE);
				// ページ表示を「-」にする
				mVerticalCurrentPageText.setText("-");
				mVerticalMaxPageText.setText("-");
				mHorizontalCurrentPageText.setText("-");
				mHorizontalMaxPageText.setText("-");
			}
		}

		// プレビュー画面背景色
		mVerticalPreview.setBackgroundColor(Color.WHITE);
		mHorizontalPreviewView.setBackgroundColor(Color.WHITE);

		mVerticalPreview.setMode(mMode);
		mHorizontalPreviewView.setMode(mMode);

		// プレビュー画面サイズ設定
		FrameLayout.LayoutParams verticalLayout = new FrameLayout.LayoutParams(
				(int) mVerticalImgWidthSize, (int) mVerticalImgHeightSize);
		verticalLayout.gravity = Gravity.CENTER;
		mVerticalPreview.setLayoutParams(verticalLayout);

		FrameLayout.LayoutParams horizontalLayout = new FrameLayout.LayoutParams(
				(int) mHorizontalImgWidthSize, (int) mHorizontalImgHeightSize);
		horizontalLayout.gravity = Gravity.CENTER;
		mHorizontalPreviewView.setLayoutParams(horizontalLayout);

		/* 用紙サイズ */
		mVerticalPaperSizeAdapter = ArrayAdapter.createFromResource(this,
				R.array.paper_size, android.R.layout.simple_spinner_item);
		mVerticalPaperSizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mVerticalPaperSizeSpinner.setAdapter(mVerticalPaperSizeAdapter);
		mVerticalPaperSizeSpinner.setSelection(PaperSize.getSpinnerId(mPaperSize));
		mVerticalPaperSizeSpinner.setFocusable(false);

		mHorizontalPaperSizeAdapter = ArrayAdapter.createFromResource(this,
				R.array.paper_size, android.R.layout.simple_spinner_item);
		mHorizontalPaperSizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHorizontalPaperSizeSpinner.setAdapter(mHorizontalPaperSizeAdapter);
		mHorizontalPaperSizeSpinner.setSelection(PaperSize
				.getSpinnerId(mPaperSize));
		mHorizontalPaperSizeSpinner.setFocusable(false);

		/* 両面 */
		mVerticalDuplexAdapter = ArrayAdapter.createFromResource(this,
				R.array.duplex, android.R.layout.simple_spinner_item);
		mVerticalDuplexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mVerticalDuplexSpinner.setAdapter(mVerticalDuplexAdapter);

		if (mPref.getString("duplex", "").equals("longedge")) {
			mVerticalDuplexSpinner.setSelection(1);
		}
		if (mPref.getString("duplex", "").equals("shortedge")) {
			mVerticalDuplexSpinner.setSelection(2);
		}

		mHorizontalDuplexAdapter = ArrayAdapter.createFromResource(this,
				R.array.duplex, android.R.layout.simple_spinner_item);
		mHorizontalDuplexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHorizontalDuplexSpinner.setAdapter(mHorizontalDuplexAdapter);

		if (mPref.getString("duplex", "").equals("longedge")) {
			mHorizontalDuplexSpinner.setSelection(1);
		}
		if (mPref.getString("duplex", "").equals("shortedge")) {
			mHorizontalDuplexSpinner.setSelection(2);
		}

		/* 色 */
		mVerticalColorAdapter = ArrayAdapter.createFromResource(this,
				R.array.color, android.R.layout.simple_spinner_item);
		mVerticalColorAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mVerticalColorSpinner.setAdapter(mVerticalColorAdapter);

		mHorizontalColorAdapter = ArrayAdapter.createFromResource(this,
				R.array.color, android.R.layout.simple_spinner_item);
		mHorizontalColorAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHorizontalColorSpinner.setAdapter(mHorizontalColorAdapter);

		// 色（テキストのみ or テキスト+画像データ混在）
		for (PreviewItem item : mOriginalPathList) {
			if (FileType.checkFileType(item.getPath()) == 10) {
				mHasText = true;
			} else {
				mHasImage = true;
			}

			if (mHasText && mHasImage) {
				break;
			}
		}

		// 色（テキストのみ）
		if (mHasText && !mHasImage) {
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString("color", "set_mono");
			editor.commit();
			mVerticalColorSpinner.setSelection(1);
			mHorizontalColorSpinner.setSelection(1);
			mVerticalColorSpinner.setEnabled(false);
			mHorizontalColorSpinner.setEnabled(false);

			// 色（テキスト+画像データ混在 or その他）
		} else {
			if (mPref.getString("color", "").equals("set_mono")) {
				mVerticalColorSpinner.setSelection(1);
			}
			if (mPref.getString("color", "").equals("set_mono")) {
				mHorizontalColorSpinner.setSelection(1);
			}
		}

		// プリンター
		updatePrinterView();

		if (mIsDummyCreate) {
			// PDF画像無し→縦向き固定表示
			viewFlipperChange(0);

		} else {
			// mMode2がlandscapeの場合は横表示
			if (mMode2.equals("landscape")) {
				viewFlipperChange(1);

			} else {
				viewFlipperChange(0);
			}
		}

		// カスタムスピナー用EditText操作可
		setEdittextFocasable(true);
	}

	// リスナー設定
	private void setListener() {
		// 接続画面スタート時に終了
		Utility.setOnMainActivityStartListener(new CustomListener.OnMainActivityStartListener() {
			@Override
			public void onMainActivityStart() {
				finish();
			}
		});

		//Vertical
		mVerticalPreview
				.setOnPreviewImageMatrixChangeListener(this);
		mVerticalPreview.setOnPreviewFlingListener(this);
		mVerticalPreview.setOnPreviewModeChangeListener(this);
		//Horizontal
		mHorizontalPreviewView
				.setOnPreviewImageMatrixChangeListener(this);
		mHorizontalPreviewView.setOnPreviewFlingListener(this);
		mHorizontalPreviewView.setOnPreviewModeChangeListener(this);

		//前へ・次へボタン
		mVerticalLeftBtn.setOnClickListener(this);
		mVerticalRightBtn.setOnClickListener(this);
		mHorizontalLeftBtn.setOnClickListener(this);
		mHorizontalRightBtn.setOnClickListener(this);
		//縦横変更ボタン
		if(!mMode.equals("pdf")){
			mVerticalLandscapePreviewBtn.setOnClickListener(this);
			mHorizontalVerticalPreviewBtn.setOnClickListener(this);
		}
		//カメラ撮影ボタン
		mVerticalCameraBtn.setOnClickListener(this);
		mHorizontalCameraBtn.setOnClickListener(this);

		//horizontal/Vertical 設定ボタン
		mVerticalOtherSettingBtn.setOnClickListener(this);
		mVerticalCopyNumIncrementBtn.setOnClickListener(this);
		mVerticalCopyNumDecrementBtn.setOnClickListener(this);
		mHorizontalOtherSettingBtn.setOnClickListener(this);
		mHorizontalCopyNumIncrementBtn.setOnClickListener(this);
		mHorizontalCopyNumDecrementBtn.setOnClickListener(this);

		//horizontal/Vertical 調整ボタン
		mVerticalAjustBtn.setOnClickListener(this);
		mHorizontalAjustBtn.setOnClickListener(this);

		//horizontal/Vertical プリンタ情報ボタン
		mVerticalPrinterInfoBtn.setOnClickListener(this);
		mHorizontalPrinterInfoBtn.setOnClickListener(this);

		//horizontal/Vertical プリントアウトボタン
		mVerticalPrintoutBtn.setOnClickListener(this);
		mHorizontalPrintoutBtn.setOnClickListener(this);

		//horizontal/Vertical ドロップダウンメニュー
		mVerticalPaperSizeSpinner.setOnTouchListener(this);
		mVerticalDuplexSpinner.setOnTouchListener(this);
		mVerticalColorSpinner.setOnTouchListener(this);
		mHorizontalPaperSizeSpinner.setOnTouchListener(this);
		mHorizontalDuplexSpinner.setOnTouchListener(this);
		mHorizontalColorSpinner.setOnTouchListener(this);

		//horizontal/Vertical プリンタ名表示
		mVerticalPrinterNameText.setOnClickListener(this);
		mHorizontalPrinterNameText.setOnClickListener(this);
	}

	// プリンター表示更新
	private void updatePrinterView() {
		/* プリンタを取得できなかった場合表示を直す */
		if (mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0), "").equals("")) {
			mVerticalPrinterNameText.setText(getResources().getText(R.string.preview2_no_ip).toString());
			mHorizontalPrinterNameText.setText(getResources().getText(R.string.preview2_no_ip).toString());
			mVerticalPrinterInfoBtn.setVisibility(View.GONE);
			mHorizontalPrinterInfoBtn.setVisibility(View.GONE);

		} else {
			mVerticalPrinterNameText.setText(mPrinterPref.getString("Printer" + mPrinterPref
					.getInt("SELECT_PRINTER", 0), ""));
			mHorizontalPrinterNameText.setText(mPrinterPref.getString("Printer" + mPrinterPref
					.getInt("SELECT_PRINTER", 0), ""));
			mVerticalPrinterInfoBtn.setVisibility(View.VISIBLE);
			mHorizontalPrinterInfoBtn.setVisibility(View.VISIBLE);
		}
	}

	// リストを複製
	private ArrayList<PreviewItem> clonePreviewItemList(
			ArrayList<PreviewItem> cloneBaseList) {
		ArrayList<PreviewItem> cloneList = new ArrayList<PreviewItem>();

		for (PreviewItem item : cloneBaseList) {
			cloneList.add(item.clone());
		}

		return cloneList;
	}

	// Intentから選択ファイルリスト生成
	private ArrayList<PreviewItem> getOriginalPathList(Intent processImageIntent, Bundle savedInstanceState) {
		ArrayList<PreviewItem> originalPathList = new ArrayList<PreviewItem>();

		if (savedInstanceState != null
				&& savedInstanceState.getParcelableArrayList("originalPathList") != null) {
			originalPathList = savedInstanceState.getParcelableArrayList("originalPathList");

		} else {
			ArrayList<Parcelable> uris = processImageIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			Uri uri = (Uri) processImageIntent.getParcelableExtra(Intent.EXTRA_STREAM);

			if (uri == null) {
				uri = processImageIntent.getData();
			}

			String path = null;
			if (uri != null) {
				try {
					if ("content".equals(uri.getScheme())) {
						if (uri.toString().indexOf("com.quickoffice.") != -1) {
							Uri pUri = uri;
							String pName = "";
							String[] ATTACHMENT_META_COLUMNS = {
									OpenableColumns.DISPLAY_NAME,
									OpenableColumns.SIZE};
							Cursor c = getContentResolver().query(uri,
									ATTACHMENT_META_COLUMNS, null, null,
									null);

							if (c != null) {
								try {
									if (c.moveToFirst()) {
										int index = 0;
										pName = c.getString(index++);
										c.getInt(index);
									}
								} finally {
									c.close();
								}
							}

							if (pName == null) {
								pName = uri.getLastPathSegment();
							}

							int type = FileType.checkFileType(pName);
							if (type != -1 && type != 12
									&& type != 14
									&& type != 20
									&& type != 22
									&& type != 16
									&& type != 18) {

								String filetype = FileType
										.checkFileTypeString(pName);
								if (filetype != null) {
									filetype = "." + filetype;
									getFileOnDrive(filetype,
											processImageIntent, pUri);
									path = FilePath.PATH_DIRECTORY_TMP;
								}
							}
						} else {
							Cursor c = getContentResolver().query(uri, null, null, null, null);
							if (c != null) {
								c.moveToFirst();
								// _data列がある場合はローカルのファイルパスを使う

								if (c.getColumnIndex(MediaStore.Files.FileColumns.DATA) > -1) {
									if (uri.toString().indexOf(
											"com.microsoft.skydrive.") != -1) {
										getFileOnDrive(c, processImageIntent,
												uri);
										path = FilePath.PATH_DIRECTORY_TMP;

									} else {
										path = c.getString(c.getColumnIndex(
												MediaStore.Files.FileColumns.DATA));
										if (path == null) {
											getFileOnDrive(c,
													processImageIntent, uri);
											path = FilePath.PATH_DIRECTORY_TMP;
										}
									}

								} else {
									// _data列が無い場合はダウンロードする
									Uri pUri = uri;
									getFileOnDrive(c, processImageIntent, pUri);
									path = FilePath.PATH_DIRECTORY_TMP;
								}

							} else {
								path = uri.getPath();
							}
						}

					} else {
						path = uri.getPath();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (path != null) {
					originalPathList.add(new PreviewItem(path, 1));
				}

			} else if (uris != null) {
				mMode = "multi";

				try {
					int i = 0;
					for (; i < uris.size(); i++) {
						Cursor c = getContentResolver().query(
								Uri.parse(uris.get(i).toString()), null, null, null,
								null);
						if (c != null) {
							c.moveToFirst();
							path = c.getString(c.getColumnIndex(
									MediaStore.Files.FileColumns.DATA));
							if (path != null) {
								originalPathList.add(new PreviewItem(path, (i + 1)));
							}

						} else {
							path = Uri.parse(uris.get(i).toString()).getPath();
							if (path != null) {
								originalPathList.add(new PreviewItem(path, (i + 1)));
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// ArrayList<PreviewItem>
			} else if (processImageIntent.
					getParcelableArrayListExtra("originalPathList") != null) {
				originalPathList = processImageIntent.getParcelableArrayListExtra("originalPathList");

				// String
			} else if (processImageIntent.getStringExtra("path") != null) {
				originalPathList.add(new PreviewItem(
						processImageIntent.getStringExtra("path"), 1));
			}
		}

		// PDFファイル1件の場合
		if (originalPathList.size() == 1 && FileType.checkFileType(originalPathList.get(0).getPath()) == 11) {
			mMode = "pdf";

		}
		return originalPathList;
	}

	// GoogleDriveからファイルを取ってくる場合
	private void getFileOnDrive(Cursor c, Intent processImageIntent, Uri uri) {
		String filetype = getFileTypeOnDrive(c, processImageIntent);
		mDownloadGoogleDriveFileAsyncTask = new DownloadGoogleDriveFileAsyncTask(mActivity, uri, filetype);
		mDownloadGoogleDriveFileAsyncTask.execute();
	}

	private void getFileOnDrive(String filetype, Intent processImageIntent, Uri uri) {
		mDownloadGoogleDriveFileAsyncTask = new DownloadGoogleDriveFileAsyncTask(mActivity, uri, filetype);
		mDownloadGoogleDriveFileAsyncTask.execute();
	}

	private String getFileTypeOnDrive(Cursor c, Intent processImageIntent) {
		String filetype;
		// mime_type列が無い場合はIntentのタイプを使う
		int typeIndex = c
				.getColumnIndex("mime_type");
		if (typeIndex == -1) {
			filetype = processImageIntent.getType();

		} else {
			filetype = c.getString(typeIndex);
		}

		return filetype;
	}

	// プレビュー用ファイルリスト生成
	private ArrayList<PreviewItem> getPreviewPathList(Intent processImageIntent, Bundle savedInstanceState) {
		ArrayList<PreviewItem> previewPathList = new ArrayList<PreviewItem>();

		if (savedInstanceState != null&& savedInstanceState.getParcelableArrayList("previewPathList") != null) {
			previewPathList.clear();
			previewPathList = savedInstanceState.getParcelableArrayList("previewPathList");

			// PDF&XPS
		} else if (processImageIntent.getParcelableArrayListExtra("pdfImagePathList") != null) {
			previewPathList.clear();
			ArrayList<String> pdfImagePathList = processImageIntent.getStringArrayListExtra("pdfImagePathList");

			for (String pdfImagePath : pdfImagePathList) {
				previewPathList.add(new PreviewItem(pdfImagePath, 1));
			}

			// その他
		} else if (processImageIntent.getParcelableArrayListExtra("previewPathList") != null) {
			previewPathList.clear();
			previewPathList = processImageIntent.getParcelableArrayListExtra("previewPathList");
		}

		return previewPathList;
	}

	private ArrayList<PreviewItem> getNupPreviewPathList(Intent processImageIntent) {
		ArrayList<PreviewItem> nUpPreviewPathList = new ArrayList<PreviewItem>();
		if (mPref.getInt("layout_array", -1) <= 2 && processImageIntent.getParcelableArrayListExtra("nUpPreviewPathList") != null) {
			nUpPreviewPathList = processImageIntent.getParcelableArrayListExtra("nUpPreviewPathList");
		}
		return nUpPreviewPathList;
	}

}
