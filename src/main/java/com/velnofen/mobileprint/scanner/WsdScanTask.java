/*
 * Runs a WS-D scan job off the UI thread and then reports the outcome on the UI thread. The
 * background step creates the job over SOAP, then loops: it retrieves each page into the cache
 * directory and converts it according to the scan format and the requested output type. The
 * outcome travels as a PrintJob ordinal, which onPostExecute maps to an error dialog or to the
 * preview screen. The job id and token come from the parsed create-job reply held in `response`,
 * so createScanJob must reach parsing before retrieveImage or cancelJob run. `page` is written by
 * the loop and later read by a dialog callback.
 */
package com.velnofen.mobileprint.scanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import wsd.scan.CancelJobRequest;
import wsd.scan.CreateScanJobRequest;
import wsd.scan.RetrieveImageRequest;
import wsd.scan.RetrieveImageResponse;
import wsd.scan.ScanJobParameters;
import wsd.scan.ScanResponseParser;
import wsd.scan.ScanResponseParser.CreateJobStatus;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.print2.SoapClient;

import settings.ScanPreferences;
import settings.ScanSettingsStore;

import wsd.transport.ContentTypeParser;

import http.HttpConnection;

/**
 * Scan task for Web Services for Devices (WS-D) target MFPs.
 */
class WsdScanTask extends AsyncTask<Void, Void, Integer>{
	/**
	 * One-based number of the page being fetched. It is left at the value of the iteration that
	 * stopped the loop, so after a cancel on the third pass it is 3, with pages 1 and 2 already
	 * saved.
	 */
	private int page;
	private final MobileScanActivity activity;
	private final CreateScanJobRequest createRequest;
	private final ScanJobParameters scanParams;
	private final String url;
	private final String format;
	private final String type;
	private final ScanSettingsStore settings;
	/**
	 * Parsed create-job reply, null until parseCreateJobResponse runs; supplies the job id and
	 * token that every retrieve and cancel request needs.
	 */
	private ScanResponseParser response;
	
	@Override
	protected Integer doInBackground(final Void... unused) {
		Log.d("WsdScanAsyncTask","doInBackground");
		// Every exit from the loop below assigns result before breaking, so this starting value
		// only matters if those paths change.
		int result = PrintJob.ERROR_MFP_IP.ordinal();

		SoapClient client = new SoapClient(url);
		
		PrintJob status = createScanJob(client);
		if (status != PrintJob.OK) {
			result = status.ordinal();
		} else {
			// Unbounded loop: it ends on cancellation, a retrieval error, a conversion failure, or
			// after one pass for single-pass sources; every pass reuses the same job id.
			for (page = 1; ; page++) {
				// Checked only at the top of each pass, so a cancel pressed during a download
				// takes effect before the next page; the cancel request's outcome (CANCELED on
				// success) becomes the result.
				if (isCancelled() || MobileScanActivity.scanCancelled) { // to cancel job if cancel is pressed or escape is clicked
					status = cancelJob(client, response.getJobId());
					result = status.ordinal();
					break;
				}
				// String.format("-%03d", page) zero-pads the page number, e.g. page 7 gives "-007"
				// and page 12 gives "-012", so files sort in page order.
				String prefix = activity.getString(R.string.scanned_image_file_prefix) + String.format("-%03d", page);
				String fname = MyApplication.getCacheDirectory().getAbsolutePath() + "/" + prefix + activity.fileExtension;
				status = retrieveImage(client,fname);
				
				// A retrieval status such as NO_IMAGES_AVAILABLE ends the loop here; onPostExecute
				// treats that status like OK, so running out of pages still leads to the preview.
				if (status != PrintJob.OK) {
					result = status.ordinal();
					break;
				}
				try {
					// A failed conversion returns its own status at once, skipping the result
					// assignment below.
					status = convertImage(fname);
					if (status != PrintJob.OK){
						return status.ordinal();
					}
				} catch(Throwable e){
					e.printStackTrace();
					status = PrintJob.ERROR_OUT_OF_MEMORY;
					result = status.ordinal();
					break;
				}
				result = status.ordinal();
				
				// Platen scans and multi-page TIFF deliver everything in one retrieval, so only
				// one pass is made; other ADF scans keep requesting pages.
				if (scanParams.getInputSource().equals("Platen") || format.equals("tiff-multi-uncompressed")) {
					break;
				}
			} // for
		} // if
		return result;
	}

