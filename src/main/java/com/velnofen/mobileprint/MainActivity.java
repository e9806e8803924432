/*
 * Home screen of the printing app. It lays out a grid of six launcher buttons (web, gallery, file,
 * camera, scan, FAQ), shows the selected printer, and sends gallery picks and camera shots on to
 * PreviewActivity. All input is swallowed until the "agreedToLicense" flag in the "pref"
 * preferences is set, which onWindowFocusChanged checks each time focus is gained. The printer
 * settings screen leaves its choice in SELECT_PRINTER_TEMP of "prefPrinterKey"; onResume and
 * onActivityResult copy it into SELECT_PRINTER and may start an address check for the named
 * device. Launches that reach the startActivityForResult override decide whether a FileDeleteTask
 * runs, and a popup menu offers version info, a full settings reset and help.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnofen.mobileprint.browser.MyWebView;
import com.velnofen.mobileprint.help.HelpTopActivity;
import com.velnofen.mobileprint.scanner.MobileScanActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Main Activity class.
 */
public class MainActivity extends CommonActivity {
    /**
     * Log tag for the trace messages written when instance state is saved and restored.
     */
    private final String TAG = "MainActivity";
    
    /**
     * Dialog ids passed to startDialog and stored in mDialogId; DIALOG_ID_NON (-1) means there is
     * no dialog to reopen after recreation.
     */
    private static final int DIALOG_ID_AGREED_TO_LICENSE = 0;
    private static final int DIALOG_ID_INIT = 1;
    private static final int DIALOG_ID_CONFIRM = 2;
    private static final int DIALOG_ID_NON = -1;
	/**
	 * Ids of the three popup menu entries, matched by the switch inside createMenu, so each must
	 * stay distinct.
	 */
	private static final int MENU_ID1 = 2;
	private static final int MENU_ID2 = 3;
	private static final int MENU_ID3 = 4;

	/**
	 * Substring searched for in a gallery result URI; a match sends the pick to the download task
	 * even when a file path column exists.
	 */
	private final String SKY_DRIVE_PACKAGE = "com.microsoft.skydrive.";
	/**
	 * Id of the dialog last opened by startDialog; onSaveInstanceState keeps it only while that
	 * dialog is still showing.
	 */
	private int mDialogId = DIALOG_ID_NON;
	private Dialog mDialog;

	/**
	 * Request codes matched in onActivityResult; keeping them distinct stops a capture result from
	 * being read as a gallery pick.
	 */
	private final int REQUEST_GALLERY = 0;
	private final int IMAGE_CAPTURE = 1;
	private final int REQUEST_PRINTER_SETTING = 20;
    
    /**
     * File URI given to the camera as its output target. It is kept in saved state because the
     * capture result carries no path and onActivityResult needs it to find the photo; after a
     * successful capture it is replaced by the MediaStore content URI.
     */
    private Uri mImageUri;
    
    /**
     * Latest delete task, kept so that a launch flagged isDelete=false can cancel it.
     */
    private FileDeleteTask mDeleteThread;
    /**
     * Per-launch flag read from the intent's "isDelete" extra; it is reset to true after every
     * launch, so deletion is the default.
     */
    private boolean mIsDelete = true;

    /** Content view top */
    private int mContentViewTop;

    /**
     * Arrow label beside the printer name; its width is subtracted from the display width to cap
     * the name's width.
     */
    private TextView mArrowtTextView;

    /** Download Google Drive File AsyncTask */
    private DownloadGoogleDriveFileAsyncTask mDownloadGoogleDriveFileAsyncTask;
    
    /** Button Number(Smart Phone Portrait) ie. GridView's Row Size */
    private final int BUTTON_NUMBER_SMART_PHONE_PORTRAIT = 2;
    /** Button Number(Smart Phone Landscape) ie. GridView's Row Size */
    private final int BUTTON_NUMBER_SMART_PHONE_LANDSCAPE = 3;
    /** Button Number(Tablet Portrait) ie. GridView's Row Size */
    private final int BUTTON_NUMBER_TABLET_PORTRAIT = 3;
    /** Button Number(Tablet Landscape) ie. GridView's Row Size */
    private final int BUTTON_NUMBER_TABLET_LANDSCAPE = 3;
    
    /** Line Size(Smart Phone Portrait) ie. GridView's column size */
    private final int GRID_PORTRAIT_COLUMN_SIZE_SMART_PHONE = 2;
    /**
     * Row count used as the height divisor in phone portrait, and also in the tablet landscape
     * branch of setLayout.
     */
    private final int GRID_PORTRAIT_LINE_SIZE_SMART_PHONE = 3;
    /** Line Size(Tablet Portrait) ie. GridView's column size */
    private final int GRID_PORTRAIT_COLUMN_SIZE_TABLET = 4;
    /** Image Scale ie. image button size relative to the item cell */
    private final double IMAGE_SCALE = 0.8;

    /** Main Layout popup menu */
	private PopupMenuWindow mPopupMenuWindow;
    /**
     * Set at the start of onCreate and cleared only when onWindowFocusChanged finds the license
     * flag set; while it is true, dispatchTouchEvent and dispatchKeyEvent consume every event.
     */
    private boolean mIsEventBlock = false;
    /**
     * True when this instance was rebuilt after a configuration change (read back in onCreate);
     * the next onResume then skips the printer address check once and clears the flag.
     */
    private boolean mIsOnRetainNonConfiguration = false;
    /**
     * Set by every launch that passes through startActivityForResult, so the onResume on return
     * skips the address check; it is restored from saved state and cleared at the end of onResume.
     */
    private boolean mIsStartActivity = false;
    
