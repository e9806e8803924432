/*
 * Rebuilds a list of preview pages in the background, drawing items of file-type code 10 into one
 * or more JPEG page images and passing the other readable codes through unchanged. doInBackground
 * sizes the page canvas from the Param's ratio and orientation. Depending on the constructor's
 * type, it then either filters and resets the originals or takes the originals and existing pages
 * from the Param, and calls createFiles. createFiles walks the items and numbers pages with
 * pageCounter, drawing through createTextBitmap and createFile, which share newPreviewItems,
 * pageCounter and masterPage. The results are read through the getters after onPostExecute hands
 * the task to its listener.
 */
package com.velnofen.mobileprint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

public class MultiFileCreateTask extends AsyncTask<MultiFileCreateTask.Param, Integer, Void> {

  /**
   * Caps on the longer side of the page canvas, applied in doInBackground while keeping the aspect
   * ratio.
   */
  private static final int TEXT_FILE_BCKGROUND_MAX_WIDTH = 3000;
  private static final int TEXT_FILE_BCKGROUND_MAX_HEIGHT = 3000;
  
  /**
   * Constructor modes: RELOAD_ALL rebuilds from the originals, RELOAD_TEXT_ALL redraws every
   * preview item from its original path, and any other value redraws only the file shown on the
   * current page.
   */
  public static final int RELOAD_ALL = -1;
  public static final int RELOAD_TEXT_ALL = -2;
  
  private static final String TAG = "MultiFileCreateTask";
  
  private final int type;
  private Param param;
  /**
   * originals is the source list, previewItems the existing pages, and newPreviewItems the rebuilt
   * pages in page order.
   */
  private ArrayList<PreviewItem> originals;
  private ArrayList<PreviewItem> previewItems;
  private ArrayList<PreviewItem> newPreviewItems;
  private int currentPage;
  /**
   * The 1-based number the next added page gets; masterPage holds the number of the last page
   * produced.
   */
  private int pageCounter = 1;
  private int masterPage = 0; 
  private boolean hasNotReadFile = false;
  private boolean hasPdfFile = false;
  private OnPostExecuteListener onPostExecuteListener;
  private OnCancelledListener onCancelledListener;
  /**
   * Pixel size of every drawn page, set in doInBackground before any drawing starts.
   */
  private int backgroundWidth = 0;
  private int backgroundHeight = 0;

  public interface OnPostExecuteListener {
    public void onPostExecute(MultiFileCreateTask task);    
  }
  
  public interface OnCancelledListener {
    public void onCancelled();    
  }
  
  /**
   * Bundles the input: page aspect ratio, orientation, font size, line spacing factor, 1-based
   * current page and the two item lists, which are held by reference.
   */
  public static class Param {
    private final float ratio;
    private final String orientation;
    private final int fontSize;
    private final float margin;
    private final int currentPage;
    private final ArrayList<PreviewItem> originals;
    private final ArrayList<PreviewItem> previewItems;
    
    public Param(float ratio, String orientation, int fontSize, float margin, 
                                       int currentPage, 
                                       ArrayList<PreviewItem> originals, 
                                       ArrayList<PreviewItem> previewItems) {
      this.ratio = ratio;
      this.orientation = orientation;
      this.fontSize = fontSize;
      this.margin = margin;
      this.currentPage = currentPage;
      this.originals = originals;
      this.previewItems = previewItems;
    }
    
    /**
     * @return ratio
     */
    public float getRatio() {
      return ratio;
    }
    
    /**
     * @return orientation
     */
    public String getOrientation() {
      return orientation;
    }
    
    /**
     * @return fontSize
     */
    public int getFontSize() {
      return fontSize;
    }
    
    /**
     * @return margin
     */
    public float getMargin() {
      return margin;
    }
    
    /**
     * @return currentPage
     */
    public int getCurrentPage() {
      return currentPage;
    }

    /**
     * @return originals
     */
    public ArrayList<PreviewItem> getOriginals() {
      return originals;
    }
    
