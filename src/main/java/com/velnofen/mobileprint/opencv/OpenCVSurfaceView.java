package com.velnofen.mobileprint.opencv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.velnofen.mobileprint.FilePath;
import com.velnofen.mobileprint.PreviewActivity;
import com.velnofen.mobileprint.PreviewItem;
import com.velnofen.mobileprint.Utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Basic view for OpenCV surface
 * this class have main part of surface view for edit image,
 * but the function of settings for this class is in PictureEditSurfaceView
 * this class is base of ImageCut and ImageCorrection function
 * 
 * when this class used to extend (In this case, PictureEditSurfaceView),
 * regist below factor, function, and method!
 * --------------------------------------------------------------------------------
 * 	Factor : protected (Surfaceholder)mHolder, (Activity)mActivity,
 *           (bitmap)mBitmap, (Matrix)mMatrix, (float)mPreviewScale, and mBitmapScale
 * 
 * 	Function : setBitmap(Bitmap map), initSurfaceView(Activity activity), updateView()
 *             , initMatrix(), saveImage(Activity act, Bitmap bm), loadPicture(String s, int val)
 * 
 * 	Method : surfaceChanged(SurfaceHolder holder, int format, int width, int height),
 *           surfaceCreated(SurfaceHolder holder), surfaceDestroyed(SurfaceHolder holder)
 * --------------------------------------------------------------------------------
 *
 */