	@Override
	protected void onPreExecute() {
		if (!activity.scanningDialog.isShowing()) {
			activity.scanningDialog.show();
		}
	}
	
	
	
	@Override
	protected void onCancelled(Integer result) {
		// cancel is called from UI thread so that onPostExecute is 
		// never called. Call it from here to get the proper behavior. 
		Log.d("WsdScanAsyncTask","onCancelled");
		super.onCancelled(result);
		// An AsyncTask that has been cancelled never gets onPostExecute; a null result falls back
		// to CANCELED, so the dialogs are still dismissed and the user is told.
		onPostExecute(result != null ? result : PrintJob.CANCELED.ordinal());
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d("WsdScanAsyncTask","onPostExecute");
		if (activity.scanningDialog.isShowing()) {
			activity.scanningDialog.dismiss();
		}
		
		if (activity.cancelingDialog.isShowing()) {
			activity.cancelingDialog.dismiss();
		}
		// Resetting the static flag keeps the next scan from being cancelled on its first loop
		// check.
		if (MobileScanActivity.scanCancelled) { // check if escape key is pressed while progress dialogue box exists
			MobileScanActivity.scanCancelled = false;
		}
		// Result codes that only need a message are handled first. OK and NO_IMAGES_AVAILABLE open
		// the preview. CANCELED and JOB_CANCELLED get their own dialogs, and anything else gets
		// the generic message.
		HashMap<Integer,Integer> errorMessages = buildErrorMessageMap();		
		if (errorMessages.containsKey(result)) {
			showErrorDialog(activity.getString(errorMessages.get(result)));
		} else {
			HashSet<Integer> okResults = new HashSet<Integer>();
			okResults.add(PrintJob.OK.ordinal());
			okResults.add(PrintJob.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_NO_IMAGES_AVAILABLE.ordinal());
			if (okResults.contains(result)) {
				Intent i= new Intent(activity,PreviewActivity.class);
				activity.startActivity(i);
				activity.setUnspecifiedOrientation();
			} else {
				if (result == PrintJob.CANCELED.ordinal()) {					
					// With the default input source, a cancel only shows the message; otherwise
					// closing the dialog previews any pages fetched before the cancel.
					if(settings.isDefaultInputSource()){
						showErrorDialog(activity.getString(R.string.cancel_Scan));
					} else {
						activity.alertBuilder.setMessage(activity.getString(R.string.cancel_Scan)).setPositiveButton(R.string.dialog_Close, (dialog, id) -> {onPreviewIfPages(dialog, id);}).show();
					}
				} else if (result == PrintJob.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_CANCELLED.ordinal()) {
					activity.alertBuilder.setMessage(activity.getString(R.string.err_RetrieveImage_ClientErrorJobCancelled)).setPositiveButton(R.string.dialog_Close, (dialog, id) -> {onJobCancelledClosed(dialog, id);}).show();
				}
				else {
					showErrorDialog(activity.getString(R.string.err_MSG));
				}				
			}
		}
	}
	/**
	 * page > 1 means at least one earlier pass finished, so at least one image is on disk; a
	 * cancel on the first pass leaves page at 1 and opens nothing.
	 */
	private void onPreviewIfPages(DialogInterface dialog, int id) {
		if(page > 1){
			Intent i= new Intent(activity,PreviewActivity.class);
			activity.startActivity(i);
			activity.setUnspecifiedOrientation();
		}
	}
	
	/**
	 * Opens the preview with whatever pages were saved before the device reported the job
	 * cancelled, without checking the page count.
	 */
	private void onJobCancelledClosed(DialogInterface dialog, int id) {
		
			Intent i= new Intent(activity,PreviewActivity.class);
			activity.startActivity(i);
			activity.setUnspecifiedOrientation();
		
	}
	
