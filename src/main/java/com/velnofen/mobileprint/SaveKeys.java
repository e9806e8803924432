/*
 * Holds the string keys under which values are put into Android Bundles, Intent extras and
 * SharedPreferences. The keys are grouped first by store and then by the value type each key is
 * meant to carry. Every key is a public static final String, so callers share one name instead of
 * repeating literals. Three getScan helpers build numbered scanner keys that match the fixed
 * FORMAT, PLATEN COLOR and PLATEN RESOLUTION constants. Several constants share one string value,
 * which matters wherever two of them are written to the same store.
 */
package com.velnofen.mobileprint;

/**
 * Shared Key names
 * 
 * 
 */
public interface SaveKeys {

	/**
	 * Interface members are implicitly public and static, so these nested classes are reachable as
	 * SaveKeys.BundleKey.TypeString and so on. The Type grouping is only a convention: the
	 * constants are plain Strings, and nothing ties a key to the put or get method of the matching
	 * type.
	 */
	static interface BundleKey {
		static class TypeString {
			public static final String BUNDLE_KEY_MODE2 = "mode2";
			public static final String BUNDLE_KEY_TITLE = "title";
			public static final String BUNDLE_KEY_NEW_TITLE = "newTitle";
			public static final String BUNDLE_KEY_URL = "url";
			public static final String BUNDLE_KEY_NEW_URL = "newUrl";
			public static final String BUNDLE_KEY_IP = "ip";
			public static final String BUNDLE_KEY_ROTATE_PROGRESS_MESSAGE = "mRotateProgressMessage";
		}

		static class TypeBoolean {
			public static final String BUNDLE_KEY_IS_CHECKED_CURRENT_PRINT = "mIsCheckedCurrentPrint";
			public static final String BUNDLE_KEY_IS_CURRENT_PRINT = "mIsCurrentPrint";
			public static final String BUNDLE_KEY_IS_SHOWED_PDF_IMAGE_CANNOT_EDIT_DIALOG = "mIsShowedPdfImageCanNotEditDialog";
			public static final String BUNDLE_KEY_IS_SEARCHING = "IsSearching";
			public static final String BUNDLE_KEY_IS_START_ACTIVITY = "mIsStartActivity";
		}

		static class TypeInt {
			/**
			 * The value "arrayItemNum" is the same as
			 * IntentExtraKey.TypeInt.INTENT_KEY_ARRAY_ITEM_NUM, so one string names both a
			 * saved-state entry and an extra.
			 */
			public static final String BUNDLE_KEY_ARRAY_ITEM_NUM = "arrayItemNum";
			/**
			 * The value "page" is also the value of IntentExtraKey.TypeInt.INTENT_KEY_SELECT_PAGE,
			 * although the two constant names differ.
			 */
			public static final String BUNDLE_KEY_PAGE = "page";
			public static final String BUNDLE_KEY_BEFORE_CHECK_ID = "mBeforeCheckId";
			public static final String BUNDLE_KEY_LAYOUT_ARRAY = "mLayoutArray";
			public static final String BUNDLE_KEY_DIALOG_ID = "mDialogId";
			public static final String BUNDLE_KEY_BEFORE_LAYOUT_ARRAY = "mBeforeLayoutArray";
			public static final String BUNDLE_KEY_CURRENT_SNMP_ID = "mCurrentSnmpId";
		}

		static class TypeParcelable {
			public static final String BUNDLE_KEY_IMAGE_URI = "ImageUri";
		}

		static class TypeParcelableArrayList {
			public static final String BUNDLE_KEY_ORIGINAL_PATH_LIST = "originalPathList";
			public static final String BUNDLE_KEY_PREVIEW_PATH_LIST = "previewPathList";
			/**
			 * The stored key is the value, not the constant name, so this list is saved under
			 * "rotateFileList"; a lookup by any other literal finds nothing.
			 */
			public static final String BUNDLE_KEY_ROTATE_PATH_LIST = "rotateFileList";
		}
	}

	/**
	 * Several values here repeat those in BundleKey: title, url, mode2, previewPathList and
	 * originalPathList. Moving data between an Intent and a saved Bundle can therefore keep the
	 * same key strings.
	 */
	static interface IntentExtraKey {
		static class TypeIntegerArrayList {
			public static final String INTENT_KEY_DELETE_POSITION_LIST = "deletePositionList";
		}