    /**
     * @return previewItems
     */
    public ArrayList<PreviewItem> getPreviewItems() {
      return previewItems;
    }
    
  }
  
  public MultiFileCreateTask(int type) {
    this.type = type;
  }
  
  @Override
  protected Void doInBackground(Param... params) {
    Log.d(TAG, "doInBackground");
    
    // Only the first Param is used; executing with no Param throws ArrayIndexOutOfBoundsException.
    param = params[0];
    
    // The short side is fixed at 800 and the long side is ratio times 800, e.g. landscape with
    // ratio 1.414 gives 1131 by 800.
    if("landscape".equals(param.getOrientation())){
       backgroundWidth = (int)(param.getRatio() * 800);
       backgroundHeight = 800;
    }else{
       backgroundWidth =  800;
       backgroundHeight = (int)(param.getRatio() * 800);
    }

    // Shrinks the page when its long side passes 3000, keeping proportions: portrait ratio 5 gives
    // 800 by 4000, then 3000 tall and (int)(800 * 0.75) = 600 wide.
    int originalWidth = backgroundWidth;
    int originalHeight = backgroundHeight;
    if(originalWidth < originalHeight){
       if (originalHeight > TEXT_FILE_BCKGROUND_MAX_HEIGHT) {
          backgroundHeight = TEXT_FILE_BCKGROUND_MAX_HEIGHT;
          backgroundWidth = (int)(originalWidth * ((float)TEXT_FILE_BCKGROUND_MAX_HEIGHT / (float)originalHeight));
       }
    }else{
       if (originalWidth > TEXT_FILE_BCKGROUND_MAX_WIDTH) {
          backgroundWidth = TEXT_FILE_BCKGROUND_MAX_WIDTH;
          backgroundHeight = (int)(originalHeight * ((float)TEXT_FILE_BCKGROUND_MAX_WIDTH / (float)originalWidth));
       }
    }

    currentPage = param.getCurrentPage();
    // RELOAD_ALL drops unreadable items and resets every item's matrix; the other modes reuse the
    // lists as given, so previewItems must be set for them.
    if (type == RELOAD_ALL) {
      originals = checkFiles(param.getOriginals());
      clearMatrix(originals);
    }else{
      originals = param.getOriginals();
      previewItems = param.getPreviewItems();
    }
    
    createFiles();  
    
    return null;
  }

  /**
   * Keeps items whose path has a code in the set, in order; null paths are dropped without a flag,
   * code 11 sets hasPdfFile and any other code sets hasNotReadFile.
   */
  private ArrayList<PreviewItem> checkFiles(ArrayList<PreviewItem> originals){
    HashSet<Integer> readableFileTypes = new HashSet<>();
    readableFileTypes.add(0);
    readableFileTypes.add(1);
    readableFileTypes.add(2);
    readableFileTypes.add(3);
    readableFileTypes.add(4);
    readableFileTypes.add(5);
    readableFileTypes.add(8);
    readableFileTypes.add(9);
    readableFileTypes.add(6);
    readableFileTypes.add(7);
    readableFileTypes.add(10);

    ArrayList<PreviewItem> newItems = new ArrayList<>();
    for (PreviewItem original : originals) {
      String currentPath = original.getPath();
      if (currentPath == null) {
        continue;
      }
      
      int currentFileType = FileType.checkFileType(currentPath);
      if (readableFileTypes.contains(currentFileType)) {
        newItems.add(original);
      } else if (currentFileType == 11) {
        hasPdfFile  = true;
      } else {
        hasNotReadFile = true;
      }
    }
    
    return newItems;
  }
  
  public ArrayList<PreviewItem> getOriginals() {
    return originals;
  }

  /**
   * These getters hold their initial values until doInBackground has run.
   */
  public ArrayList<PreviewItem> getNewPreviewItems() {
    return newPreviewItems;
  }
  
  public int getCurrentPage() {
    return currentPage;
  }