	/** Handle button "Close" event for Dialog Box
	 *  Go back to source mobilescanActivity Screen
	 * */
	private void onDialogClosed(DialogInterface dialog, int id) {
		activity.setUnspecifiedOrientation();
	}

	/**
	 * Uses the activity's shared alertBuilder, so each call replaces the message set by the
	 * previous one; Close only restores unspecified orientation.
	 */
	private void showErrorDialog(String message) {
		activity.alertBuilder.setMessage(message);
		activity.alertBuilder.setPositiveButton(R.string.dialog_Close, (dialog, id) -> {onDialogClosed(dialog, id);}).show();
	}
	
	/**
	 * Results cross threads as ordinal() values, so any code comparing those integers must take
	 * them from this enum; reordering the constants changes every ordinal.
	 */
	public enum PrintJob {
		OK,
		CANCELED,
		
		ERROR_CREATE_SCAN_JOB_ADF_NO_PAPER, 
		ERROR_SCAN_NG,
		ERROR_MFP_IP,
		ERROR_OUT_OF_MEMORY,
		ERROR_CREATE_SCAN_JOB_NG,
		
		ERROR_CREATE_SCAN_JOB_SERVER_ERROR_NOT_ACCEPTING_JOBS,
		ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_FORMAT_NOT_SUPPORTED,
		ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_SCAN_IDENTIFIER,
		ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_DESTINATION_TOKEN,
		ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS,
		
		ERROR_RETRIEVE_IMAGE_NG,
		
		ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_ID_NOT_FOUND,
		ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_NO_IMAGES_AVAILABLE,
		ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_INVALID_JOB_TOKEN,
		ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_CANCELLED,
		
		ERROR_CANCEL_NG,
		ERROR_HTTP_STATUS_202,
		ERROR_HTTP_STATUS_401,
		ERROR_HTTP_STATUS_404,
		ERROR_HTTP_STATUS_500
	}
	
	/**
	 * Builder class for WS-D scan jobs.  Any object you don't set
	 * will be null and may result in a NullPointerException.  
	 */
	public static class Builder {
		private final MobileScanActivity activity;
		private ScanJobParameters scanParams;
		private CreateScanJobRequest createRequest;
		private String url;
		private String format;
		private String type;
		
		public Builder(final MobileScanActivity activity) {
			this.activity = activity;
		}
		
		public WsdScanTask build() {
			return new WsdScanTask(activity,scanParams,createRequest,url,format,type);
		}
		
		public Builder scanParams(final ScanJobParameters scanParams) {
			this.scanParams = scanParams;
			return this;
		}

		public Builder createRequest(final CreateScanJobRequest createRequest) {
			this.createRequest = createRequest;
			return this;
		}

		public Builder fileExtension(final String type) {
			this.type = type;
			return this;
		}

		public Builder format(final String format) {
			this.format = format;
			return this;
		}

		public Builder url(final String url) {
			this.url = url;
			return this;
		}
		
	}
	
