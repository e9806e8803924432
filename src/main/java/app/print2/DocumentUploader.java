package app.print2;

import android.content.Intent;

import r2.d_2;

import w2.g_2;

import x2.e_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DocumentUploader extends BaseTask {

    public interface Environment2 {

        File getFile();

        File getCacheDir();

        d3.a_2 createDriveService(e_2 transport);

        String getAccountName();

    }

    public interface Callback {

        void onStart();

        void onResult(Status2 status, Intent intent);

        void onEnd();

    }

    private final Environment2 environment;

    private Callback callback;

    public enum Status2 {

        OK,
        AUTHENTICATION_ERROR,
        COMMUNICATION_ERROR,
        PERMISSION_ERROR
    }

    static class Result {

        private final Intent intent;

        private final Status2 status;

        public Result(Status2 status, Intent intent) {

            this.intent = intent;
            this.status = status;
        }

        public Result(Status2 status) {

            this(status, null);
        }

        public Intent getIntent() {

            return intent;
        }

        public Status2 getStatus() {

            return status;
        }

    }


    private void notifyResult(Result result) {

        callback.onResult(result.getStatus(), result.getIntent());
    }

    private void notifyEnd() {

        callback.onEnd();
    }

    private void notifyStart() {

        callback.onStart();
    }

    public DocumentUploader(Environment2 environment) {

        this.environment = environment;
    }

    @Override
    protected void doInBackground() {

        announceStart();

        final e_2 transport = new e_2();

        // the transport is shut down when the block ends
        try (AutoCloseable closeable = transport::e) {

            final d3.a_2 service = environment.createDriveService(transport);

            final d3.a_2.b_2 driveFiles = service.l();

            e3.a_2 file = new e3.a_2();

            file.u(environment.getFile().getName());

            // upload as a Google document, then export it as PDF
            file.s("application/vnd.google-apps.*");

            final String id = extractFileId(
                    driveFiles.a(file,
                            new g_2(environment.getAccountName(),
                                    environment.getFile()))
                            .K("").k());

            announceEnd();

            try (FileOutputStream out = openOutput(environment.getCacheDir())) {

                driveFiles.c(id, "application/pdf").o(out);
            }

            driveFiles.b(id).k();

            deliver(new Result(Status2.OK));

        }

        catch (d_2 e) {

            e.printStackTrace();

            deliver(new Result(Status2.AUTHENTICATION_ERROR, e.d()));
        }

        catch (IllegalArgumentException e) {

            e.printStackTrace();

            deliver(new Result(Status2.PERMISSION_ERROR));
        }

        catch (Exception e) {

            e.printStackTrace();

            deliver(new Result(Status2.COMMUNICATION_ERROR));
        }

    }

    public void start() {

        final Executor executor = Executors.newSingleThreadExecutor();

        executor.execute(this::doInBackground);
    }

    protected String extractFileId(e3.a_2 file) {

        return file.p();
    }

    protected FileOutputStream openOutput(File destination)
            throws FileNotFoundException {

        return new FileOutputStream(destination);
    }

    protected void deliver(Result result) {

        if (callback != null) {

            runOnMain(() -> notifyResult(result));
        }
    }

    protected void announceEnd() {

        if (callback != null) {

            runOnMain(this :: notifyEnd);
        }
    }

    protected void announceStart() {

        if (callback != null) {

            runOnMain(this :: notifyStart);
        }
    }

    public void setCallback(Callback callback) {

        this.callback = callback;
    }

}