		static class TypeSerializable {
			public static final String INTENT_KEY_PRINTER_INFO = "printerInfo";
			public static final String INTENT_KEY_LIST = "list";
		}
		
		static class TypeString {
			public static final String INTENT_KEY_FILE_PATH = "file_path";
			public static final String INTENT_KEY_PATH = "path";
			public static final String INTENT_KEY_CODE = "code";
			public static final String INTENT_KEY_RESULT = "result";
			public static final String INTENT_KEY_PRINTER_NAME = "printer_name";
			public static final String INTENT_KEY_MODE = "mode";
			public static final String INTENT_KEY_TITLE = "title";
			public static final String INTENT_KEY_URL = "url";
			public static final String INTENT_KEY_MODE2 = "mode2";
			public static final String INTENT_KEY_PRINTER_STATUS = "printer_status";
		}
		
		static class TypeBoolean {
			public static final String INTENT_KEY_RELOAD = "reload";
			/**
			 * INTENT_KEY_PRINTER_TYPE and INTENT_KEY_MSG1 sit under TypeBoolean, so by the
			 * grouping convention their extras carry boolean values even though the names do not
			 * suggest it.
			 */
			public static final String INTENT_KEY_PRINTER_TYPE = "printer_type";
			public static final String INTENT_KEY_MSG1 = "msg1";
			public static final String INTENT_KEY_IS_NUP_TASK_FINISHED = "isNupTaskFinished";
			public static final String INTENT_KEY_IS_PDF_PREVIEW = "isPDFPreview";
			public static final String INTENT_KEY_IS_NUP_PREVIEW = "isNupPreview";
		}
		
		static class TypeInt {
			public static final String INTENT_KEY_SELECT_POSITION = "selectPosition";
			public static final String INTENT_KEY_CURRENT_PAGE_NUP = "mCurrentPageNup";
			public static final String INTENT_KEY_CURRENT_START_PAGE_NUP = "mCurrentStartPageNup";
			public static final String INTENT_KEY_CURRENT_POSITION = "currentPosition";
			public static final String INTENT_KEY_ARRAY_ITEM_NUM = "arrayItemNum";
			public static final String INTENT_KEY_CURRENT_PAGE = "currentPage";
			public static final String INTENT_KEY_SELECT_PAGE = "page";
		}
		
		static class TypeParcelableArrayList {
			public static final String INTENT_KEY_PREVIEW_PATH_LIST = "previewPathList";
			public static final String INTENT_KEY_NUP_PREVIEW_PATH_LIST = "nUpPreviewPathList";
			public static final String INTENT_KEY_ORIGINAL_PATH_LIST = "originalPathList";

		}
	}

	/**
	 * Preference keys identify persisted entries by the exact string, including spaces and case,
	 * as in "Paper Size" or "contentViewTop Size". Changing a value leaves settings saved under
	 * the old string unread, while renaming a constant changes nothing stored.
	 */
	static interface PreferencesKey {

		static class TypeString {
			public static final String PREF_KEY_TONER_SAVE = "TonerSave";
			public static final String PREF_KEY_COPY = "copy";
			public static final String PREF_KEY_DUPLEX = "duplex";
			public static final String PREF_KEY_COLOR = "color";
			public static final String PREF_KEY_SEARCH_TYPE = "SearchType";
			public static final String PREF_KEY_JOB = "job";
			public static final String PREF_KEY_DATA_TYPE = "DataType";
			public static final String PREF_KEY_FONT_SIZE = "fontsize";
			public static final String PREF_KEY_MARGIN = "margin";
			public static final String PREF_KEY_RESOLUTION = "Resolution";
			public static final String PREF_KEY_PROTOCOL = "Protocol";
			public static final String PREF_KEY_PRINT_TIMEOUT = "PrintTimeout";
			public static final String PREF_KEY_PAPER_THICKNESS = "PaperThickness";
			public static final String PREF_KEY_INPUT_SOURCE = "InputSource";
			public static final String PREF_KEY_SAVED_WIFI_SSID = "WIFI_SSID";
			public static final String PREF_KEY_PRINTER_WIFI_PASSWORD = "PRINTER_PASSWORD";
			/**
			 * This value, "DEVICE NAME", is the same as PREF_KEY_SCAN_DEVICE_NAME, so within one
			 * preferences store both constants read and write a single entry.
			 */
			public static final String PREF_KEY_PRINTER_WIFI_DEVICENAME = "DEVICE NAME";
			public static final String PREF_KEY_PRINTER_WIFI_SSID = "PRINTER_SSID";
			public static final String PREF_KEY_PRINTER_WIFI_KEY = "PRINTER_KEY";
			public static final String PREF_KEY_MAC = "MAC";

