/*
 * Shows the scanned pages kept in the app cache directory one at a time, and lets the user move
 * between them with buttons or swipes and share or save them all. The first time the window gains
 * focus, onWindowFocusChanged decodes the first cached page, computes a fit-to-view scale and
 * centering offset, and passes them to ViewVertical; showPage then applies ViewVertical's current
 * zoom and pan to each page it shows. Page lists come from listPreviewFiles, which picks a filter
 * from the configured file format and sorts by name; it is called again on each navigation and
 * save step instead of being cached. Saving goes through a folder picker whose result onSaveResult
 * copies each cached file into the chosen tree. When the activity is not being recreated for
 * rotation, onPause resets range mode and onDestroy may clear the cache.
 */
package com.velnofen.mobileprint.scanner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.help.HelpTopActivity;
import com.velnofen.mobileprint.model.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import settings.ScanPreferences;
import settings.ScanSettingsStore;

/*
 * スキャンプレビュー画面
 */
public class PreviewActivity extends BaseActivity {
	/**
	 * Holds the most recently decoded page; onWindowFocusChanged treats null as "nothing shown
	 * yet", and onDestroy recycles it.
	 */
	private Bitmap previewBitmap;

	/**
	 * Created in onCreate; page listing, sharing, saving and the lifecycle handlers all read it,
	 * so they rely on onCreate having run first.
	 */
	private ScanSettingsStore settings;

	// onPauseで範囲モードを解除したかどうか
	private boolean rangeModeCleared = false;

	// 表示中のページ番号(1-indexed)
	private int currentPage = 1;