	/**
	 * Maps result ordinals to string resource ids for outcomes that only need a message. OK,
	 * CANCELED, NO_IMAGES_AVAILABLE and JOB_CANCELLED are left out, because onPostExecute handles
	 * them with their own actions.
	 */
	private HashMap<Integer,Integer> buildErrorMessageMap() {

		HashMap<Integer,Integer> errorMessages = new HashMap<Integer,Integer>();
		errorMessages.put(PrintJob.ERROR_SCAN_NG.ordinal(), R.string.err_Scan_NG);
		errorMessages.put(PrintJob.ERROR_MFP_IP.ordinal(), R.string.err_MFP_IP);
		errorMessages.put(PrintJob.ERROR_OUT_OF_MEMORY.ordinal(), R.string.err_OUT_OF_MEMORY);
		errorMessages.put(PrintJob.ERROR_CREATE_SCAN_JOB_NG.ordinal(), R.string.err_CreateScanJob_NG);		
		
		errorMessages.put(PrintJob.ERROR_CREATE_SCAN_JOB_SERVER_ERROR_NOT_ACCEPTING_JOBS.ordinal(), R.string.err_CreateScanJob_ServerErrorNotAcceptingJobs);
		errorMessages.put(PrintJob.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_FORMAT_NOT_SUPPORTED.ordinal(), R.string.err_CreateScanJob_ClientErrorFormatNotSupported);
		errorMessages.put(PrintJob.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_SCAN_IDENTIFIER.ordinal(), R.string.err_CreateScanJob_ClientErrorInvalidScanIdentifier);
		errorMessages.put(PrintJob.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_DESTINATION_TOKEN.ordinal(), R.string.err_CreateScanJob_ClientErrorInvalidDestinationToken);
		errorMessages.put(PrintJob.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS.ordinal(), R.string.err_CreateScanJob_ClientErrorConflictingRequiredParameters);
		errorMessages.put(PrintJob.ERROR_CREATE_SCAN_JOB_ADF_NO_PAPER.ordinal(), R.string.err_ADF_NO_Paper);
		
		errorMessages.put(PrintJob.ERROR_RETRIEVE_IMAGE_NG.ordinal(), R.string.err_RetrieveImage_NG);		
		errorMessages.put(PrintJob.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_ID_NOT_FOUND.ordinal(), R.string.err_RetrieveImage_ClientErrorJobIdNotFound);
		errorMessages.put(PrintJob.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_INVALID_JOB_TOKEN.ordinal(), R.string.err_RetrieveImage_ClientErrorInvalidJobToken);
		errorMessages.put(PrintJob.ERROR_CANCEL_NG.ordinal(), R.string.cancel_Scan);
		
		errorMessages.put(PrintJob.ERROR_HTTP_STATUS_202.ordinal(), R.string.err_wsd_accepted);
		errorMessages.put(PrintJob.ERROR_HTTP_STATUS_401.ordinal(), R.string.err_wsd_unsupported);
		errorMessages.put(PrintJob.ERROR_HTTP_STATUS_404.ordinal(), R.string.err_wsd_Not_Found);
		errorMessages.put(PrintJob.ERROR_HTTP_STATUS_500.ordinal(), R.string.err_wsd_Internal_Server_Error);
		
		return errorMessages;
	}
	