			public static final String PREF_KEY_HOME_VIEW = "HOME_VIEW";

			public static final String PREF_KEY_ENCODE = "ENCODE";
			public static final String PREF_KEY_PRINTER = "Printer";

			public static final String PREF_KEY_LOGIN_NAME = "loginname";
			public static final String PREF_KEY_USER_NAME = "username";

			public static final String PREF_KEY_DATA_TYPE_PDF_SELECT_PAPER_TYPE = "DataTypePDFSelectPaperType";

			public static final String PREF_KEY_SUBNET_EDIT_SUBNET = "subnet_editSubnet";
			public static final String PREF_KEY_SUBNET_EDIT_IP = "subnet_editIP";

			public static final String PREF_KEY_SCAN_DEVICE_NAME = "DEVICE NAME";
			public static final String PREF_KEY_SCAN_DEVICE_IPADDRESS = "IP ADDRESS";
			public static final String PREF_KEY_SCAN_DEVICE_IDENTIFIER = "IDENTIFIER";
			public static final String PREF_KEY_SCAN_MODEL_NAME = "ModelName";
			public static final String PREF_KEY_SCAN_DEVICE_SCANNER_HTTPURI = "HTTPURI";
			/**
			 * This constant has the same value as PREF_KEY_RESOLUTION ("Resolution"), so in one
			 * preferences store the two share an entry.
			 */
			public static final String PREF_KEY_SCAN_RESOLUTION = "Resolution";
			public static final String PREF_KEY_SCAN_RANGERESULT = "RangeResult";
			public static final String PREF_KEY_SCAN_FILE_FORMAT = "file_format";
			/**
			 * The numbered constants match what the helpers below return; for example,
			 * getScanDevicePlatenColorKey(2) gives "PLATEN COLOR2", equal to
			 * PREF_KEY_SCAN_DEVICE_PLATEN_COLOR2.
			 */
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_COLOR1 = "PLATEN COLOR1";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_COLOR2 = "PLATEN COLOR2";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_COLOR3 = "PLATEN COLOR3";
			public static final String PREF_KEY_SCAN_DEVICE_FORMAT1 = "FORMAT1";
			public static final String PREF_KEY_SCAN_DEVICE_FORMAT2 = "FORMAT2";

			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_RESOLUTION1 = "PLATEN RESOLUTION1";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_RESOLUTION2 = "PLATEN RESOLUTION2";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_RESOLUTION3 = "PLATEN RESOLUTION3";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_RESOLUTION4 = "PLATEN RESOLUTION4";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_RESOLUTION5 = "PLATEN RESOLUTION5";

			/**
			 * Appends the decimal index to "FORMAT" with no range check. An index of 1 or 2
			 * reproduces the two fixed constants above, 3 gives "FORMAT3", and 0 or -1 give
			 * "FORMAT0" and "FORMAT-1", which have no named constant.
			 */
			public static String getScanDeviceFormatKey(int index) {
				return "FORMAT" + index;
			}

			/**
			 * Follows the same pattern with no space before the number. Indices 1 to 5 give
			 * exactly PREF_KEY_SCAN_DEVICE_PLATEN_RESOLUTION1 to 5, e.g. 3 gives "PLATEN
			 * RESOLUTION3".
			 */
			public static String getScanDevicePlatenResolutionKey(int index) {
				return "PLATEN RESOLUTION" + index;
			}

			/**
			 * Indices 1 to 3 give the three PLATEN COLOR constants; any other int still yields a
			 * well-formed key, such as "PLATEN COLOR4", with no named counterpart.
			 */
			public static String getScanDevicePlatenColorKey(int index) {
				return "PLATEN COLOR" + index;
			}

		}

		static class TypeInt {

			public static final String PREF_KEY_SCAN_BRIGHTNESS = "Brightness";
			public static final String PREF_KEY_SCAN_CONTRAST = "Contrast";
			public static final String PREF_KEY_SCAN_RANGEMODE = "RangeMode";
			public static final String PREF_KEY_SCAN_COLOR = "Color";
			public static final String PREF_KEY_SCAN_PAPER_SIZE = "PaperSize";
			/**
			 * The value "InputSource" is also the value of the string key PREF_KEY_INPUT_SOURCE.
			 * SharedPreferences.getInt throws ClassCastException when the stored entry is a
			 * String, so in one store that entry must be written and read with a single type.
			 */
			public static final String PREF_KEY_SCAN_INPUT_SOURCE = "InputSource";

