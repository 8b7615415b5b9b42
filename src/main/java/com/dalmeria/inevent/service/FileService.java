/*
 * Uploads and downloads files in response to EventBus events, showing progress in a system
 * notification for uploads and in a ProgressDialog for downloads. An upload sends a multipart
 * body. While its builder exists, onUploadProgressEvent advances that notification until the
 * finish or failure branch replaces it under the same ID. A download shows a cancelable dialog on
 * the main looper, streams through a per-call Retrofit with a progress listener, and writes under
 * external storage in an AsyncTask. The builder, dialog and current download call live in fields,
 * so each new operation replaces the previous one's state.
 */
package com.dalmeria.inevent.service;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.NotificationBuilderHelper;
import com.dalmeria.inevent.helper.ProgressRequestBody;
import com.dalmeria.inevent.helper.ProgressResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class FileService {

    /**
     * Notification channel passed to NotificationBuilderHelper, both for the manager in the
     * constructor and for every builder.
     */
    private static final String CHANNEL_ID = "FILE_UPLOAD_CHANNEL";
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Most recent download call, kept so the dialog's Cancel button can cancel it; a newer
     * download overwrites it.
     */
    private Call<ResponseBody> singleCall;
    /**
     * One ID for the progress, finished and failed states, so each notify replaces the same
     * notification instead of adding another.
     */
    public static final int UPLOAD_NOTIFICATION_ID = 2985922;
    /**
     * Builder of the latest upload. It stays null until an upload runs with a Context, and the
     * progress and finish methods do nothing while it is null.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager mNotifyManager;

    private EventBus bus;
    private Calls calls;

    public interface Calls {
        @Multipart
        @POST("?action=file.create")
        Call<JsonResponse> upload(@Query("companyID") Integer companyID, @Query("tokenID") String tokenID,
                                                  @Query("name") String name, @Part MultipartBody.Part file);

        @Streaming
        @GET
        Call<ResponseBody> download(@Url String fileUrl);
    }

    /**
     * The Context is kept, unlike in FeedbackService, because upload notifications need it for
     * strings and builders.
     */
    public FileService(EventBus bus, Context context) {
        this.bus = bus;
        Retrofit retrofit = NetworkHelper.getRetrofit(context);
        calls = retrofit.create(Calls.class);
        this.context = context;

        NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(CHANNEL_ID);
        mNotifyManager = notificationBuilderHelper.getNotificationManager(this.context, true);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUploadFileEvent(final UploadFileEvent event) {
        Log.d("FileService", "onUploadFileEvent begin");
        RequestBody requestFile;

        // Checks the service's own context, not event.context, which is never read here. Without a
        // context no builder is made and a plain RequestBody is sent, so the progress handler and
        // the finish notification stay inactive.
        if (this.context != null) {
            NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(CHANNEL_ID);

            builder = notificationBuilderHelper.builder(this.context)
                    .setContentTitle(this.context.getString(R.string.file_upload_title))
                    .setContentText(this.context.getString(R.string.file_upload_text))
                    .setSmallIcon(android.R.drawable.ic_popup_sync)
                    .setOnlyAlertOnce(true);

            // ProgressRequestBody declares the UploadProgressEvent type that onUploadProgressEvent
            // consumes.
            requestFile = ProgressRequestBody.create(MediaType.parse("multipart/form-data"), event.file);
        } else {
            requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), event.file);
        }

        // The part is named file and carries the file's own name as its filename; the same name is
        // also sent as the name query parameter.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", event.file.getName(), requestFile);

        calls.upload(Constants.COMPANY_ID, event.tokenID, event.file.getName(), body).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(@NonNull Call<JsonResponse> call, @NonNull Response<JsonResponse> response) {
                Log.d("FileService", "onResponse");
                Log.d("FileService", response.message());
                Log.d("FileService", response.raw().toString());

                // body() is null for non-2xx responses and self may be null, so both are checked
                // before logging.
                if (response.body() != null && response.body().self != null) {
                    Log.d("FileService", response.body().self.toString());
                }

                // Every HTTP status arrives here, not just success. A 500 also marks the
                // notification finished and posts FileUploadedEvent with a null response, so
                // subscribers must check it. extra is passed back unchanged so the caller can
                // match the result to its request.
                buildNotificationFinishUpload();
                bus.post(new FileUploadedEvent(response.body(), event.extra));
            }

            @Override
            public void onFailure(@NonNull Call<JsonResponse> call, @NonNull Throwable t) {
                Log.d("FileService", "onFailure");
                // Log.d throws NullPointerException on a null message, and Throwable.getMessage()
                // can be null, so it is logged as text.
                Log.d("FileService", String.valueOf(t.getMessage()));

                // The failure notification replaces the progress one under the same ID, and
                // setProgress(0, 0, false) removes the bar. Exceptions are swallowed, so
                // FileUploadErrorEvent is posted regardless.
                if (context != null) {
                    try {
                        NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(CHANNEL_ID);
                        builder = notificationBuilderHelper.builder(context)
                                .setContentTitle(context.getString(R.string.file_upload_failed_title))
                                .setContentText(context.getString(R.string.file_upload_failed_text))
                                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                .setProgress(0, 0, false);
                        if (mNotifyManager != null) {
                            mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, builder.build());
                        }
                    } catch (Exception e) {
                    }
                }

                bus.post(new FileUploadErrorEvent());
            }
        });
    }


    /**
     * Runs on the main thread. Only values below 100 are drawn, which leaves the last step to
     * buildNotificationFinishUpload. For example, progress 40 shows a bar at 40 of 100, while 100
     * changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProgressEvent(ProgressRequestBody.UploadProgressEvent e) {
        Log.d("UploadCallback", "onProgressUpdate " + e.progress);
        if (builder != null && mNotifyManager != null && e.progress < 100) {
            builder.setProgress(100, e.progress, false);
            mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Reuses the upload builder, so the title set in onUploadFileEvent stays and only the text,
     * icon and bar change. It does nothing when the upload ran without a Context.
     */
    private void buildNotificationFinishUpload() {
        if (builder != null && mNotifyManager != null && context != null) {
            this.builder.setContentText(this.context.getString(R.string.file_uploaded_title)).setProgress(0, 0, false);
            this.builder.setSmallIcon(R.drawable.m_ic_action_accept_light);
            mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, builder.build());
        }
    }


    /**
     * This handler runs on a background thread, so the dialog is created through a Handler on the
     * main looper. progressDialog may still be null when the first progress updates arrive, which
     * the listener checks.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDownloadFileEvent(final FileDownloadWithDialogEvent event) {
        // Without a context no dialog is shown, but the download still runs.
        if (event.context != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(event.context);
                    progressDialog.setMessage(event.context.getString(R.string.downloadProgress));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgress(0);
                    // Cancel dismisses the dialog, cancels the current call and posts
                    // FileDownloadCanceledEvent. The canceled call then skips both the file write
                    // and the error event.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, event.context.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (singleCall != null && !singleCall.isCanceled()) {
                                singleCall.cancel();
                            }
                            bus.post(new FileDownloadCanceledEvent());
                        }
                    });

                    progressDialog.show();
                }
            });
        }

        // A separate Retrofit is built for each download because the progress listener is attached
        // per instance; the listener sends percentage straight to the dialog.
        Retrofit retrofit = NetworkHelper.getRetrofitWithDownloadProgress(new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, int percentage, boolean done) {
                Log.d("DownloadCallback", "onProgressUpdate " + percentage);
                if (progressDialog != null) {
                    progressDialog.setProgress(percentage);
                }
            }
        });
        // inputUri is passed through @Url, so it may be absolute or relative to the configured
        // base URL. @Streaming keeps the body unbuffered so it can be read as a stream below.
        singleCall = retrofit.create(Calls.class).download(event.inputUri);
        singleCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final Response<ResponseBody> response) {
                // A response for a call that has been canceled is dropped; the dialog was already
                // dismissed by Cancel.
                if (!call.isCanceled()) {
                    AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... strings) {
                            // outputUri is a path under the external storage root; for example,
                            // Download/report.pdf becomes that file inside
                            // Environment.getExternalStorageDirectory().
                            File file = new File(Environment.getExternalStorageDirectory(), event.outputUri);

                            if (response.body() != null) {
                                // Copies in 4096-byte chunks until read returns -1, writing only
                                // the count read each time so a short last chunk is not padded.
                                byte[] buffer = new byte[4096];
                                InputStream in;
                                FileOutputStream out;

                                try {
                                    in = response.body().byteStream();
                                    out = new FileOutputStream(file);
                                    int read;
                                    while ((read = in.read(buffer)) != -1) {
                                        out.write(buffer, 0, read);
                                    }
                                    in.close();
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    bus.post(new FileDownloadErrorEvent());
                                    return null;
                                }

                                bus.post(new FileDownloadedEvent(file.getAbsolutePath()));
                            } else {
                                // Retrofit gives a null body for non-2xx statuses, so a 404, for
                                // example, ends here as a download error.
                                bus.post(new FileDownloadErrorEvent());
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    };
                    task.execute();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // A canceled call also fails here. The error event is then suppressed, since
                // Cancel already posted FileDownloadCanceledEvent.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (!call.isCanceled()) {
                    bus.post(new FileDownloadErrorEvent());
                }
            }
        });
    }

    /**
     * extra is an opaque value handed back in FileUploadedEvent. context is stored, but the
     * service uses its own.
     */
    public static class UploadFileEvent {
        public String tokenID;
        public File file;
        public Context context = null;
        public Object extra = null;

        public UploadFileEvent(String tokenID, File file, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.context = context;
        }

        public UploadFileEvent(String tokenID, File file, Object extra, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.extra = extra;
            this.context = context;
        }
    }

    /**
     * response is the upload's response.body() and may be null for non-2xx replies.
     */
    public static class FileUploadedEvent {
        public JsonResponse response;
        public Object extra = null;

        public FileUploadedEvent(JsonResponse response) {
            this.response = response;
        }

        public FileUploadedEvent(JsonResponse response, Object extra) {
            this.response = response;
            this.extra = extra;
        }
    }

    public static class FileUploadErrorEvent {

    }

    /**
     * inputUri is the source URL, outputUri the destination path relative to external storage, and
     * context the one the dialog is shown in.
     */
    public static class FileDownloadWithDialogEvent {
        public String inputUri = null;
        public String outputUri = null;
        public Context context = null;

        public FileDownloadWithDialogEvent(String inputUri, String outputUri, Context context) {
            this.inputUri = inputUri;
            this.outputUri = outputUri;
            this.context = context;
        }
    }

    /**
     * absPath is the absolute path of the written file.
     */
    public static class FileDownloadedEvent {
        public String absPath = null;

        public FileDownloadedEvent(String absPath) {
            this.absPath = absPath;
        }
    }

    /**
     * Posted for a null body, an I/O error while writing, or a network failure on a call that was
     * not canceled.
     */
    public static class FileDownloadErrorEvent {

    }

    public static class FileDownloadCanceledEvent {

    }
}
