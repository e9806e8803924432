/*
 * Runs one scan job against the device at url on a background thread, then reports the outcome on
 * the UI thread. doInBackground sends CreateScanJob and then loops over pages, retrieving each
 * image into the cache directory and converting it to the chosen file format. The loop ends on a
 * single-pass source, on any error, or on cancellation, which sends CancelJob.
 * createScanJobResponse is filled by the create step and read by the retrieve and cancel steps, so
 * the create step must succeed first. Each outcome is returned as a ResultCode ordinal, and
 * onPostExecute turns it into an error dialog, the preview screen or a cancel message.
 */
package com.velnofen.mobileprint.scanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.HttpURLConnectionWrapperFactory;
import com.velnofen.mobileprint.model.MyApplication;
import com.velnofen.mobileprint.model.repository.ScanSettingRepository;
import com.velnofen.mobileprint.model.repository.ScanSettingRepositoryInterface;
import http.HttpConnection;
import com.velnofen.mobileprint.scanner.xml.soap.CancelJob;
import com.velnofen.mobileprint.scanner.xml.soap.CreateScanJob;
import com.velnofen.mobileprint.scanner.xml.soap.CreateScanJobData;
import com.velnofen.mobileprint.scanner.xml.soap.CreateScanJobResponse;
import com.velnofen.mobileprint.scanner.xml.soap.RetrieveImageRequest;
import com.velnofen.mobileprint.scanner.xml.soap.RetrieveImageResponse;
import com.velnofen.mobileprint.wsdseach.RetrieveImageResponseHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The Integer result carried through AsyncTask is always a ResultCode ordinal, never a raw HTTP
 * status.
 */
class WsdScanAsyncTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "WsdScanAsyncTask";

    private final MobileScanActivity mActivity;
    private final CreateScanJobData createScanJobData;
    private final CreateScanJob createScanJobRequest;
    private final String url;
    private final String scanFormat;
    private final String fileFormat;

    /**
     * Null until onCreateScanJobRequestSuccess runs; requestRetrieveImage and cancelJobSend
     * dereference it, so they may only run after a create request got an HTTP 200.
     */
    private CreateScanJobResponse createScanJobResponse;

    private final ScanSettingRepositoryInterface repository;

    /**
     * One-based page counter, shared by the page loop, the PNG naming in outputImage and the
     * cancel dialog. If cancellation is seen after page 1 was saved, the loop has already advanced
     * it to 2, so page>1 means at least one page exists.
     */
    private int page;

    /**
     * Values cross from doInBackground to onPostExecute as ordinals, so both sides recompute
     * ordinal() from this enum. Reordering constants changes the numbers but keeps this class
     * consistent.
     */
    public enum ResultCode {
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
        ERROR_HTTP_STATUS_500,
    }

    public WsdScanAsyncTask(MobileScanActivity activity, CreateScanJobData createScanJobData, CreateScanJob createScanJobRequest,
                          String url, String scanFormat, String fileFormat) {
        this.mActivity = activity;
        this.createScanJobData = createScanJobData;
        this.createScanJobRequest = createScanJobRequest;
        this.url = url;
        this.scanFormat = scanFormat;
        this.fileFormat = fileFormat;
        // The repository is read only in onPostExecute, to tell flatbed from other sources when
        // showing the cancel message.
        repository = new ScanSettingRepository(activity);
    }

    /**
     * create() passes every field through as set, including nulls. doInBackground dereferences the
     * request, the job data, scanFormat and fileFormat, so all setters need non-null values.
     */
    public static class Builder {
        private final MobileScanActivity activity;

        private String url;
        private CreateScanJobData createScanJobData;
        private CreateScanJob createScanJobRequest;
        private String scanFormat;
        private String fileFormat;

        public Builder(MobileScanActivity activity) {
            this.activity = activity;
        }

        public WsdScanAsyncTask.Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public WsdScanAsyncTask.Builder setCreateScanJobData(CreateScanJobData createScanJobData) {
            this.createScanJobData = createScanJobData;
            return this;
        }

        public WsdScanAsyncTask.Builder setCreateScanJobRequest(CreateScanJob createScanJobRequest) {
            this.createScanJobRequest = createScanJobRequest;
            return this;
        }

        public WsdScanAsyncTask.Builder setScanFormat(String scanFormat) {
            this.scanFormat = scanFormat;
            return this;
        }

        public WsdScanAsyncTask.Builder setFileFormat(String fileFormat) {
            this.fileFormat = fileFormat;
            return this;
        }

        public WsdScanAsyncTask create() {
            return new WsdScanAsyncTask(
                    activity,
                    createScanJobData,
                    createScanJobRequest,
                    url,
                    scanFormat,
                    fileFormat);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; onPostExecute dismisses the same dialog.
        if (!mActivity.profileDialog.isShowing()) mActivity.profileDialog.show();
    }

    /**
     * The body is read line by line and joined with no separators, so the newlines are dropped
     * before parsing. The response is kept in the field even when it is a fault. A fault is mapped
     * to a specific code, and a non-fault body that fails parse() becomes
     * ERROR_CREATE_SCAN_JOB_NG.
     */
    protected ResultCode onCreateScanJobRequestSuccess(final HttpConnection conn) throws IOException {
        final StringBuilder sb = new StringBuilder();
        try (final InputStreamReader isr = new InputStreamReader(conn.getInputStream());
             final BufferedReader reader = new BufferedReader(isr)) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }

        createScanJobResponse = new CreateScanJobResponse(sb.toString());

        if (createScanJobResponse.isFault()) {
            return getResultCodeByCreateScanJobResponse(createScanJobResponse);
        } else {
            return createScanJobResponse.parse() ?
                    ResultCode.OK : ResultCode.ERROR_CREATE_SCAN_JOB_NG;
        }
    }

    // HTTPステータスをResultCodeに変換
    protected ResultCode convertTaskResultCode(int ret) {
        // Called only for non-200 statuses. Only 202, 401, 404 and 500 get their own codes; any
        // other status, for example 403, is reported as ERROR_MFP_IP.
        HashMap<Integer, ResultCode> statusResultList = new HashMap<>();
        statusResultList.put(HttpURLConnection.HTTP_ACCEPTED, ResultCode.ERROR_HTTP_STATUS_202);
        statusResultList.put(HttpURLConnection.HTTP_UNAUTHORIZED, ResultCode.ERROR_HTTP_STATUS_401);
        statusResultList.put(HttpURLConnection.HTTP_NOT_FOUND, ResultCode.ERROR_HTTP_STATUS_404);
        statusResultList.put(HttpURLConnection.HTTP_INTERNAL_ERROR, ResultCode.ERROR_HTTP_STATUS_500);
        if (statusResultList.containsKey(ret)) return statusResultList.get(ret);
        return ResultCode.ERROR_MFP_IP;
    }

    /**
     * Maps SOAP fault codes to task codes; INVALID_ARGS is reported as
     * ERROR_CREATE_SCAN_JOB_ADF_NO_PAPER. Any fault code not in the table gives
     * ERROR_CREATE_SCAN_JOB_NG.
     */
    protected ResultCode getResultCodeByCreateScanJobResponse(CreateScanJobResponse resp) {
        HashMap<CreateScanJobResponse.ResultCode, ResultCode> faultResultList = new HashMap<>();
        faultResultList.put(CreateScanJobResponse.ResultCode.SERVER_ERROR_NOT_ACCEPTING_JOBS, ResultCode.ERROR_CREATE_SCAN_JOB_SERVER_ERROR_NOT_ACCEPTING_JOBS);
        faultResultList.put(CreateScanJobResponse.ResultCode.CLIENT_ERROR_FORMAT_NOT_SUPPORTED, ResultCode.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_FORMAT_NOT_SUPPORTED);
        faultResultList.put(CreateScanJobResponse.ResultCode.CLIENT_ERROR_INVALID_SCAN_IDENTIFIER, ResultCode.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_SCAN_IDENTIFIER);
        faultResultList.put(CreateScanJobResponse.ResultCode.CLIENT_ERROR_INVALID_DESTINATION_TOKEN, ResultCode.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_DESTINATION_TOKEN);
        faultResultList.put(CreateScanJobResponse.ResultCode.CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS, ResultCode.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS);
        faultResultList.put(CreateScanJobResponse.ResultCode.INVALID_ARGS, ResultCode.ERROR_CREATE_SCAN_JOB_ADF_NO_PAPER);

        if (faultResultList.containsKey(resp.getResultCode()))
            return faultResultList.get(resp.getResultCode());

        return ResultCode.ERROR_CREATE_SCAN_JOB_NG;
    }

    /**
     * CLIENT_ERROR_NO_IMAGES_AVAILABLE maps to an error code here, but onPostExecute counts that
     * code as success. For a multi-page source it is how the page loop ends normally.
     */
    protected ResultCode getResultCodeByRetrieveImageResponse(RetrieveImageResponse.ResultCode resultCode) {
        HashMap<RetrieveImageResponse.ResultCode, ResultCode> faultResultList = new HashMap<>();
        faultResultList.put(RetrieveImageResponse.ResultCode.CLIENT_ERROR_NO_IMAGES_AVAILABLE, ResultCode.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_NO_IMAGES_AVAILABLE);
        faultResultList.put(RetrieveImageResponse.ResultCode.CLIENT_ERROR_JOB_ID_NOT_FOUND, ResultCode.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_ID_NOT_FOUND);
        faultResultList.put(RetrieveImageResponse.ResultCode.CLIENT_ERROR_INVALID_JOB_TOKEN, ResultCode.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_INVALID_JOB_TOKEN);
        faultResultList.put(RetrieveImageResponse.ResultCode.CLIENT_ERROR_JOB_CANCELLED, ResultCode.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_CANCELLED);

        if (faultResultList.containsKey(resultCode))
            return faultResultList.get(resultCode);

        return ResultCode.ERROR_RETRIEVE_IMAGE_NG;
    }

    /**
     * A failure to build the connection, any IOException while exchanging data, and unmapped
     * statuses all surface as ERROR_MFP_IP. The finally block disconnects on every path once a
     * connection exists.
     */
    protected ResultCode requestCreateScanJob(HttpURLConnectionWrapperFactory connFactory) {
        HttpConnection conn;
        try {
            conn = connFactory.createCreatScanJobConnection(createScanJobRequest.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.ERROR_MFP_IP;
        }

        try {
            conn.connect();
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) return convertTaskResultCode(conn.getResponseCode());
            return onCreateScanJobRequestSuccess(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.ERROR_MFP_IP;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The header fields and the body stream go together into RetrieveImageResponse. Only a parse
     * result of OK writes the image bytes to filename; every other result is mapped without
     * touching the file.
     */
    protected ResultCode onRetrieveImageRequestSuccess(HttpConnection conn,
                                                       String filename) throws IOException {
        RetrieveImageResponseHeader httpResponseHeader =
                new RetrieveImageResponseHeader(conn.getHeaderFields());
        RetrieveImageResponse retrieveImageResponse =
                new RetrieveImageResponse(httpResponseHeader, conn.getInputStream());

        RetrieveImageResponse.ResultCode retrieveImageResponseRes = retrieveImageResponse.parse();
        if (retrieveImageResponseRes == RetrieveImageResponse.ResultCode.OK) {
            File file = new File(filename);
            writeFile(file, retrieveImageResponse.getImageBytes());
            return ResultCode.OK;
        } else {
            return getResultCodeByRetrieveImageResponse(retrieveImageResponseRes);
        }
    }

    /**
     * The request is built from the device UUID in the create request and the job id and token
     * from the create response. Here, I/O failures become ERROR_RETRIEVE_IMAGE_NG instead of
     * ERROR_MFP_IP.
     */
    protected ResultCode requestRetrieveImage(HttpURLConnectionWrapperFactory connFactory,
                                              String filename) {
        final String device_address = createScanJobRequest.getFromAddressUUID();
        final String jobId = createScanJobResponse.getJobId();
        final String jobToken = createScanJobResponse.getJobToken();
        RetrieveImageRequest retrieveImageRequest =
                new RetrieveImageRequest(url, device_address, jobId, jobToken);

        HttpConnection conn;
        try {
            conn = connFactory.createRetriveImageConnection(retrieveImageRequest.getMessage().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.ERROR_RETRIEVE_IMAGE_NG;
        }

        try {
            conn.connect();
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) return convertTaskResultCode(conn.getResponseCode());
            return onRetrieveImageRequestSuccess(conn, filename);
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.ERROR_RETRIEVE_IMAGE_NG;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Uses its own status table: 202, 401, 404 and 500 map as in convertTaskResultCode, but any
     * other non-200 status gives ERROR_CANCEL_NG instead of ERROR_MFP_IP.
     */
    protected ResultCode cancelJobSend(HttpURLConnectionWrapperFactory connFactory,
                                       String jobId){
        final CancelJob cancelJobRequest = new CancelJob(url, jobId);

        HttpConnection conn;
        try {
            conn = connFactory.createCancelJobConnection(
                    cancelJobRequest.getMessage().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.ERROR_CANCEL_NG;
        }

        try {
            conn.connect();
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                HashMap<Integer, ResultCode> statusResultList = new HashMap<>();
                statusResultList.put(HttpURLConnection.HTTP_ACCEPTED, ResultCode.ERROR_HTTP_STATUS_202);
                statusResultList.put(HttpURLConnection.HTTP_UNAUTHORIZED, ResultCode.ERROR_HTTP_STATUS_401);
                statusResultList.put(HttpURLConnection.HTTP_NOT_FOUND, ResultCode.ERROR_HTTP_STATUS_404);
                statusResultList.put(HttpURLConnection.HTTP_INTERNAL_ERROR, ResultCode.ERROR_HTTP_STATUS_500);
                if (statusResultList.containsKey(conn.getResponseCode())) return statusResultList.get(conn.getResponseCode());
                return ResultCode.ERROR_CANCEL_NG;
            }


            StringBuilder sb = new StringBuilder();
            try (InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                 BufferedReader reader = new BufferedReader(isr)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }

            // This is a case-sensitive substring test on the joined body. Any occurrence of
            // "/fault" counts as a failed cancel, and any other 200 body counts as CANCELED.
            return sb.toString().contains("/fault") ? ResultCode.ERROR_CANCEL_NG : ResultCode.CANCELED;
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.ERROR_CANCEL_NG;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * FileOutputStream creates or truncates the file, so re-scanning a page number replaces the
     * earlier image. Exceptions propagate to requestRetrieveImage, which reports them as
     * ERROR_RETRIEVE_IMAGE_NG.
     */
    protected void writeFile(File file, byte[] buffer) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(buffer);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Log.d(TAG, "doInBackground");
        // Create scan job
        HttpURLConnectionWrapperFactory connFactory =
                new HttpURLConnectionWrapperFactory(url);

        // A failed create returns before any page request and sends no CancelJob, because no job
        // id exists yet.
        ResultCode res = requestCreateScanJob(connFactory);
        if (res != ResultCode.OK) {
            return res.ordinal();
        }

        // Both stop conditions are checked before each page: AsyncTask cancellation and the
        // activity's static cancel flag, which onPostExecute resets.
        for (page = 1; !isCancelled() && !MobileScanActivity.sCancelFlag; ++page) {
            // %03d pads to at least three digits: page 7 gives "-007", page 12 gives "-012", and
            // page 1000 gives "-1000".
            String filePrefix = mActivity.getString(R.string.scanned_image_file_prefix) + String.format("-%03d", page);
            String filename = MyApplication.getCachedDir().getAbsolutePath() + "/" + filePrefix + mActivity.fileExtension;
            // Retrieve image
            res = requestRetrieveImage(connFactory, filename);
            // Any non-OK result ends the task at once with no CancelJob, including the no-images
            // code that onPostExecute treats as a finished scan.
            if (res != ResultCode.OK) {
                return res.ordinal();
            }

            // Out putImage
            try {
                // Catching Throwable means any failure in conversion, including OutOfMemoryError
                // from decoding a bitmap, is reported as ERROR_OUT_OF_MEMORY.
                res = outputImage(filename);
                if (res != ResultCode.OK) {
                    return res.ordinal();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return ResultCode.ERROR_OUT_OF_MEMORY.ordinal();
            }

            // flatbed か TIFF(multi) は1回でcomplete
            if (createScanJobData.getInputSource().equals("Platen") || scanFormat.equals("tiff-multi-uncompressed")) {
                // Returning here, rather than leaving the loop, skips the CancelJob request that
                // follows the loop.
                return ResultCode.OK.ordinal();
            }
        }

        // キャンセルに合わせて、CancelJobを送信
        res = cancelJobSend(connFactory, createScanJobResponse.getJobId());

        // Reached only when a stop condition ended the loop, so the result is CANCELED,
        // ERROR_CANCEL_NG or one of the HTTP status codes.
        return res.ordinal();
    }

    /**
     * Converts the retrieved TIFF through TiffToBmpConversion and, for PNG output, re-encodes the
     * BMP as PNG. A false result from getBmpFile gives ERROR_SCAN_NG.
     */
    private ResultCode outputTiffSingleUncompressed(String filename) {
        // BMP出力
        TiffToBmpConversion tiffToBMP = new TiffToBmpConversion();
        boolean isBMP = tiffToBMP.getBmpFile(filename);

        // The TIFF is deleted unless TIFF is the chosen file format, and this happens before the
        // conversion result is checked.
        if (!fileFormat.equals("TIFF")) new File(filename).delete();

        if (!isBMP) {
            // ADFの場合、CancelJobを送信
            if (createScanJobData.getInputSource().equals("ADF")) {
                HttpURLConnectionWrapperFactory connFactory =
                        new HttpURLConnectionWrapperFactory(url);
                ResultCode res = cancelJobSend(connFactory, createScanJobResponse.getJobId());
                if (res == ResultCode.CANCELED) new File(filename).delete();
            }
            return ResultCode.ERROR_SCAN_NG;
        }

        if (fileFormat.equals("PNG")) {
            // BMPをPNG変換
            String bmpFilename = filename.substring(0, filename.length() - 3) + "bmp";
            String pngFilename = filename.substring(0, filename.length() - 3) + "png";

            // A null bitmap means the BMP could not be decoded and is reported as a scan failure.
            Bitmap bitmap = BitmapFactory.decodeFile(bmpFilename, null);
            if (bitmap == null) {
                return ResultCode.ERROR_SCAN_NG;
            }

            try (FileOutputStream stream = new FileOutputStream(pngFilename)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    return ResultCode.ERROR_SCAN_NG;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return ResultCode.ERROR_SCAN_NG;
            } finally {
                // The retrieved file is deleted on every path out of the PNG step, even when
                // compress fails; the BMP is left in place.
                new File(filename).delete();
            }
        }
        return ResultCode.OK;
    }

    /**
     * The format is chosen by substring test on scanFormat, and the uncompressed single TIFF check
     * runs first. Any combination not matched below leaves the retrieved file as it is and returns
     * OK.
     */
    private ResultCode outputImage(String filename) {
        ResultCode res;
        if (scanFormat.contains("tiff-single-uncompressed")) {
            // BMP出力
            res = outputTiffSingleUncompressed(filename);
            return res;
        }

        if (scanFormat.contains("tiff-single-jpeg-tn2")) {
            // JPG出力
            final TiffToJpgConversion tiffToJPG = new TiffToJpgConversion();
            tiffToJPG.getJpgFile(filename);
        } else if ((fileFormat.equals("PNG")) && (scanFormat.contains("dib") || scanFormat.contains("jfif"))) {
            // DIB/JFIF, 設定：PNG変換
            String filePrefix = mActivity.getString(R.string.scanned_image_file_prefix) + String.format("-%03d", page);
            // The PNG name is rebuilt from the prefix and the page field instead of from filename.
            // It matches filename only in prefix and page number.
            String pngFilename = MyApplication.getCachedDir().getAbsolutePath() + "/" + filePrefix + ".png";

            // Decoding with default options loads the full image, so a large scan can throw
            // OutOfMemoryError, which doInBackground catches.
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            if (bitmap == null) {
                return ResultCode.ERROR_SCAN_NG;
            }

            try (FileOutputStream stream = new FileOutputStream(pngFilename)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    return ResultCode.ERROR_SCAN_NG;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return ResultCode.ERROR_SCAN_NG;
            } finally {
                // The source DIB/JFIF file is deleted whether or not the PNG was written.
                new File(filename).delete();
            }
        }

        return ResultCode.OK;
    }

    @Override
    protected void onCancelled(Integer result) {
        // AsyncTask calls onCancelled instead of onPostExecute after cancel(). Forwarding the
        // result still dismisses the dialogs and shows the outcome.
        Log.d(TAG, "onCancelled");
        super.onCancelled(result);
        onPostExecute(result);
    }

    // 非同期処理結果（エラーコード）で終了
    @Override
    protected void onPostExecute(Integer result) {
        Log.d(TAG, "onPostExecute");

        if (mActivity.profileDialog.isShowing()) mActivity.profileDialog.dismiss();
        if (mActivity.progressDialog.isShowing()) mActivity.progressDialog.dismiss();

        // Clearing the static flag keeps the next scan's page loop from stopping before its first
        // page.
        if (MobileScanActivity.sCancelFlag) MobileScanActivity.sCancelFlag = false;

        HashMap<Integer, Integer> result_list = createErrorMessageHashMap();

        // The error table is checked first. Only OK, CANCELED, the no-images code and the
        // job-cancelled code are left out of it, and these four reach the branches below.
        if (result_list.containsKey(result)) {
            // エラー用エラーメッセージ
            startDialog(mActivity.getString(result_list.get(result)));
        } else {
            Set<Integer> ok_list = new HashSet<>();
            ok_list.add(ResultCode.OK.ordinal());
            // With a multi-page source the scan ends when the device reports no more images, so
            // this code opens the preview like OK does.
            ok_list.add(ResultCode.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_NO_IMAGES_AVAILABLE.ordinal());
            if (ok_list.contains(result)) {
                // Scan成功：プレビュー画面へ
                Intent intent = new Intent(mActivity, PreviewActivity.class);
                mActivity.startActivity(intent);
                mActivity.unlockScreenOrientation();

            } else if (result == ResultCode.CANCELED.ordinal()) {
                // キャンセル用メッセージ
                if (repository.isFlatBed()){
                    startDialog(mActivity.getString(R.string.cancel_Scan));
                }
                else {
                    // For a non-flatbed source, Close opens the preview only when page>1, that is,
                    // when at least one page was saved before cancellation.
                    mActivity.aleatErrorNotification.setMessage(mActivity.getString(R.string.cancel_Scan));
                    mActivity.aleatErrorNotification.setPositiveButton(R.string.dialog_Close, (dialogInterface, i) -> {
                        // 取得済みページがあればプレビュー画面へ
                        if(page>1){
                            Intent intent = new Intent(mActivity, PreviewActivity.class);
                            mActivity.startActivity(intent);
                            mActivity.unlockScreenOrientation();
                        }
                    })
                    .show();
                }
            } else if (result == ResultCode.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_CANCELLED.ordinal()) {
                // キャンセル用メッセージ
                mActivity.aleatErrorNotification.setMessage(mActivity.getString(R.string.err_RetrieveImage_ClientErrorJobCancelled));
                // For a job the device reported as cancelled, Close opens the preview whether or
                // not any page was saved.
                mActivity.aleatErrorNotification.setPositiveButton(R.string.dialog_Close, (dialogInterface, i) -> {
                    Intent intent = new Intent(mActivity, PreviewActivity.class);
                    mActivity.startActivity(intent);
                    mActivity.unlockScreenOrientation();
                })
                .show();
            } else {
                // OKでもエラーコードでもないものが呼ばれるのはないはずだが
                startDialog(mActivity.getString(R.string.err_MSG));
            }
        }
    }

    /**
     * Maps result ordinals to string resource ids. ERROR_CANCEL_NG shows the same cancel message
     * as a successful flatbed cancel, and the table is rebuilt on each call.
     */
    private HashMap<Integer, Integer> createErrorMessageHashMap() {
        HashMap<Integer, Integer> list = new HashMap<>();
        list.put(ResultCode.ERROR_SCAN_NG.ordinal(), R.string.err_Scan_NG);
        list.put(ResultCode.ERROR_MFP_IP.ordinal(), R.string.err_MFP_IP);
        list.put(ResultCode.ERROR_OUT_OF_MEMORY.ordinal(), R.string.err_OUT_OF_MEMORY);
        // create scan job エラー
        list.put(ResultCode.ERROR_CREATE_SCAN_JOB_NG.ordinal(), R.string.err_CreateScanJob_NG);
        list.put(ResultCode.ERROR_CREATE_SCAN_JOB_SERVER_ERROR_NOT_ACCEPTING_JOBS.ordinal(), R.string.err_CreateScanJob_ServerErrorNotAcceptingJobs);
        list.put(ResultCode.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_FORMAT_NOT_SUPPORTED.ordinal(), R.string.err_CreateScanJob_ClientErrorFormatNotSupported);
        list.put(ResultCode.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_SCAN_IDENTIFIER.ordinal(), R.string.err_CreateScanJob_ClientErrorInvalidScanIdentifier);
        list.put(ResultCode.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_INVALID_DESTINATION_TOKEN.ordinal(), R.string.err_CreateScanJob_ClientErrorInvalidDestinationToken);
        list.put(ResultCode.ERROR_CREATE_SCAN_JOB_CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS.ordinal(), R.string.err_CreateScanJob_ClientErrorConflictingRequiredParameters);
        list.put(ResultCode.ERROR_CREATE_SCAN_JOB_ADF_NO_PAPER.ordinal(), R.string.err_ADF_NO_Paper);
        // retrieve image エラー
        list.put(ResultCode.ERROR_RETRIEVE_IMAGE_NG.ordinal(), R.string.err_RetrieveImage_NG);
        list.put(ResultCode.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_JOB_ID_NOT_FOUND.ordinal(), R.string.err_RetrieveImage_ClientErrorJobIdNotFound);
        list.put(ResultCode.ERROR_RETRIEVE_IMAGE_CLIENT_ERROR_INVALID_JOB_TOKEN.ordinal(), R.string.err_RetrieveImage_ClientErrorInvalidJobToken);
        list.put(ResultCode.ERROR_CANCEL_NG.ordinal(), R.string.cancel_Scan);
        list.put(ResultCode.ERROR_HTTP_STATUS_202.ordinal(), R.string.err_wsd_accepted);
        list.put(ResultCode.ERROR_HTTP_STATUS_401.ordinal(), R.string.err_wsd_unsupported);
        list.put(ResultCode.ERROR_HTTP_STATUS_404.ordinal(), R.string.err_wsd_Not_Found);
        list.put(ResultCode.ERROR_HTTP_STATUS_500.ordinal(), R.string.err_wsd_Internal_Server_Error);

        return list;
    }

    /**
     * Reuses the activity's dialog builder, so the message and button set here replace any set
     * earlier; Close unlocks screen orientation.
     */
    private void startDialog(String msg) {
        mActivity.aleatErrorNotification.setMessage(msg);
        mActivity.aleatErrorNotification.setPositiveButton(R.string.dialog_Close, (dialogInterface, i) -> mActivity.unlockScreenOrientation()).show();
    }
}