public class OpenCVSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

	private static final String TAG = "OpenCVSurfaceView";
	
	//max width/height of a loaded image before it is scaled down
	private static final int MAX_SIZE = 6000;
	
	//Components for editing process
	protected SurfaceHolder mHolder;
	protected Bitmap mBitmap;
	protected Matrix mMatrix;
	protected Activity mActivity;
	
	//members and flags for preview image
	private ArrayList<PreviewItem> mPreviewItemList;
	private ArrayList<PreviewItem> mNupPreviewItemList;
	private ArrayList<PreviewItem> mOriginalPathList;
	
	private int mPage;
	private String mMode;
	private String mMode2;
	private boolean mIsNupPreview = false;
	//current target page of N-up preview
	private int mCurrentPage = 1;

	protected float mPreviewScale = 1.0f;
	protected int mBitmapScale = 1;

	/**
	 * Constructor
	 * not use setContentView of this class
	 * ------------------------------------
	 * Need to use initSurfaceView(activity) after set the contentview
	 * 
	 * @param context Activity
	 * @param attrs AttributeSet
	 * @param defStyle int
	 */
	public OpenCVSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public OpenCVSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public OpenCVSurfaceView(Context context) {
		super(context);
	}

	/**
	 * detecting the change of the view
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Redraws on every size or format change. Nothing is drawn until both mBitmap and mMatrix
		// are set.
		updateView();
	}

	/**
	 * initializing surfaceview
	 * ----------------------------------
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "SurfaceViewCreate");
		//if mBitmap is null (have not image to load)
		if(mBitmap == null){
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.BLACK);
			holder.unlockCanvasAndPost(canvas);
		}else if(!(this instanceof PictureEditSurfaceView)){
			initMatrix();
			updateView();
		}
	}
	/**
	 * be calling when maybe surfaceview destroyed
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mBitmap != null){
			// The field is cleared afterwards, so a new one must be set
			// before drawing again.
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**Basic task setting for OpenCVSurfaceView class
	 * 
	 * @param activity Activity
	 */
	public void initSurfaceView(Activity activity) {
		//regist this activity (for associating PreviewActivity)
		mActivity = activity;
		//linking to SurfaceView
		mHolder = this.getHolder();
		// Callbacks only arrive after this registration, so this method must be called once the
		// content view is set.
		mHolder.addCallback(this);
	}

	/**setting for intent data, called form Activity of subclass
	 * 
	 * @param mode String
	 * @param mode2 String
	 * @param page int
	 * @param originalPathList ArrayList<PreviewItem>
	 * @param previewPathList ArrayList<PreviewItem>
	 * @param nUpPreviewPathList ArrayList<PreviewItem>
	 * @param isNupPreview boolean
	 * @param currentPage int
	 */
	public void setIntentValue(String mode, String mode2, int page, ArrayList<PreviewItem> originalPathList,
			ArrayList<PreviewItem> previewPathList, ArrayList<PreviewItem> nUpPreviewPathList,
			boolean isNupPreview, int currentPage){
		mMode = mode;
		mMode2 = mode2;
		mPage = page;
		mOriginalPathList = originalPathList;
		mPreviewItemList = previewPathList;
		mNupPreviewItemList = nUpPreviewPathList;
		mIsNupPreview = isNupPreview;
		mCurrentPage = currentPage;
	}
	
	/**Simple setter for Bitmap, called form Activity of subclass
	 * 
	 * @param bm Bitmap
	 */
	public void setBitmap(Bitmap bm){
		// A null argument is ignored and the current bitmap is kept. Otherwise the old bitmap is
		// handed to Utility.recycleBitmap before it is replaced.
		if(bm != null){
			Utility.recycleBitmap(mBitmap);
			mBitmap = bm;
		}
	}

	/** drawing surfaceview in this method
	 *
	 */
	public void updateView(){
		if(mBitmap != null && mMatrix != null){
			Canvas canvas = mHolder.lockCanvas();
			if(canvas != null){
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(mBitmap, mMatrix, null);
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	/**initializing matrix for drawing
	 * memorize scale of matrix to multiply after
	 */
	public void initMatrix(){
		//check mBitmap is connected!
		if(mBitmap != null && this.getWidth() != 0 && this.getHeight() != 0){
			//scaling
			mPreviewScale = (float) Math.min(
					(double)this.getWidth() / mBitmap.getWidth(),
					(double)this.getHeight() / mBitmap.getHeight());
			//adjust the size of the surfaceview
			this.setLayoutParams(new LinearLayout.LayoutParams((int)(mBitmap.getWidth() * mPreviewScale)
					, (int)(mBitmap.getHeight() * mPreviewScale)));
			
			//apply the scale to matrix
			mMatrix = new Matrix();
			mMatrix.setScale(mPreviewScale, mPreviewScale);
			mMatrix.postTranslate(0, 0);
		}
	}
	
	/**Wrapper for Mat loader
	 * 
	 * @param path String for file path
	 * @return Mat, the data for editing
	 */
	public Mat loadPicture(String path){
		return loadPicture(path, MAX_SIZE);
	}
	/**Loader of  Mat data
	 * compress if image data size is over maxSize
	 * 
	 * @param path String for file path
	 * @param maxSize int for max width/height of the loaded image
	 * @return Mat, the data for editing
	 */
	public Mat loadPicture(String path, int maxSize)
	{
		Mat src = null;
		try{
			Utility.checkMemory(mActivity);
			src = Imgcodecs.imread(path);

			//halve the scale until both sides fit in maxSize
			for (mBitmapScale = 1; (src.width() / mBitmapScale) > maxSize
					|| (src.height() / mBitmapScale )> maxSize; mBitmapScale *= 2)
				;

			if (mBitmapScale > 1) {
				Mat tempMat = new Mat();
				// Integer division drops any remainder pixels.
				Size size = new Size(src.width() / mBitmapScale, src.height() / mBitmapScale);
				Imgproc.resize(src, tempMat, size,0,0, Imgproc.INTER_AREA);
				src.release();
				return tempMat;
			} else {
				return src;
			}
		}catch(OutOfMemoryError e){
			Utility.lowMemoryError(mActivity);
			return null;
		}

	}


	/**Saver for renewed picture file.
	 * intent setter to PreviewActivity
	 * 
	 * @param act Activity
	 * @param bm Bitmap
	 */
	public void saveImage(Activity act, Bitmap bm) {

		if (bm != null) {
			
			try {
				
				String fileName;
				//setting of file path for saving 
				if(mIsNupPreview){
					// The output file depends on the current page and on whether N-up preview is
					// active.
					fileName = FilePath.getFilePathOfNupAdjustPicture(mCurrentPage);
				}else{
					fileName = FilePath.getFilePathOfAdjustPicture(mCurrentPage);
				}
				
				FileOutputStream out = new FileOutputStream(fileName);

				if (out != null) {
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				}
				
				if(mIsNupPreview){
					//get file id from not edited previewitem
					int fileid = mNupPreviewItemList.get(mCurrentPage-1).getFileId();
					mNupPreviewItemList.remove(mCurrentPage-1);
					mNupPreviewItemList.add(mCurrentPage-1, new PreviewItem(fileName, fileid));
				}else{
					int fileid = mPreviewItemList.get(mCurrentPage-1).getFileId();
					mPreviewItemList.remove(mCurrentPage-1);
					mPreviewItemList.add(mCurrentPage-1, new PreviewItem(fileName, fileid));
				}

			} catch (IOException e) {
				e.printStackTrace();
				bm.recycle();
				act.finish();
				return;
			}
			
			//release memory
			bm.recycle();
			if(mBitmap != null){
				mBitmap.recycle();
			}

			//send data to previewActivity
			Intent intent = new Intent(act.getApplicationContext(), PreviewActivity.class);
			// These extra keys must match the names PreviewActivity reads.
			intent.putExtra("mode", mMode);
			intent.putExtra("mode2", mMode2);
			intent.putExtra("page", mPage);
			intent.putParcelableArrayListExtra("originalPathList", mOriginalPathList);
			intent.putParcelableArrayListExtra("previewPathList", mPreviewItemList);
			intent.putParcelableArrayListExtra("nUpPreviewPathList", mNupPreviewItemList);
			intent.putExtra("mCurrentPage", mCurrentPage);
			if(mIsNupPreview){
				intent.putExtra("isNupTaskFinished", true);
			}
			// The result is set before finishing, and the preview is then started with the same
			// intent.
			act.setResult(Activity.RESULT_OK,intent);
			act.finish();
			//intent to previewActivity
			act.startActivity(intent);
		}
	}

}