  public int getMasterPage() {
    return masterPage;
  }

  public boolean hasNotReadFile() {
    return hasNotReadFile;
  }

  public boolean hasPdfFile() {
    return hasPdfFile;
  }
  
  /**
   * Runs on the main thread after the work ends; the listener gets the task itself so it can read
   * the getters.
   */
  @Override
  protected void onPostExecute(final Void result) {
    if (onPostExecuteListener != null) {
      onPostExecuteListener.onPostExecute(this);
    }
  }
  
  /**
   * Runs instead of onPostExecute after cancellation, when newPreviewItems may hold only some of
   * the pages.
   */
  @Override
  protected void onCancelled() {
    super.onCancelled();
    if (onCancelledListener != null) {
      onCancelledListener.onCancelled();
    }
  }

  /**
   * Linear search of originals by file id; returns the first match, or null, which createFiles
   * then passes on as the path.
   */
  private String getOriginalPath(int fileId) {
    for (PreviewItem tentativeItem : originals) {
      if (tentativeItem.getFileId() == fileId) {
        return tentativeItem.getPath();
      }
    }
    
    return null;
  }
  
  private void createFiles() {
    ArrayList<PreviewItem> targetItems = null;
    // remembers the last text file so its following pages are skipped
    int backupFileId = -100;

    int currentFileId = -100;
    // RELOAD_ALL starts at page 1 with file id 1; the other modes look up the file shown on
    // currentPage, which must lie between 1 and the size of previewItems.
    if (type == RELOAD_ALL) {
      currentPage = 1;
      targetItems = originals;
      currentFileId = 1;
    }else{
      targetItems = previewItems;
      PreviewItem currentItem = targetItems.get(currentPage - 1);
      currentFileId = currentItem.getFileId();
    }
    
    if (targetItems == null) {
      return;
    }

    newPreviewItems = new ArrayList<>();

    for (PreviewItem currentItem: targetItems) {
      // Cancelling stops between items, and the pages already added stay in newPreviewItems.
      if (isCancelled()) {
        return;
      }

      if (currentItem == null) {
        continue;
      }

      int fileId = currentItem.getFileId();
      // After a code-10 file, its further pages carry the same id and are skipped, because
      // redrawing regenerates all of them.
      if ((backupFileId != -100) && (fileId == backupFileId)) {
          continue;
      }

      String currentFilePath = null;
      if (type == RELOAD_ALL) {
        currentFilePath = currentItem.getPath();
      } else if (type == RELOAD_TEXT_ALL) {
        if (currentFileId == fileId) {
          currentPage = pageCounter;
        }
        currentFilePath = getOriginalPath(fileId);
      } else {
        // Only the current file is redrawn; every other item is copied as it is and counted as one
        // page.
        if (currentFileId == fileId) {
          currentPage = pageCounter;
          currentFilePath = getOriginalPath(fileId);
        } else {
          newPreviewItems.add(currentItem);
          pageCounter++;
          backupFileId = -100;
          continue;
        }
      }

      // Codes 0 to 9 pass through as one page, code 10 is drawn into page images, and any other
      // code adds nothing.
      switch (FileType.checkFileType(currentFilePath)) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          newPreviewItems.add(currentItem);
          masterPage = pageCounter;
          pageCounter++;
          backupFileId = -100;
          break;
        case 10:
          // createTextBitmap writes each full page itself and returns the last, partly filled
          // page, written here; null means the content could not be read or the task was
          // cancelled.
          Bitmap bitmap = createTextBitmap(currentFilePath, fileId);
          if (bitmap == null) {
            hasNotReadFile = true;
          } else {
            createFile(bitmap, fileId);
            masterPage = pageCounter;
            pageCounter++;
          }
          // Set even on null, so the leftover pages of a failed file are skipped as well.
          backupFileId = fileId;
          break;
        default:
          backupFileId = -100;
      }
    }
  }
  
  
  /**
   * Names the output after pageCounter, so callers raise pageCounter after each call to keep names
   * distinct; the item is listed before writing, so a failed write still leaves an entry.
   */
  private void createFile(Bitmap bitmap, int fileId) {
    String currentFileName = FilePath.getFilePathOfText(pageCounter);
    PreviewItem currentPreviewItem = new PreviewItem(currentFileName, fileId);
    newPreviewItems.add(currentPreviewItem);

   try (FileOutputStream fos = new FileOutputStream(currentFileName)){

        bitmap.compress(Bitmap.CompressFormat.JPEG,
        90, fos);

      } catch (IOException e) {
          e.printStackTrace();
      }

    return;
  }

  /**
   * ARGB_8888 takes 4 bytes per pixel, so a 600 by 3000 page needs 7.2 MB.
   */
  private Bitmap createTextFileBackgroundBitmap() throws OutOfMemoryError {
    return Bitmap.createBitmap(
              backgroundWidth, backgroundHeight, 
              Bitmap.Config.ARGB_8888);

  }

  private Bitmap createTextBitmap (String filename, int fileId) throws OutOfMemoryError {
    int currentY, bodyX, topSpace, lineHeight;

    // Layout follows the font size: fontSize 20 gives topSpace 28, which is also the left margin
    // and text size; with margin 0.5, lineHeight is 14, so each line moves down 42 pixels.
    topSpace = param.getFontSize() * 7 / 5;
    bodyX = topSpace;
    lineHeight = (int)(topSpace * param.getMargin());
    currentY = topSpace;
    
    Bitmap bitmap = createTextFileBackgroundBitmap();
    if (bitmap == null) {
      return null;
    }
    
    int bitMapHeight = bitmap.getHeight();
    
    Canvas currentCanvas = new Canvas(bitmap);
    currentCanvas.drawColor(Color.WHITE);

    String content = null;
    try {
        // A read failure is logged and then handled as null content.
        content = Utility.getCodeChangeText(null, filename);
    } catch (IOException e) {
        e.printStackTrace();
    }

    if (content == null) {
      return null;
    }

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setARGB(255, 0, 0, 0);
    paint.setTextSize(bodyX);
    
    // Lines wrap to the canvas width minus the left margin on both sides, e.g. 800 - 28 - 28 =
    // 744.
    int availableWidth = currentCanvas.getWidth() - bodyX - bodyX;

    // StringTokenizer skips empty tokens, so blank lines add no vertical space.
    StringTokenizer lines = new StringTokenizer(content, "\n");
    while (lines.hasMoreTokens()) {
      if (isCancelled()) {
        return null;
      }

      String line = lines.nextToken();
      
      for (String splitText : Utility.stringSplit(paint, line, availableWidth)) {
        if (isCancelled()) {
          return null;
        }
  
        if (splitText == null) {
          continue;
        }
  
        currentCanvas.drawText(splitText, bodyX, currentY, paint);
        currentY = currentY + bodyX + lineHeight;
        // When the next baseline reaches the bottom, the page is written out before the same
        // bitmap is cleared for reuse, so no drawn text is lost.
        if (currentY >= bitMapHeight) {
          createFile(bitmap, fileId);
          masterPage = pageCounter;
          pageCounter++;
          currentCanvas = new Canvas(bitmap);
          currentCanvas.drawColor(Color.WHITE);
          currentY = topSpace;
        }
      }
    }
    
    // The last page is returned unwritten; createFiles saves it and counts it.
    return bitmap;
  }

  
  /**
   * Resets the matrix of every item in place, so a full reload starts without earlier transforms.
   */
  private void clearMatrix(ArrayList<PreviewItem> items) {
    for (PreviewItem item : items) {
      item.clearMatrix();
    }
  }
  
  public void setOnPostExecuteListener(OnPostExecuteListener listener) {
    this.onPostExecuteListener = listener;
  }

  public void setOnCancelledListener(OnCancelledListener listener) {
    this.onCancelledListener = listener;
  }

}