	/**
	 * Chooses the conversion by substring match on the scan format. Uncompressed single TIFF goes
	 * to convertTiff, and JPEG-in-TIFF is converted in place with no status checked. DIB or JFIF
	 * with PNG output is re-encoded as PNG. Any other combination leaves the downloaded file
	 * untouched and returns OK.
	 */
	private PrintJob convertImage(String fname){
		if (format.contains("tiff-single-uncompressed")) { // check scanned tiff format
                        return convertTiff(fname);
		} else if(format.contains("tiff-single-jpeg-tn2")){ // converting scanned tiff-jpeg format to jpg format
			TiffToJpgConverter tiffToJpgConv = new TiffToJpgConverter();
			tiffToJpgConv.convertToJpg(fname);
		} else if(type.equals("PNG") && (format.contains("dib") || format.contains("jfif"))){ // converting scanned BMP or JPEG file format to PNG format
			String filename = activity.getString(R.string.scanned_image_file_prefix) + String.format("-%03d", page);
			// Rebuilds the page's base name with a .png suffix, e.g. page 2 becomes the prefix
			// plus "-002.png" in the cache directory.
			final String filepath = MyApplication.getCacheDirectory().getAbsolutePath() + "/" + filename + ".png";
			Bitmap bitmap = BitmapFactory.decodeFile(fname);
			if(bitmap != null) {				
				try (FileOutputStream out = new FileOutputStream(filepath)) {
				    // Bitmap.compress ignores the quality value for lossless PNG; a false return
				    // means encoding failed.
				    if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)){
				    	return PrintJob.ERROR_SCAN_NG;
				    };
				} catch (IOException e) {
				    e.printStackTrace();
				    return PrintJob.ERROR_SCAN_NG;
				} finally {
				    // The downloaded source is deleted whether encoding succeeded or failed, so on
				    // success only the PNG remains.
				    new File(fname).delete();
				}			
			} else {
				return PrintJob.ERROR_SCAN_NG;
			}
			
		}
		return PrintJob.OK;
		}
		

	/**
	 * Validates the downloaded TIFF before anything else. The TIFF is kept only when TIFF output
	 * was requested. For PNG output, the method encodes a sibling file whose name has its last
	 * three characters replaced by "bmp", so a name ending in "tif" is read as one ending in
	 * "bmp".
	 */
	private PrintJob convertTiff(final String fname) {

		TiffValidator check = new TiffValidator();  // checking validity of scanned tiff format
		boolean valid = check.isValid(fname);
		
		if (!type.equals("TIFF")) { // the scanned file is only kept when TIFF output is requested
			   new File(fname).delete();
		    }
		if(!valid){
			PrintJob status;					
			// For ADF scans an invalid page cancels the whole job so no further pages are fed; the
			// method still returns ERROR_SCAN_NG whatever the cancel returns.
			if(scanParams.getInputSource().equals("ADF")){ // for adf, sending cancel job to avoid further pages					
					final SoapClient client = new SoapClient(url);
					status = cancelJob(client, response.getJobId());
					if(status == PrintJob.CANCELED){
						new File(fname).delete();
					}					
			} 
			return PrintJob.ERROR_SCAN_NG;
		} else if(type.equals("PNG")){ // converting TIFF to PNG
			String fname1 = fname.substring(0,fname.length()-3)+"bmp";
			String newFilePath = fname.substring(0,fname.length()-3)+"png";
			// Decoding returns null when the bmp sibling is missing or unreadable, which is
			// reported as ERROR_SCAN_NG.
			Bitmap bitmap = BitmapFactory.decodeFile(fname1, null);
			
			if(bitmap != null){	
				try (FileOutputStream out = new FileOutputStream(newFilePath)) {
				    if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)){
				    	return PrintJob.ERROR_SCAN_NG;
				    };
				} catch (IOException e) {
				    e.printStackTrace();
				    return PrintJob.ERROR_SCAN_NG;
				} finally {
				    new File(fname).delete();
				}
				
			} else {

				return PrintJob.ERROR_SCAN_NG;
			}
		} 
		
		return PrintJob.OK;
	}

	/**
	 * Uses the response headers to parse the RetrieveImage body, then writes the image bytes to
	 * fname, replacing any existing file. Non-OK statuses go through mapRetrieveError, and an
	 * IOException propagates to retrieveImage.
	 */
	protected PrintJob handleImageResponse(HttpConnection connection, String fname) throws IOException {
		ContentTypeParser parser = new ContentTypeParser(connection.getHeaderFields());
		RetrieveImageResponse response = new RetrieveImageResponse(parser,connection.getInputStream());
		RetrieveImageResponse.ResponseStatus status = response.readResponse();
		if (status != RetrieveImageResponse.ResponseStatus.OK) {
			return mapRetrieveError(status);
		}
		writeFile(new File(fname), response.getImageData());
		return PrintJob.OK;
	}

	public WsdScanTask(MobileScanActivity activity,
			final ScanJobParameters scanParams,
			final CreateScanJobRequest createRequest,
			final String url,
			final String format,
			final String type) {
		this.activity = activity;
		this.scanParams = scanParams;
		this.createRequest = createRequest;
		this.url = url;
		this.format = format;
		this.type = type;
		// The preferences object is only read in onPostExecute, to decide how a cancellation is
		// reported.
		this.settings = new ScanPreferences(activity);
	}

	/**
	 * Posts a CancelJob request for jobId. HTTP 200 with no "/fault" in the body gives CANCELED,
	 * while 200 with that case-sensitive substring gives CANCEL_NG. 202, 401, 404 and 500 give
	 * their HTTP statuses. Any other code, or any I/O failure, gives CANCEL_NG.
	 */
	protected PrintJob cancelJob(final SoapClient client, final String jobId){
		CancelJobRequest cancelReq = new CancelJobRequest(url,jobId);		
		HttpConnection connection;
		try {
			connection = client.postBytes(cancelReq.getXml().getBytes());
		} catch (IOException e1) {
			e1.printStackTrace();
			return PrintJob.ERROR_CANCEL_NG;
		}
		try {
			connection.connect();
			
			if (connection.getResponseCode() == 200) {
				StringBuilder sb = new StringBuilder();
				 try (InputStreamReader r = new InputStreamReader(connection.getInputStream());
						 BufferedReader reader = new BufferedReader(r)) {				  
				    String line;
				    while ((line = reader.readLine()) != null) {
				      // Lines are appended without separators, so the body is searched as one
				      // joined string.
				      sb.append(line);
				    }				 
				  } catch (IOException e) {
					e.printStackTrace();
					return PrintJob.ERROR_CANCEL_NG;
				}
				String response = sb.toString();
				if(response.contains("/fault")){
					return PrintJob.ERROR_CANCEL_NG;
				}
				return PrintJob.CANCELED;
			} else {
				Map<Integer,PrintJob> errors = new HashMap<Integer,PrintJob>();
				errors.put(202,PrintJob.ERROR_HTTP_STATUS_202);
				errors.put(401,PrintJob.ERROR_HTTP_STATUS_401);
				errors.put(404,PrintJob.ERROR_HTTP_STATUS_404);
				errors.put(500,PrintJob.ERROR_HTTP_STATUS_500);
				if (errors.containsKey(connection.getResponseCode())) {
					return errors.get(connection.getResponseCode());
				} else {
					return PrintJob.ERROR_CANCEL_NG;
				}
			}
			
		} catch (IOException e){
			e.printStackTrace();
			return PrintJob.ERROR_CANCEL_NG;
		} finally {
			// Runs on every path after the connection was obtained, including the early returns
			// above.
			connection.disconnect();
		}

	}
	/**
	 * Maps 202, 401, 404 and 500 to their own statuses; any other code, e.g. 403, is reported as
	 * ERROR_MFP_IP.
	 */
	protected PrintJob mapHttpStatus(int status) {
		Map<Integer,PrintJob> errors = new HashMap<Integer,PrintJob>();
		errors.put(202,PrintJob.ERROR_HTTP_STATUS_202);
		errors.put(401,PrintJob.ERROR_HTTP_STATUS_401);
		errors.put(404,PrintJob.ERROR_HTTP_STATUS_404);
		errors.put(500,PrintJob.ERROR_HTTP_STATUS_500);
		if (errors.containsKey(status)) {
			return errors.get(status);
		} else {
			return PrintJob.ERROR_MFP_IP;
		}
	}
	
	/**
	 * Posts the create-job XML. A failure to post or connect, or an IOException while reading the
	 * reply, gives ERROR_MFP_IP. A non-200 code goes through mapHttpStatus, and a 200 reply is
	 * parsed, which stores the job details in `response`.
	 */
	protected PrintJob createScanJob(final SoapClient client) {
		HttpConnection connection;
		try {
			connection = client.postText(createRequest.getXml());
		} catch (IOException e) {
			e.printStackTrace();
			return PrintJob.ERROR_MFP_IP;
		}
		try {
			connection.connect();
			if (connection.getResponseCode() != 200) {
				return mapHttpStatus(connection.getResponseCode());
			} else {
				return parseCreateJobResponse(connection);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return PrintJob.ERROR_MFP_IP;
		} finally {
			connection.disconnect();
	    }
	}

	protected PrintJob parseCreateJobResponse(HttpConnection connection) throws IOException {
		StringBuilder sb = new StringBuilder();
		 try (InputStreamReader r = new InputStreamReader(connection.getInputStream());
				 BufferedReader reader = new BufferedReader(r)) {
			  
		    String line;
		    while ((line = reader.readLine()) != null) {
		      sb.append(line);
		    }
		 
		  }
		// Stored before the fault check, so `response` is non-null after any 200 reply, even a
		// fault.
		this.response = new ScanResponseParser(sb.toString());
		if (response.isFault()) {
			return mapCreateJobError(response);
		} else if (!response.parseJobInfo()) {
			return PrintJob.ERROR_CREATE_SCAN_JOB_NG;
		} else {
			return PrintJob.OK;		
		}
	}

	protected PrintJob mapCreateJobError(final ScanResponseParser response) {
		Map<CreateJobStatus,PrintJob> errors = new HashMap<CreateJobStatus,PrintJob>();
		errors.put(CreateJobStatus.SERVER_ERROR_NOT_ACCEPTING_JOBS, PrintJob.ERROR_CREATE_SCAN_JOB_SERVER_ERROR_NOT_ACCEPTING_JOBS);
		errors.put(CreateJobStatus.CLIENT_ERROR_FORMAT_NOT_SUPPORTED, PrintJob.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_FORMAT_NOT_SUPPORTED);
		errors.put(CreateJobStatus.CLIENT_ERROR_INVALID_SCAN_IDENTIFIER, PrintJob.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_SCAN_IDENTIFIER);
		errors.put(CreateJobStatus.CLIENT_ERROR_INVALID_DESTINATION_TOKEN, PrintJob.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_DESTINATION_TOKEN);
		errors.put(CreateJobStatus.CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS, PrintJob.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS);
		// The INVALID_ARGS fault is shown to the user as an empty ADF; any status not listed falls
		// back to ERROR_CREATE_SCAN_JOB_NG.
		errors.put(CreateJobStatus.INVALID_ARGS, PrintJob.ERROR_CREATE_SCAN_JOB_ADF_NO_PAPER);
		
		if (errors.containsKey(response.getStatus())) {
			return errors.get(response.getStatus());
		} else {
			return PrintJob.ERROR_CREATE_SCAN_JOB_NG;
		}
	}

	/**
	 * Creates or truncates the file and writes all bytes; the stream is closed even if the write
	 * throws.
	 */
	protected void writeFile(File file, byte[] data) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file);) {
			fos.write(data);
		}
	}
	
	/**
	 * Statuses not listed here, such as any new ones from the parser, become
	 * ERROR_RETRIEVE_IMAGE_NG.
	 */
	protected PrintJob mapRetrieveError(RetrieveImageResponse.ResponseStatus status) {
		Map<RetrieveImageResponse.ResponseStatus,PrintJob> errors = 
			new HashMap<RetrieveImageResponse.ResponseStatus,PrintJob>();
		errors.put(RetrieveImageResponse.ResponseStatus.CLIENT_ERROR_NO_IMAGES_AVAILABLE,
				PrintJob.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_NO_IMAGES_AVAILABLE);
		errors.put(RetrieveImageResponse.ResponseStatus.CLIENT_ERROR_JOB_ID_NOT_FOUND,
				PrintJob.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_ID_NOT_FOUND);
		errors.put(RetrieveImageResponse.ResponseStatus.CLIENT_ERROR_INVALID_JOB_TOKEN,
				PrintJob.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_INVALID_JOB_TOKEN);	
		errors.put(RetrieveImageResponse.ResponseStatus.CLIENT_ERROR_JOB_CANCELLED,
				PrintJob.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_CANCELLED);	
		
		if (errors.containsKey(status)) {
			return errors.get(status);
		} else {
			return PrintJob.ERROR_RETRIEVE_IMAGE_NG;
		}
	}

	/**
	 * Builds the request from the create request's from-address and the job id and token in
	 * `response`, then posts it as a compressed body. A non-200 code goes through mapHttpStatus,
	 * so an unlisted code gives ERROR_MFP_IP rather than a retrieval error. I/O failures give
	 * ERROR_RETRIEVE_IMAGE_NG.
	 */
	protected PrintJob retrieveImage(final SoapClient client, final String fname) {

		String fromAddress = createRequest.getFromAddress();
		String jobId = response.getJobId();
		String jobToken = response.getJobToken();
		RetrieveImageRequest req1 = new RetrieveImageRequest(url, fromAddress, jobId, jobToken);
		HttpConnection connection;
		try {
			connection = client.postCompressed(req1.getXml().getBytes());
		} catch (IOException e1) {
			e1.printStackTrace();
			return PrintJob.ERROR_RETRIEVE_IMAGE_NG;
		}

		try {
			connection.connect();
			if (connection.getResponseCode() != 200) {
				return mapHttpStatus(connection.getResponseCode());
			} else {
				return handleImageResponse(connection,fname);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return PrintJob.ERROR_RETRIEVE_IMAGE_NG;
		} finally {
			connection.disconnect();
	    }
	}
}