    /**
     * Row holding the printer name; tapping it opens PrinterSettingActivity for a result, which
     * onActivityResult handles under REQUEST_PRINTER_SETTING.
     */
    private LinearLayout mPrinterNameLinearLayout;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The menu key toggles the popup: it closes it when shown and builds a new one otherwise.
		// Returning false means the key is not reported as consumed.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (mPopupMenuWindow != null && mPopupMenuWindow.isShowing()) {
				closeMenu();
			} else {
				createMenu();
			}
			
			return false;
		} else {
			return  super.onKeyDown(keyCode, keyEvent);
		}
	}

	private void createMenu() {
		// A new PopupMenuWindow is built on every open and anchored to the base layout, so
		// mPopupMenuWindow always points at the latest popup, which closeMenu and
		// onSaveInstanceState query.
		mPopupMenuWindow = new PopupMenuWindow();
		mPopupMenuWindow.addMenu(MENU_ID1,
							getResources().getString(R.string.menu_info));
		mPopupMenuWindow.addMenu(MENU_ID2,
							getResources().getString(R.string.menu_init));
		mPopupMenuWindow.addMenu(MENU_ID3,
		                    	getResources().getString(R.string.help));

		View baseLayout = findViewById(R.id.baselayout);
		mPopupMenuWindow.openPopupMenuWindow(mActivity, baseLayout,
							new CustomListener.OnPopupMenuItemSelected() {
								@Override
								public void onPopupMenuItemSelected(int id) {
									switch(id) {
									case MENU_ID1:
										startActivity(new Intent(
									                mActivity, VersionInformationActivity.class));
										break;
									case MENU_ID2:
										// Reset entry: opens the confirmation dialog whose OK
										// button wipes and rewrites all settings.
										startDialog(DIALOG_ID_INIT);
										break;
									case MENU_ID3:
									    startActivity(new Intent(
									    			MainActivity.this, HelpTopActivity.class));
										break;
									}
								}
							});
	}

	/**
	 * Only dismisses the window and keeps the object, so isShowing can still be read afterwards.
	 */
	private void closeMenu() {
		if (mPopupMenuWindow != null) {
			mPopupMenuWindow.dismissPopupMenuWindow();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Input is blocked before super.onCreate and stays blocked until license agreement is
        // found in onWindowFocusChanged.
        mIsEventBlock = true;
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);

		Utility.makeDirectory();
		// "pref" holds app-wide settings, the license flag and the content-view top;
		// "prefPrinterKey" holds the registered printers ("Printer<index>") and the selection
		// indices.
		mPref = getSharedPreferences("pref",
		      				Context.MODE_PRIVATE);
		mPrinterPref = getSharedPreferences("prefPrinterKey",
		                          Context.MODE_PRIVATE);
		mPrinterNameTextView = (TextView)findViewById(R.id.printerNameTextView);
		mArrowtTextView = (TextView)findViewById(R.id.arrowtTextView);
		mPrinterNameLinearLayout = (LinearLayout)findViewById(R.id.printerNameLinearLayout);
		mPrinterNameLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PrinterSettingActivity.class);
                startActivityForResult(intent, REQUEST_PRINTER_SETTING);
            }
        });

		// Add GridView item
		ArrayList<MainActivityItem> items = new ArrayList<MainActivityItem>();
		// addItem fills the list in display order, and setLayout places the items left to right,
		// wrapping rows at the column count.
		addItem(items);

		// Set GridViewItem to GridView and set event such as GridView column.
		setLayout(items);
		mActivity = MainActivity.this;
		aleatErrorNotification =  new AlertDialog.Builder(this);

        // The retained object is the Boolean returned by onRetainNonConfigurationInstance;
        // receiving one marks this creation as a configuration-change rebuild.
        if ((Boolean) getLastNonConfigurationInstance() != null) {
            mIsOnRetainNonConfiguration = (Boolean) getLastNonConfigurationInstance();
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While blocked, events are consumed by returning true without passing them on to the
        // views.
        if (mIsEventBlock) return true;
        else return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Same blocking for key events, which also keeps the menu key from reaching onKeyDown
        // before the license is agreed.
        if (mIsEventBlock) return true;
        else return super.dispatchKeyEvent(event);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks this instance as retained and hands the same true value to the next instance
        // through getLastNonConfigurationInstance.
        mIsOnRetainNonConfiguration = true;
        return mIsOnRetainNonConfiguration;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // select printer for pref temp param
        Utility.finishRunningActivity();

        // Promotes the temporary selection to the active one on every resume; with no temporary
        // value stored, the active index becomes -1.
        SharedPreferences.Editor editor = mPrinterPref.edit();
        editor.putInt("SELECT_PRINTER",mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1));
        editor.commit();
        updatePrinterNameView();

        // The check runs only on a plain resume, not after a configuration change or a return from
        // a launched activity, and only when a printer is selected. The stored "Printer<index>"
        // string names the config preferences read next.
        if (!mIsOnRetainNonConfiguration &&
                !mIsStartActivity &&
                        mPrinterPref.getInt("SELECT_PRINTER", -1) != -1) {
            
            String selectedSSID = mPrinterPref.getString(
                    "Printer" + mPrinterPref.getInt("SELECT_PRINTER", -1), "");
           // Printers whose config has MANUAL set are skipped, and so are printers with an empty
           // DEVICE NAME; otherwise initMFPIPAddressCheck receives the device name.
           if (getConfigPref(selectedSSID).getBoolean("MANUAL", false) 
                   ) {
               // do nothing
           } else {
               mPrinterName = getConfigPref(selectedSSID).getString("DEVICE NAME", "");
               if (!"".equals(mPrinterName)) {
                   initMFPIPAddressCheck(mPrinterName);
               }
           }
        }
        // Both flags are one-shot: clearing them here lets the next plain resume run the check.
        mIsOnRetainNonConfiguration = false;
        mIsStartActivity = false;
    } // onResume

    private void updatePrinterNameView() {
        if (mPrinterNameTextView != null) {
            // The index defaults to 0 here, unlike -1 in onResume; an empty or missing entry shows
            // the not-registered text.
            if (mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER",0),
                    "").equals("")) {
               mPrinterNameTextView.setText(getString(R.string.home_not_registered));
            } else {            
                String printerName = mPrinterPref.getString(
                        "Printer" + mPrinterPref.getInt("SELECT_PRINTER",0), "");
                // Text from the last colon on is dropped: "Office:1234" displays as "Office", and
                // a name without a colon is shown whole.
                int cutIndex = printerName.lastIndexOf(":");
                if (cutIndex != -1) {
                    printerName = printerName.substring(0, cutIndex);
                }
                mPrinterNameTextView.setText(printerName);
                
            }
        }
    }

	/**
	 * Six items in display order; setLayout derives each item's view id and grid position from
	 * this order.
	 */
	private void addItem(ArrayList<MainActivityItem> items) {
        // web site, gallery, file
        items.add(new MainActivityItem(R.drawable.web,
                    getString(R.string.main_web), new View.OnClickListener(){
            public void onClick(View v) {
                 startIntent(MyWebView.class);
            }
        }));
        items.add(new MainActivityItem(R.drawable.gallary,
                getString(R.string.main_gallary), new View.OnClickListener() {
                public void onClick(View v) {
                    // Asks any app that returns an image; the result comes back to
                    // onActivityResult under REQUEST_GALLERY.
                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);
                     
                    startActivityForResult(i, REQUEST_GALLERY);
                }
        }));
        items.add(new MainActivityItem(R.drawable.explore,
                         getString(R.string.main_file), new View.OnClickListener() {
            public void onClick(View v) {
                startIntent(FileExplorerActivity.class);
            }
        }));

        // camera, scan, FAQ
        items.add(new MainActivityItem(R.drawable.androidcamera,
                getString(R.string.main_camera), new View.OnClickListener() {
            public void onClick(View v) {
                // The photo goes to DCIM/Camera on public external storage, or to DCIM itself when
                // that folder is missing and mkdir fails.
                File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(
                                                                   Environment.DIRECTORY_DCIM
                                                                   + "/Camera");
                if (!pathExternalPublicDir.exists() || !pathExternalPublicDir.isDirectory()) {
                    if (!pathExternalPublicDir.mkdir()) {
                        // When the Camera folder under DIRECTORY_DCIM can't be prepared,
                        // the photo is saved directly under DIRECTORY_DCIM.
                        pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(
                                                           Environment.DIRECTORY_DCIM);
                    }
                }
                // Naming the file by the current time in milliseconds keeps captures taken at
                // different moments from overwriting each other.
                String filename = System.currentTimeMillis() + ".jpg";
                File capturedFile = new File(pathExternalPublicDir, filename);
                // Stored in the field before launching because onActivityResult reads this URI,
                // not the result intent, to find the photo.
                mImageUri = Uri.fromFile(capturedFile);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

                startActivityForResult(intent, IMAGE_CAPTURE);
            }
        }));
		items.add(new MainActivityItem(R.drawable.scanok,
		        getString(R.string.scan), new View.OnClickListener() {
		    public void onClick(View v) {
		        Intent intent = new Intent(
		                             MainActivity.this, MobileScanActivity.class);
		        // Passes the address-check timeout flag along to the scan screen.
		        intent.putExtra("IPAddressCheckTimeOutFlag",
		                        mIPAddressCheckTimeOutFlag);
		        startActivity(intent);
            }
        }));
		items.add(new MainActivityItem(R.drawable.faq,
		        getString(R.string.main_faq), new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the FAQ address in whatever app handles ACTION_VIEW for that URI.
                String url = Utility.getFAQURL();

                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        }));
	}

	/**
     * Start intent.
     *
     * @param cls Activity
     */
	private void startIntent(Class<?> cls) {
		// Builds the intent with the application context; the launch itself still goes through
		// this activity's startActivity.
		final Intent i = new Intent(getApplicationContext(), cls);
		startActivity(i);
	}
	
	/**
	 * Cell width W and height H depend on device class and orientation, and the image side is 0.8
	 * × min(W, H). Example for a phone in portrait with real width 1080, getSize height 1920 and
	 * density 3: px = 390, W = 1080/2 = 540, H = (1920 − 390)/3 = 510, so the image side is 408.
	 */
	private void setLayout(ArrayList<MainActivityItem> items) {
	    double relativeLayoutSize;
	    int column;
		double relativeLayoutSizeW; // View width 
		double relativeLayoutSizeH; // View height
	    final Display display = getWindowManager().getDefaultDisplay();
        // Width comes from the real display size, which includes system bars when getRealSize is
        // available, while most branches below use point, the size reported by getSize.
        int width = getDisplaySize(display).x;
        int hight = getDisplaySize(display).y;
        final int orientation = getResources().getConfiguration().orientation;
        
        Point point = new Point(0, 0);
        getWindowManager().getDefaultDisplay().getSize(point);
        float density = getResources().getDisplayMetrics().density;
        if (Utility.isTablet(getApplicationContext())) {
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                // A strip of 130 density-independent units, converted to pixels and rounded to
                // nearest, is subtracted before the height is split into rows; with density 2 that
                // is 260 px. The division is between ints, so fractions are dropped before
                // widening to double.
                int px = (int)(130 * density + 0.5f);
                relativeLayoutSizeH
                     = (point.y - px) / GRID_PORTRAIT_LINE_SIZE_SMART_PHONE;
                relativeLayoutSizeW = point.x / BUTTON_NUMBER_TABLET_LANDSCAPE;
                column = BUTTON_NUMBER_TABLET_LANDSCAPE;
            } else {
                // In tablet portrait the cells are square: the width is split into three and the
                // height matches it.
                relativeLayoutSizeW
                = width / BUTTON_NUMBER_TABLET_PORTRAIT;
                relativeLayoutSizeH = relativeLayoutSizeW;
                column = BUTTON_NUMBER_TABLET_PORTRAIT;
                
            }
        } else {
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                int px = (int)(130 * density + 0.5f);
                relativeLayoutSizeH
                = (point.y - px) / GRID_PORTRAIT_COLUMN_SIZE_SMART_PHONE;
                relativeLayoutSizeW = point.x / BUTTON_NUMBER_SMART_PHONE_LANDSCAPE;
                column = BUTTON_NUMBER_SMART_PHONE_LANDSCAPE;
            } else {
                // Phone portrait gives two columns of width/2 and three rows sharing the height
                // left after the reserved strip.
                relativeLayoutSizeW = width / BUTTON_NUMBER_SMART_PHONE_PORTRAIT;
                int px = (int)(130 * density + 0.5f);
                relativeLayoutSizeH
                        = (point.y - px) / GRID_PORTRAIT_LINE_SIZE_SMART_PHONE;
                column = GRID_PORTRAIT_COLUMN_SIZE_SMART_PHONE;
            }
        }

		// Image side length
		if (relativeLayoutSizeH < relativeLayoutSizeW) {
			relativeLayoutSize = relativeLayoutSizeH;
		} else {
			relativeLayoutSize = relativeLayoutSizeW;
		}
		double imageSize = (double) (relativeLayoutSize * IMAGE_SCALE);
		
		RelativeLayout gridView = (RelativeLayout) findViewById(R.id.TopRelativeLayout);
		
		int addCouter = 0; 
		// Generate view from GridViewItem class.
	    for (MainActivityItem item : items) {
	        LayoutInflater inflater
	        = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Each item gets its own inflated view; the cast of the inner layout's params below
	        // assumes the item layout nests that RelativeLayout inside a LinearLayout.
	        View convertView =inflater.inflate(R.layout.activity_main_item, null);

	        RelativeLayout relativeLayout
                 = (RelativeLayout)convertView.findViewById(R.id.grid_item_RelativeLayout);
	        ImageButton imageButton
	                  = (ImageButton)convertView.findViewById(R.id.grid_item_button);
            TextView textView
                    = (TextView)convertView.findViewById(R.id.grid_item_textview);

            LinearLayout.LayoutParams relativeLayoutParams
                             = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
            relativeLayoutParams.width = (int)relativeLayoutSizeW;
            relativeLayoutParams.height = (int)relativeLayoutSizeH;

            RelativeLayout.LayoutParams imageButtonParams
                               = (RelativeLayout.LayoutParams) imageButton.getLayoutParams();
            imageButtonParams.width = (int)imageSize;
            imageButtonParams.height = (int)imageSize;

            imageButton.setImageResource(item.getImageResource());
            imageButton.setOnClickListener(null);
            imageButton.setOnClickListener(item.getclickListener()); 
            textView.setText(item.getTitle());
            
            // Text height is half the vertical space left around the image plus 18% of the image
            // side: with H = 510 and image 408, that is 102/2 + 73.44 = 124 after truncation.
            int textHight = 
                (int)( ( ( relativeLayoutSizeH - imageSize ) / 2.0 ) + ( ( 0.18 ) * imageSize ) );
            
            textView.setHeight(textHight);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            // Ids start at 1 because a rule anchor of 0 in RelativeLayout reads as no anchor, so
            // the first item must have a nonzero id for the others to refer to.
            convertView.setId(addCouter + 1);
            // With column count c, index 0 goes top-left; indices below c go RIGHT_OF the previous
            // id; an index divisible by c starts a row BELOW the id one row up; any other index
            // gets both rules. With c = 2, index 2 sits below id 1, and index 3 goes right of id 3
            // and below id 2.
            if (0 == addCouter) {
                gridView.addView(convertView);
            } else if (addCouter < column) {
                RelativeLayout.LayoutParams params
                    = new RelativeLayout.LayoutParams((int)relativeLayoutSizeW,
                                                      (int)relativeLayoutSizeH);
                params.addRule(RelativeLayout.RIGHT_OF, addCouter);
                gridView.addView(convertView, params);
            } else if (addCouter % column == 0){
                RelativeLayout.LayoutParams params
                    = new RelativeLayout.LayoutParams((int)relativeLayoutSizeW,
                                                      (int)relativeLayoutSizeH);
                params.addRule(RelativeLayout.BELOW,addCouter - column + 1);
                gridView.addView(convertView, params);
            } else {
                RelativeLayout.LayoutParams params
                    = new RelativeLayout.LayoutParams((int)relativeLayoutSizeW,
                                                      (int)relativeLayoutSizeH);
                params.addRule(RelativeLayout.RIGHT_OF, addCouter);
                params.addRule(RelativeLayout.BELOW, addCouter - column + 1);
                gridView.addView(convertView, params);
            }
            addCouter++;
        }
	}

    /**
     * Every exception from the reflective lookup or call falls back to getWidth and getHeight, so
     * the returned point is always filled.
     */
    private Point getDisplaySize(final Display display){
        final Point point = new Point();
        try{
            // Real size including system decorations, looked up reflectively
            Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
            getRealSize.invoke(display, point);
        } catch(Exception ignore){
            point.set(display.getWidth(), display.getHeight());
        }
        return point;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState()");
        // Restores the camera target so that a capture result arriving after recreation still
        // finds the file.
        mImageUri = (Uri) savedInstanceState.getParcelable("ImageUri");
        mDialogId = savedInstanceState.getInt("mDialogId");
        // Only a dialog that was showing at save time is rebuilt through startDialog; the popup is
        // rebuilt the same way from its flag.
        if (mDialogId != DIALOG_ID_NON) {
            startDialog(mDialogId);
        }
        boolean isPopupMenuShowing
                    = savedInstanceState.getBoolean("isPopupMenuShowing");
        if (isPopupMenuShowing) {
            createMenu();
        }
        mIsStartActivity
                = savedInstanceState.getBoolean("mIsStartActivity");
        
    }
    
@Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.d(TAG, "onSaveInstanceState()");
    outState.putParcelable("ImageUri", mImageUri);
    // The id is saved only while the dialog is showing, so a dismissed dialog is not revived.
    if (mDialog != null && mDialog.isShowing()) {
        outState.putInt("mDialogId", mDialogId);
    } else {
        outState.putInt("mDialogId", DIALOG_ID_NON);
    }
    boolean isPopupMenuShowing = false;
    // The popup is closed here and rebuilt by onRestoreInstanceState from the saved flag instead
    // of being kept across the save.
    if (mPopupMenuWindow != null) {
        isPopupMenuShowing = mPopupMenuWindow.isShowing();
        closeMenu();
    }
    outState.putBoolean("isPopupMenuShowing", isPopupMenuShowing);
    outState.putBoolean("mIsStartActivity", mIsStartActivity);
}
	
	@Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // A missing extra keeps the current field value, which is true except when
        // onActivityResult has just set it to false for the camera preview.
        mIsDelete = intent.getBooleanExtra("isDelete", mIsDelete);
        mIsStartActivity = true;
        // True starts a new delete task. False cancels the previous task, if any, with
        // mayInterrupt set, and starts none.
        if (mIsDelete) {
            mDeleteThread = new FileDeleteTask();
            mDeleteThread.execute();   
        } else {
            if (mDeleteThread != null) {
                mDeleteThread.cancel(true);
            }
        }
        // Resets the flag so the next launch deletes unless its intent asks otherwise.
        mIsDelete = true;
        
        super.startActivityForResult(intent, requestCode, options);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Return result
        if (resultCode == RESULT_OK && requestCode == REQUEST_GALLERY) {
            try {
                // Gallery pick: a content URI is resolved through a query, and any other scheme,
                // or a null cursor, falls back to the URI's path.
                Uri uri = data.getData();
                String mFilePath = null;
                if (uri != null) {
                    if ("content".equals(uri.getScheme())) {
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            try {
                                cursor.moveToFirst();
                                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                // Three cases go to the download task instead of a path: no DATA
                                // column, a URI containing SKY_DRIVE_PACKAGE, or a null DATA
                                // value. A return inside the try still runs the finally, so the
                                // cursor is always closed.
                                if (index > -1) {
                                    if (uri.toString().indexOf(SKY_DRIVE_PACKAGE) != -1) {
                                        getFileOnDrive(cursor, data, uri);
                                        return;
                                    } else {
                                        mFilePath = cursor.getString(
                                                cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                                        if (mFilePath == null) {
                                            getFileOnDrive(cursor, data, uri);
                                            return;
                                        }
                                    }
                                } else {
                                    getFileOnDrive(cursor, data, uri);
                                    return;
                                }
                            } finally {
                                cursor.close();
                            }
                        } else {
                            mFilePath = uri.getPath();
                        }
                    } else {
                        mFilePath = uri.getPath();
                    }
                }
                // A null URI leaves the path null, and it is passed on as is; any exception,
                // including a null result intent, is printed and nothing opens.
                Intent i = new Intent(getApplicationContext(), PreviewActivity.class);
                i.putExtra("path", mFilePath);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == IMAGE_CAPTURE) {
            // The camera branch runs for any result code. An empty output file is deleted whether
            // the capture succeeded or not.
            try {
                if (mImageUri != null) {
                    File tmpFile = new File(mImageUri.getPath());
                    if (tmpFile != null && tmpFile.exists()) {
                        if (tmpFile.length() == 0) {
                            tmpFile.delete();
                        } else if (resultCode == RESULT_OK) {
                            String currentPictureFilePath = tmpFile.getPath();

                            // On success the file is registered in MediaStore with its path and
                            // JPEG type, and mImageUri becomes the returned content URI.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, currentPictureFilePath);
                            values.put(
                                       MediaStore.Images.Media.MIME_TYPE,
                                       "image/jpeg");
                            mImageUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                            Matrix mat = null;
                            int currentPictureDegree
                                = getRotateDegree(currentPictureFilePath);
                            // A 90, 180 or 270-degree orientation is rotated into the pixels. Every
                            // other value takes the plain byte-copy path below.
                            if (currentPictureDegree > 0) {
                                mat = new Matrix();
                                mat.postRotate(currentPictureDegree);
                            }

                            // Destination of the preview copy; the original capture file stays
                            // where the camera wrote it.
                            String createFilePath = FilePath.getFilePathOfCamera(1);
                            if (mat != null) {
                                // Decodes the full-size photo, and createBitmap with the matrix
                                // produces pixels already turned by the EXIF angle, with filtering
                                // on.
                                Bitmap mBitmap
                                    = BitmapFactory.decodeFile(currentPictureFilePath);
                                mBitmap
                                = Bitmap.createBitmap(mBitmap, 0, 0,mBitmap.getWidth(),
                                                      mBitmap.getHeight(), mat, true);
                                // Writes at JPEG quality 100; the finally recycles the bitmap and
                                // closes the stream even when compress throws.
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(createFilePath);
                                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        Utility.recycleBitmap(mBitmap);
                                        if (fos != null) {
                                            fos.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // With no rotation (angle 0, or -1 when EXIF failed), the bytes
                                // are copied unchanged through a channel transfer.
                                File iFile = new File(currentPictureFilePath);
                                File oFile = new File(createFilePath);
                                FileChannel iChannel;
                                try {
                                    iChannel = new FileInputStream(iFile).getChannel();
                                    FileChannel oChannel = new FileOutputStream(oFile).getChannel();
                                    iChannel.transferTo(0, iChannel.size(), oChannel);
                                    iChannel.close();
                                    oChannel.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Both lists use id 1, pairing the original capture with its preview
                            // copy for PreviewActivity.
                            int fileId = 1;
                            Intent i = new Intent(getApplicationContext(), PreviewActivity.class);
                            ArrayList<PreviewItem> originalPathList
                                                       = new ArrayList<PreviewItem>();
                            originalPathList.add(new PreviewItem(currentPictureFilePath,
                                    fileId));
                            i.putParcelableArrayListExtra("originalPathList",
                                    originalPathList);

                            ArrayList<PreviewItem> previewPathList
                                                       = new ArrayList<PreviewItem>();
                            previewPathList.add(new PreviewItem(createFilePath, fileId));
                            i.putParcelableArrayListExtra("previewPathList",
                                    previewPathList);

                            i.putExtra("mode", "CameraMode");
                            // isDelete=false in the intent makes the startActivityForResult
                            // override start no delete task and cancel any running one for this
                            // launch.
                            mIsDelete = false;
                            i.putExtra("isDelete", mIsDelete);
                            super.startActivity(i);
                        } else {
                            // A cancelled capture with a non-empty file removes MediaStore rows
                            // whose DATA equals the file's absolute path; the file itself is left
                            // in place.
                            String selectFilePath = tmpFile.getAbsolutePath();

                            getContentResolver().delete(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Images.Media.DATA + " = ?",
                                    new String[] { selectFilePath });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_PRINTER_SETTING) {
            // Runs for any result code. The address check uses the temporary selection, skipping
            // MANUAL printers and empty device names, and then the temporary index (or -1) becomes
            // SELECT_PRINTER.
            if (mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1) != -1) {
                String selectedSSID = mPrinterPref.getString(
                        "Printer" + mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1), "");
               if (getConfigPref(selectedSSID).getBoolean("MANUAL", false) 
                       ) {
                   // do nothing
               } else {
                   mPrinterName = getConfigPref(selectedSSID).getString("DEVICE NAME", "");
                   if (!"".equals(mPrinterName)) {
                       initMFPIPAddressCheck(mPrinterName);
                   }
               }
            }
            SharedPreferences.Editor e = mPrinterPref.edit();
            e.putInt("SELECT_PRINTER",mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1));
            e.commit();
        }
	}
	
	/**
	 * Looks up the MIME type and starts the download task for the URI; this method returns at once
	 * and the task works on its own.
	 */
	private void getFileOnDrive(Cursor cursor, Intent intent, Uri uri) {
        String filetype = getFileTypeOnDrive(cursor, intent);
        mDownloadGoogleDriveFileAsyncTask = new DownloadGoogleDriveFileAsyncTask(mActivity, uri, filetype);
        mDownloadGoogleDriveFileAsyncTask.execute();
    }
	
	/**
	 * Prefers the cursor's MIME column and falls back to the intent's type, which may be null.
	 */
	private String getFileTypeOnDrive(Cursor cursor, Intent intent) {
        String filetype = null;
        int typeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        if (typeIndex == -1) {
            filetype = intent.getType();
        } else {
            filetype = cursor.getString(typeIndex);
        }
        return filetype;
    }

    /**
     * Returns 90, 180 or 270 from the EXIF orientation, 0 for any other value, and -1 when reading
     * or saving EXIF throws IOException. When an angle is found, the tag in the file itself is
     * rewritten to undefined and saved before the caller rotates the pixels.
     */
    private int getRotateDegree(String filePath) {
        int degree = -1;
        try {
            degree = 0;
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            }
            if (degree != 0) {
                exifInterface.setAttribute(
                               ExifInterface.TAG_ORIENTATION,
                               String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
                exifInterface.saveAttributes();
            }
        } catch (IOException e) {
            degree = -1;
            e.printStackTrace();
        }
        return degree;
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // When bit 0x80 of the changing configurations is clear, the activity is not being rebuilt
        // for that change, so a final delete task runs.
        if (128 != (getChangingConfigurations() & 0x80)) {
            // Not recreate
            mDeleteThread = new FileDeleteTask();
            mDeleteThread.execute();
        }
        
        // Stops the address-check thread (fields not declared in this class) and drops its
        // progress dialog so that it does not outlive the activity.
        if (mMFPIPAddressCheckThread != null) {
            mMFPIPAddressCheckThread.interrupt();
            if (mMFPIPAddressCheckDialog != null) {
                mMFPIPAddressCheckDialog.dismiss();
                mMFPIPAddressCheckDialog = null;
            }
        }
        
        finishDialog();
    }
	
	private void finishDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Any open dialog is dismissed first, so at most one of these dialogs shows at a time; unknown
     * ids record the id but show nothing.
     */
    private void startDialog(int id) {
        finishDialog();
        mDialogId = id;
        switch (id) {
        case DIALOG_ID_AGREED_TO_LICENSE:
           mDialog = Message.createAgreedToLicenseDialog(mActivity, mPref);
           // If the license dialog cannot be built, a toast is shown and the activity finishes.
           if (mDialog == null) {
               Toast.makeText(
                       mActivity,
                       getResources().getString(R.string.error_back_top),
                       Toast.LENGTH_SHORT).show();
               mActivity.finish();
           } else {
               // Not cancelable, so the license must be answered before onWindowFocusChanged can
               // unblock input.
               mDialog.setCancelable(false);     
           }
           break;
        case DIALOG_ID_INIT:
            mDialog = createDialog_Init(this, 
                    String.valueOf(getResources().getText(R.string.init_dialog_title)),
                    String.valueOf(getResources().getText(R.string.init_dialog_message)), this);
            break;
        case DIALOG_ID_CONFIRM:
            mDialog = createDialog_Confirm();
            break;
        default:
            break;
        }
        if (mDialog != null) {
        mDialog.show();
        }
    }
	
	/**
	 * Reset dialog. OK deletes every file in the app's shared_prefs folder, writes defaults into
	 * "pref", clears "prefPrinterKey", commits, then opens the confirmation dialog; Cancel only
	 * sets the result. A missing package name is printed and the defaults are still written.
	 */
	@SuppressWarnings("deprecation")
	private Dialog createDialog_Init(final Activity activity, String title, String text,
    		final Context context) {
    	AlertDialog.Builder ad = new AlertDialog.Builder(activity);

        ad.setTitle(title);
        ad.setMessage(text);
        ad.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try{
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                    File dir = new File(applicationInfo.dataDir.concat(File.separator).concat("shared_prefs").concat(File.separator));
                    if(dir.isDirectory()){
                            String[] list = dir.list();
                            if (list != null) {
                                for (String metafile : list) {
                                    new File(dir, metafile).delete();
                                }
                            }
                    }
                }catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }

                SharedPreferences.Editor e = mPref.edit();
                e.putInt("Paper Size", 4);
                e.putString("duplex", "no_duplex");
                e.putString("copy", "1");
                e.putString("color", "set_color");
                e.putString("fontsize", "12");
                e.putString("margin", "0.5");
                e.putInt("fontsize_array", 4);
                e.putInt("margin_array", 1);
                e.putString("username", "");
                e.putString("loginname", "");
                e.putInt("userid", 0);
                e.putString("ftp_server", "");
                e.putString("ftp_port", "21");
                e.putString("ftp_user", "");
                e.putString("ftp_pass", "");
                e.putString("anonymous", "nocheck");
                e.putString("Protocol","RAW");
                e.putString("SearchType", "SNMP");
                // The printer preferences are cleared with their own commit, so
                // updatePrinterNameView below finds no entry and shows the not-registered text.
                mPrinterPref.edit().clear().commit();
                
                // These defaults come from resources: an integer resource selects one entry of a
                // string array.
                e.putString("InputSource",
                                   getPrefInitString(context, "InputSource"));
                e.putString("PaperThickness",
                                   getPrefInitString(context, "PaperThickness"));
                e.putString("Resolution",
                                   getPrefInitString(context, "Resolution"));
                e.putString("TonerSave",
                                   getPrefInitString(context, "TonerSave"));
                e.putString("PrintTimeout",
                                   getPrefInitString(context, "PrintTimeout"));
                e.putInt("layout_array",
                                   getPrefInitInteger(context, "layout_array"));
                e.putString("DataType",
                                   getPrefInitString(context, "DataType"));
                e.putString("DataTypePDFSelectPaperType",
                                   getPrefInitString(context, "DataTypePDFSelectPaperType"));
                e.putBoolean("smb_reset", true);
                e.putInt("snmp_serach_timeout",
                                   getResources().getInteger(R.integer.init_snmp_serch_timeout));
                e.putBoolean("OfficeFileConversionDialog", false);
                e.commit();
                
                ((MainActivity)activity).startDialog(DIALOG_ID_CONFIRM);
                activity.setResult(RESULT_OK);
                updatePrinterNameView();
            }
        });
        ad.setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.setResult(RESULT_OK);
            }
        });
        return ad.create();
    }
	
	/**
	 * Only "layout_array" has a resource default; any other key yields 0.
	 */
	private int getPrefInitInteger(Context context, String keyStr) {
        Resources resources = context.getResources();

        int iData = 0;
        if (keyStr.equals("layout_array")) {
            iData = resources.getInteger(R.integer.init_layout_type);
        }

        return iData;
    }
	
	/**
	 * For each known key, an integer resource gives the index into its string array, and an
	 * unknown key returns "". An index outside the array throws ArrayIndexOutOfBoundsException,
	 * which is not caught here.
	 */
	private String getPrefInitString(Context context, String keyStr) {
        Resources resources = context.getResources();

        String sData="";
        if (keyStr.equals("InputSource")) {
            String[] array = resources.getStringArray(R.array.saved_list_setting_input_source);
            int iData = resources.getInteger(R.integer.init_input_source);
            sData = array[iData];
        } else if (keyStr.equals("PaperThickness")) {
            String[] array
                         = resources.getStringArray(R.array.saved_list_setting_peper_thickness);
            int iData = resources.getInteger(R.integer.init_peper_thickness);
            sData = array[iData];
        } else if (keyStr.equals("Resolution")) {
            String[] array = resources.getStringArray(R.array.saved_list_setting_resolution);
            int iData = resources.getInteger(R.integer.init_resolution);
            sData = array[iData];
        } else if (keyStr.equals("TonerSave")) {
            String[] array = resources.getStringArray(R.array.saved_list_setting_toner_save);
            int iData = resources.getInteger(R.integer.init_toner_save);
            sData = array[iData];
        } else if (keyStr.equals("PrintTimeout")) {
            String[] array = resources.getStringArray(R.array.saved_list_setting_print_timeout);
            int iData = resources.getInteger(R.integer.init_timeout);
            sData = array[iData];
        } else if (keyStr.equals("DataType")) {
            String[] array = resources.getStringArray(R.array.setting_print_data_type);
            int iData = resources.getInteger(R.integer.init_data_type);
            sData = array[iData];
        } else if (keyStr.equals("DataTypePDFSelectPaperType")) {
            String[] array = resources.getStringArray(R.array.saved_list_setting_print_data_type_pdf_paper_select_type);
            int iData = resources.getInteger(R.integer.init_data_type_pdf_paper_select_type);
            sData = array[iData];
        }

        return sData;
    }
	
	/**
	 * Confirmation after a reset; Close only sets the result to RESULT_OK.
	 */
	private Dialog createDialog_Confirm() {
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
    	
    	String title = String.valueOf(getResources().getText(R.string.init_dialog_title_confirmation));
    	String message = String.valueOf(getResources().getText(R.string.init_dialog_message_confirmation));
    	
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setPositiveButton(R.string.dialog_Close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setResult(RESULT_OK);
            }
        });
        return ad.create();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		 // Runs on focus gain and loss alike; each time, the top of the content view is saved to
		 // "pref" under "contentViewTop Size".
		 super.onWindowFocusChanged(hasFocus);

	        Rect rect = new Rect();
	        Window window = getWindow();
	        window.getDecorView().getWindowVisibleDisplayFrame(rect);
	        mContentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
	        
	        SharedPreferences.Editor editor = mPref.edit();
	        editor.putInt("contentViewTop Size", mContentViewTop);
	        editor.commit();

            if (hasFocus) {
                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                // Caps the printer name's width at the display width minus the arrow's width so
                // the two fit on one row.
                mPrinterNameTextView.setMaxWidth(display.getWidth()-mArrowtTextView.getWidth());                

                // On each focus gain, an agreed license unblocks input; otherwise the license
                // dialog is opened again.
                if (mPref.getBoolean("agreedToLicense", false)) {
                   mIsEventBlock = false;
                } else {
                   startDialog(DIALOG_ID_AGREED_TO_LICENSE); 
                }
            }
	}

    /**
     * Holds one button's icon resource, label and click listener, which setLayout reads when
     * building the grid.
     */
    private class MainActivityItem {
        private int imageResource;
        private String title;
        private View.OnClickListener clickListener = null; 

        public MainActivityItem(int imageResource, String title, View.OnClickListener clickListener) {
            this.imageResource = imageResource;
            this.title = title;
            this.clickListener = clickListener;
        }

        public int getImageResource() {
            return imageResource;
        }

        public String getTitle() {
            return title;
        }

        public View.OnClickListener getclickListener() {
            return clickListener;
        }
    }
}