			public static final String PREF_KEY_SCAN_BITMAP_WIDTH = "bmsize_w";
			public static final String PREF_KEY_SCAN_BITMAP_HEIGHT = "bmsize_h";

			public static final String PREF_KEY_SELECT_PRINTER = "SELECT_PRINTER";
			public static final String PREF_KEY_CONTENTVIEWTOP_SIZE = "contentViewTop Size";

			/**
			 * The space inside "Paper Size" is part of the key, so it differs from the scanner's
			 * "PaperSize" above, and the two keep separate entries.
			 */
			public static final String PREF_KEY_PAPER_SIZE = "Paper Size";

			public static final String PREF_KEY_LAYOUT_ARRAY = "layout_array";

			public static final String PREF_KEY_USER_ID = "userid";

			public static final String PREF_KEY_SNMP_SEARCH_TIMEOUT = "snmp_serach_timeout";

			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_MAXIMUMSIZE_WIDTH = "PLATEN MAXIMUMSIZE WIDTH";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_MAXIMUMSIZE_HEIGHT = "PLATEN MAXIMUMSIZE HEIGHT";
			public static final String PREF_KEY_SCAN_DEVICE_ADF_MAXIMUMSIZE_WIDTH = "ADF MAXIMUMSIZE WIDTH";
			public static final String PREF_KEY_SCAN_DEVICE_ADF_MAXIMUMSIZE_HEIGHT = "ADF MAXIMUMSIZE HEIGHT";

			/**
			 * These three values are the prefixes that the TypeString helpers append an index to,
			 * so "FORMAT" plus 1 is the same string as PREF_KEY_SCAN_DEVICE_FORMAT1.
			 */
			public static final String PREF_KEY_SCAN_DEVICE_FORMAT = "FORMAT";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_COLOR = "PLATEN COLOR";
			public static final String PREF_KEY_SCAN_DEVICE_PLATEN_RESOLUTION = "PLATEN RESOLUTION";
		}

		/**
		 * The region offsets and size are grouped as float keys, so by the grouping convention
		 * they are put with putFloat and read with getFloat; an entry saved with another type
		 * under the same key makes getFloat throw ClassCastException.
		 */
		static class TypeFloat {
			public static final String PREF_KEY_SCAN_REGION_X_OFFSET = "RegionXOffset";
			public static final String PREF_KEY_SCAN_REGION_Y_OFFSET = "RegionYOffset";
			public static final String PREF_KEY_SCAN_REGION_WIDTH = "RegionWidth";
			public static final String PREF_KEY_SCAN_REGION_HEIGHT = "RegionHeight";
		}

		static class TypeBoolean {

			public static final String PREF_KEY_JS = "JS";

			public static final String PREF_KEY_CAN_DUPLEX_PRINT = "canDuplexPrint";
			public static final String PREF_KEY_CAN_COLOR_PRINT = "canColorPrint";

			public static final String PREF_KEY_IS_SETTING_SUBNET = "is_setting_subnet";
			public static final String PREF_KEY_AGREED_TO_LICENSE = "agreedToLicense";
			public static final String PREF_KEY_NEVER_ASK_CHANGE_NETWORK_CONFIG_FLAG = "NEVER_ASK_CHANGE_NETWORK_CONFIG";

			public static final String PREF_KEY_OFFICE_FILE_CONVERSION_DIALOG_IS_NOT_SHOWING = "OfficeFileConversionDialog";

			public static final String PREF_KEY_SCAN_PUSHSCAN = "PushScan";
			/**
			 * "MANUAL" is the whole key, so any other boolean constant given the same string would
			 * share this entry.
			 */
			public static final String PREF_KEY_SCAN_DEVICE_MANUAL = "MANUAL";
			public static final String PREF_KEY_SCAN_DEVICE_IS_ENABLED_PUSHSCAN = "isEnabledPushScan";

		}

		// Preferences name.
		static class TypePreferencesName {
			/**
			 * These two values name preference stores rather than entries. Entry keys that share a
			 * string, such as "DEVICE NAME" or "Resolution", only meet when they are written to
			 * the same one of these stores.
			 */
			public static final String PREF_PRINTER_KEY = "prefPrinterKey";
			public static final String PREF_KEY = "pref";
		}
	}

}