	/**
	 * 保存先フォルダ選択画面を開き、その結果を受け取るランチャー
	 */
	private final ActivityResultLauncher<Intent> saveTreeLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSaveResult);

	/**
	 * 引数にあるファイル全てをFileProvider経由の「content:// 」Uriに変換して
	 * ArrayListに追加して返す。
	 * 
	 * @param files ファイル群
	 * @return マルチキャスト用Uriリスト
	 */
	private ArrayList<Uri> getFileUris(File[] files) {
		final ArrayList<Uri> uris = new ArrayList<>();
		for (File aFile : files) {
			// The authority string must match the app's declared FileProvider, or getUriForFile
			// throws instead of returning a content URI.
			var u = FileProvider.getUriForFile(this,
					"com.velnofen.mobileprint.fileprovider", aFile);
			uris.add(u);
		}
		return uris;
	}

	/**
	 * 引数にあるフォルダ内のファイル全部の配列を、拡張子での絞り込みをしてから返す。
	 * 
	 * @param dir              対象ディレクトリ
	 * @param fileNameRegexMap 拡張子フィルタ
	 * @return ファイルパス配列
	 */
	private String[] listFilePaths(File dir,
			FilenameFilter fileNameRegexMap) {
		var f = dir.listFiles(fileNameRegexMap);
		// listFiles gives no order; by name, the pages come in scan order.
		Arrays.sort(f);
		var p = new ArrayList<String>();

		for (File l : f) {
			p.add(l.getAbsolutePath());
		}
		return p.toArray(new String[0]);
	}

	/**
	 * 与えられたファイルパスからBitmapをデコード（割合決めは事前調査で）
	 * 
	 * @param path 画像のファイルパス
	 * @return デコードされたBitmap
	 */
	private Bitmap decodeScaledBitmap(String path) {
		final int width = 800;
		final int height = 800;

		// 1. 画像サイズ取得（Bitmap生成なし）
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		// 2. inSampleSize設定
		int inSampleSize = 1;
		// Takes each axis ratio plus one and keeps the larger: for 2400x1800, 2400/800+1=4 and
		// 1800/800+1=3, so the result is 4 and the page decodes at 600x450.
		inSampleSize = Math.max(opts.outWidth / width + 1, opts.outHeight / height + 1);
		// Values 1 and 2 pass through unchanged, 3 becomes 2, 4 to 7 become 4 and anything larger
		// is capped at 8, so the result stays a power of two.
		if (inSampleSize >= 3)
			if (inSampleSize < 4)
				inSampleSize = 2;
			else if (inSampleSize < 8)
				inSampleSize = 4;
			else
				inSampleSize = 8;

		// 3. 800x800以下の画像は縮小しない
		int pixel = opts.outWidth * opts.outHeight;
		// This compares total pixel count, not each side, so a 1000x600 image (600000 px) decodes
		// at full size even though it is wider than 800.
		if (pixel <= width * height)
			inSampleSize = 1;

		// Must be reset so that the second decodeFile call actually produces a bitmap.
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = inSampleSize;

		// 4. デコード
		var result = BitmapFactory.decodeFile(path, opts);

		return result;
	}

	private void onPreviousClicked(View v) {
		showPreviousPage();
	}

	private void onNextClicked(View v) {
		showNextPage();
	}

	/**
	 * ImageViewに指定ページを表示する。
	 * 
	 * @param pageNum 表示するページ番号(1-indexed)
	 */
	private void showPage(int pageNum) {
		showToastMessage(getString(R.string.toast_page_change, pageNum));
		final ImageView v = findViewById(R.id.ImageView01);
		final int index = pageNum - 1; // 0-indexedに変換
		// pageNum must be between 1 and the current file count; showPreviousPage and showNextPage
		// check this before calling.
		this.previewBitmap = decodeScaledBitmap(listPreviewFiles()[index]);
		v.setImageBitmap(previewBitmap);

		// 最新のズーム・パン値をImageViewへ適用
		final Matrix m = new Matrix();
		// The scale is applied before the translation, so the pan offsets act in view pixels and
		// are not scaled.
		m.postScale(ViewVertical.lastScale, ViewVertical.lastScale);
		m.postTranslate(ViewVertical.transX, ViewVertical.transY);
		v.setImageMatrix(m);
	}

	/**
	 * ファイル群の命名規則に従ってファイル名を生成する。
	 * 
	 * @param index 生成ファイル番号
	 * @return ファイル名
	 */
	protected String buildFileName(LocalDateTime now, int index, String fileExtension) {
		final String datetimeStr = now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
		// For example, index 3 with ".jpg" gives Image_<timestamp>-003.jpg; indexes above 999
		// simply use more digits.
		return "Image_" + datetimeStr + String.format("-%03d", index) + fileExtension;
	}

	/**
	 * 指定ファイルの入力ストリームを開く。
	 * 
	 * @param file 入力元
	 * @return 開いたストリーム
	 */
	protected FileInputStream openInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	/**
	 * 指定URIの出力ストリームを開く。
	 * 
	 * @param docUri ドキュメントのuri
	 * @return 開いたストリーム
	 */
	protected OutputStream openOutputStream(Uri docUri) throws FileNotFoundException {
		// The target is a document URI from the tree picker, not a file path, so the write has to
		// go through the content resolver.
		return getContentResolver().openOutputStream(docUri);
	}

	/**
	 * 編集モード/表示モードの切り替えをトーストで表示する。
	 * 
	 * @param edittingMode 編集モードの時true
	 */
	public void showModeToast(boolean edittingMode) {
		showToast(edittingMode ? R.string.toast_mode_edit : R.string.toast_mode_view);
	}

	/**
	 * プレビュー用のファイル群をファイルパス配列で取得。
	 * 
	 * @return プレビュー用ファイルパス配列
	 */
	protected String[] listPreviewFiles() {
		var extension = new HashMap<String, FilenameFilter>();
		extension.put("JPEG", new JpgFileFilter());
		extension.put("PNG", new PngFileFilter());
		extension.put("BMP", new BmpFileFilter());

		FilenameFilter filter;
		String[] existingPages;
		File targetDir = this.getCacheDirectory();
		// TIFF has no entry here, so it and any other unlisted format take the fallback: JPEG
		// files if any exist, otherwise BMP files.
		if (extension.containsKey(settings.getFileFormat())) {
			filter = extension.get(settings.getFileFormat());
		} else { // 該当なしならJPEGを試して次にBMP
			existingPages = listFilePaths(targetDir, extension.get("JPEG"));
			if (existingPages.length != 0)
				return existingPages;
			filter = extension.get("BMP");
		}
		return listFilePaths(targetDir, filter);
	}

	/**
	 * スキャナーUIで選択したファイル形式に応じたmimeTypeを取得する
	 * 
	 * @param fileFormat スキャナーUIで選択したファイル形式
	 * @return mimeType 各種の形式に対するmimeType
	 */
	protected String getMimeType(String fileFormat) {
		final var mimeTypeList = new HashMap<String, String>();
		mimeTypeList.put("JPEG", "image/jpeg");
		mimeTypeList.put("BMP", "image/bmp");
		mimeTypeList.put("TIFF", "image/bmp");
		mimeTypeList.put("PNG", "image/png");

		final String mimeType;
		// A format with no entry gets the BMP MIME type.
		if (!mimeTypeList.containsKey(fileFormat)) {
			mimeType = mimeTypeList.get("BMP");
		} else {
			mimeType = mimeTypeList.get(fileFormat);
		}
		return mimeType;
	}

	/**
	 * ドキュメントファイルを取得する
	 * 
	 * @param docUri ドキュメントのuri
	 * @return ドキュメントファイル
	 */
	protected DocumentFile getDocumentFile(Uri docUri) {
		return DocumentFile.fromTreeUri(this, docUri);
	}

	/**
	 * キャッシュフォルダを取得する
	 * 
	 * @return キャッシュフォルダ
	 */
	protected File getCacheDirectory() {
		return MyApplication.getCacheDirectory();
	}

	/**
	 * 前ページを表示する。
	 */
	protected void showPreviousPage() {
		// Stops at page 1, so the file index never drops below zero.
		if (currentPage <= 1)
			return;
		currentPage--;
		showPage(currentPage);
		updatePageNumber();
	}

	/**
	 * フォルダ選択の結果を受け取り、キャッシュから保存先にコピーする
	 */
	protected void onSaveResult(ActivityResult r) {
		Intent data = r.getData();
		// A cancelled picker, or a result without a tree URI, does nothing and shows no toast.
		if (r.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null) {
			try {
				String fileExtension;
				Uri docUri = data.getData();
				DocumentFile configuredSaveDirectory = getDocumentFile(docUri);
				// 命名規則に従ってファイル名作成
				LocalDateTime now = LocalDateTime.now();
				for (int i = 0; i < this.listPreviewFiles().length; i++) {
					String filePath = listPreviewFiles()[i];
					fileExtension = filePath.substring(filePath.lastIndexOf("."));
					// Numbering starts at 1 so that it matches the page numbers shown.
					String fname = buildFileName(now, i + 1, fileExtension);
					File sourcefilePath = new File(filePath);
					String mimeType = getMimeType(settings.getFileFormat());
					// An exception while creating or copying any file ends the loop and shows the
					// failure toast; files already copied stay in the target folder.
					DocumentFile createdFileUri = configuredSaveDirectory.createFile(mimeType, fname);
					copyFile(sourcefilePath, createdFileUri.getUri());
				}
				showToast(R.string.save_OK);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.save_NG);
			}
		}
	}

	/**
	 * 次ページを表示する。
	 */
	protected void showNextPage() {
		// The upper bound is the file count read again at this moment, not a stored total.
		if (currentPage >= listPreviewFiles().length)
			return;
		currentPage++;
		showPage(currentPage);
		updatePageNumber();
	}

	/**
	 * プレビュー画像を選択用リクエストとしてシステムを使って外部送信する。
	 * 
	 * @param attachmentUri 送信ファイルのUriリスト
	 */
	protected void shareAttachments(ArrayList<Uri> attachmentUri) {
		Intent resultIntent;
		Log.d("scanner.PreviewActivity", "requestSendAttachments");

		String intent_action = "";
		// An empty list also takes the multiple-file branch.
		if (attachmentUri.size() == 1) {
			// ファイルが1つの場合
			intent_action = Intent.ACTION_SEND;
		} else {
			// ファイルが2つ以上の場合
			intent_action = Intent.ACTION_SEND_MULTIPLE;
		}
		String type = "image/*";
		// 送信先の選択時に表示されるチューザー画面のタイトル
		String title = getString(R.string.menu_file_sharing);
		// 除外するアクティビティのリスト(自身を除外)
		final Parcelable[] names = { new ComponentName(this, getClass()) };
		// インテントを生成
		Intent intent = new Intent()
				.setAction(intent_action)
				.setType(type);
		if (intent_action.equals(Intent.ACTION_SEND)) {
			// ファイルが1つの場合：添付ファイルのURIは1つだけつける
			intent.putExtra(Intent.EXTRA_STREAM, attachmentUri.get(0));
		} else {
			// ファイルが2つ以上の場合：添付ファイルのURIは生成したリストをつける
			intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
		}
		resultIntent = Intent.createChooser(intent, title);
		// 送信先アクティビティから自分を外す
		resultIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, names);
		// 他アプリに送信
		startActivity(resultIntent);
	}

	/**
	 * 全部のプレビュー画像を選択用リクエストとしてシステムを使って外部送信する。
	 */
	protected void shareAllPreviews() {
		final var extension = new HashMap<String, FilenameFilter>();
		extension.put("JPEG", new JpgFileFilter());
		extension.put("TIFF", new TifFilter());
		extension.put("BMP", new BmpFileFilter());
		extension.put("PNG", new PngFileFilter());
		// Unlike listPreviewFiles, this map includes TIFF but has no fallback, so an unknown
		// format shares nothing.
		if (!extension.containsKey(settings.getFileFormat()))
			return;

		final File[] files = getCacheDirectory()
				.listFiles(extension.get(settings.getFileFormat()));
		if (files == null)
			return; // ファイル一覧を取得できない
		// Sorting by name keeps the shared order the same as the page order in the preview.
		Arrays.sort(files);
		final ArrayList<Uri> uris = getFileUris(files);
		shareAttachments(uris);
	}

	/**
	 * 出力フォルダ選択ダイアログを開く
	 */
	protected void openSaveTreePicker() {
		Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// The picker's result comes back through saveTreeLauncher to onSaveResult.
		saveTreeLauncher.launch(in);
	}

	/**
	 * ページ番号表示を更新する。
	 */
	protected void updatePageNumber() {
		final TextView pageNumberView = findViewById(R.id.text1);
		pageNumberView.setText(String.valueOf(currentPage));
	}

	/**
	 * ファイルのコピー処理
	 * 
	 * @param src    コピー元ファイル
	 * @param docUri コピー先ドキュメントのUri
	 */
	protected void copyFile(File src, Uri docUri) throws IOException {
		// Both streams are closed even when a read or write throws, and the exception then
		// propagates to onSaveResult.
		try (FileInputStream in = openInputStream(src);
				OutputStream os = openOutputStream(docUri)) {
			final byte[] buf = new byte[8 * 1024]; // 8KB バッファ
			int len;
			// read returns -1 at end of file; only len bytes are written because the last read may
			// fill only part of the buffer.
			while ((len = in.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner_preview);
		// Must come before any handler that reads settings.
		this.settings = new ScanPreferences(this);

		// ボタンの押下をbindする
		findViewById(R.id.img_button1).setOnClickListener(this::onPreviousClicked);
		findViewById(R.id.img_button2).setOnClickListener(this::onNextClicked);

		// ViewVerticalにリスナーを登録
		final var imageView = (ViewVertical) findViewById(R.id.ImageView01);
		imageView.setListener(new ViewVertical.SwipeListener() {
			@Override
			public void onSwipeLeft() {
				showNextPage();
			}

			@Override
			public void onSwipeRight() {
				showPreviousPage();
			}

			@Override
			public void onDragChanged(boolean isDragging) {
				showModeToast(isDragging);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		menu.findItem(R.id.menu_id_save_icon).setVisible(true);
		int groupId = 0;
		// id : 3
		final int MENU_ITEM_ID_SHARE = Menu.FIRST + 2;
		menu.add(groupId, MENU_ITEM_ID_SHARE, Menu.NONE, getString(R.string.save_net));

		// id : 2
		menu.add(0, Menu.FIRST + 1, Menu.FIRST, getResources().getString(R.string.help));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("scanner.PreviewActivity", "onDestroy実行");
		if (previewBitmap != null) {
			previewBitmap.recycle(); // 確保済みbitmapをリサイクル
			previewBitmap = null;
		}
		// The cache is kept when the activity is recreated for rotation, so the new instance can
		// reload the same pages.
		if (0 == (this.getChangingConfigurations() & 0x80)) {
			// 回転でない時：
			if (settings.getRangeMode() == 1 || rangeModeCleared || settings.getInputSource() == 1) {
				// キャッシュ内容を削除
				final File[] cacheFiles = getCacheDirectory().listFiles();
				// A null listing ends onDestroy here; super.onDestroy has already run.
				if (cacheFiles == null)
					return; // ファイル一覧を取得できない
				for (File f : cacheFiles) {
					f.delete();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Cases 2 and 3 are the ids given to the help and share items in onCreateOptionsMenu;
		// every item is still passed to super.
		case 2: // Help
			startActivity(new Intent(this, HelpTopActivity.class));
			break;
		case 3: // 共有
			this.shareAllPreviews();
			break;
		case R.id.menu_id_save_icon:
			this.openSaveTreePicker();
			break;
		}
		return (super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (0 == (this.getChangingConfigurations() & 0x80)) {
			// 回転でない時：
			if (settings.getRangeMode() == 1) {
				settings.setRangeMode(0);
				// Recorded so that onDestroy still clears the cache after the setting has been
				// reset.
				rangeModeCleared = true;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can change many times; a non-null bitmap means setup has already run, so it runs
		// once per activity instance.
		if (previewBitmap != null) {
			return;
		}
		// まだ画像が表示されていない場合：
		final String[] files = listPreviewFiles();

		this.previewBitmap = decodeScaledBitmap(files[0]);
		// 画像サイズをVerticalImageViewの設定値へ入れる
		final ImageView mainImage = findViewById(R.id.ImageView01);
		final float[] drawRect = { 0.0f, 0.0f };
		float initialScale;

		// Compares aspect ratios by cross-multiplying. For a 600x450 bitmap in a 1080x1920 view,
		// 1152000 > 486000, so width is the limiting side: the scale is 1.8, the content is
		// 1080x810, and the vertical offset is (1920-810)/2=555.
		final boolean isViewLonger = previewBitmap.getWidth() * mainImage.getHeight()
				> previewBitmap.getHeight() * mainImage.getWidth();
		if (isViewLonger) {
			initialScale = (float) mainImage.getWidth() / previewBitmap.getWidth();
			drawRect[1] = (mainImage.getHeight() - previewBitmap.getHeight() * initialScale)
					/ 2.0f;
		} else {
			// Here height is the limiting side, so the content is centered horizontally.
			initialScale = (float) mainImage.getHeight() / previewBitmap.getHeight();
			drawRect[0] = (mainImage.getWidth() - previewBitmap.getWidth() * initialScale)
					/ 2.0f;
		}
		var contentWidth = (float) previewBitmap.getWidth() * initialScale;
		var contentHeight = (float) previewBitmap.getHeight() * initialScale;

		// ViewVertical（ImageView）にbaseMatrixを設定
		ViewVertical.setBaseMatrix(
				initialScale, drawRect[0], drawRect[1],
				previewBitmap.getWidth(), previewBitmap.getHeight(),
				contentWidth, contentHeight);

		// 最初のページを表示する
		this.showPage(1);

		// 総ページ数を設定（listPreviewFilesと同じファイル群を参照）
		TextView countView = findViewById(R.id.text3);
		// The total comes from the files listed at the start of this method.
		countView.setText(String.valueOf(files.length));
	}
}
