/*
 * Shows a progress dialog while the people list is downloaded and then saved, and passes the
 * outcome to an OnPreCacheUpdateListener. doPreCacheData opens the dialog and posts the load
 * requests on the default EventBus. The service answers with progress events, then one finished or
 * failed event, all handled here on the main thread. The stream reader carried by the progress
 * events is kept so that the dialog's cancel button can close it. The constructor registers the
 * instance, so replies to doPreCacheData reach it.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreCacheHelper {

    private OnPreCacheUpdateListener onPreCacheUpdateListener;
    private ProgressDialog preCacheDialog = null;
    private Activity activity;
    private Event event;
    private Person user;

    /**
     * Reader of the current stream, taken from the latest progress event; it stays null until the
     * first one arrives, so a cancel before then has nothing to close.
     */
    private JsonReader preCacheStreamReader = null;

    public PreCacheHelper(Activity activity, OnPreCacheUpdateListener onPreCacheUpdateListener, Event event, Person user){
        this.onPreCacheUpdateListener = onPreCacheUpdateListener;
        this.activity = activity;
        this.event = event;
        this.user = user;

        // Registered here so the stream events reach this instance. The activity unregisters it
        // when it is destroyed.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Dismisses any open dialog before building a fresh one at zero progress, so repeated
     * pre-cache runs do not stack dialogs.
     */
    private void initPreCacheDialog(){
        if(preCacheDialog != null){
            preCacheDialog.dismiss();
        }
        preCacheDialog = new ProgressDialog(activity);
        preCacheDialog.setTitle(activity.getString(R.string.pre_cache_title));
        preCacheDialog.setMessage(activity.getString(R.string.pre_cache_message_connecting));
        preCacheDialog.setIndeterminate(false);
        preCacheDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        preCacheDialog.setProgress(0);
        preCacheDialog.setCanceledOnTouchOutside(false);
        preCacheDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The reader is closed on a new background thread rather than on the main thread
                // where the click arrives; onCancel is called at once, without waiting for that
                // close to finish.
                HandlerThread ht = new HandlerThread("preCacheFinish");
                ht.start();
                Handler hand = new Handler(ht.getLooper());
                hand.post(new Runnable() {
                    @Override
                    public void run() {
                        if(preCacheStreamReader != null){
                            try {
                                preCacheStreamReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                onPreCacheUpdateListener.onCancel();
            }
        });
        preCacheDialog.show();
        // Cancel starts disabled and is enabled by the first progress event. getButton returns the
        // button only after show, which is why this call comes after show.
        preCacheDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
    }

    public void doPreCacheData(){

        initPreCacheDialog();

        // Both requests go out before onStart is called; this class handles only the PersonService
        // replies, not the printed-labels one.
        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, null, 500000, 0, 0, activity));
        EventBus.getDefault().post(new EventService.LoadPrintedLabels(user, event));

        onPreCacheUpdateListener.onStart();
    }

    /**
     * Runs for each progress update. ev.total is cast to int for the dialog maximum. While
     * downloading, the count text is hidden and the percentage shows; while saving, the percentage
     * is hidden and the resource format shows the counts instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStreamPreCache(PersonService.StreamPreCache ev){
        this.preCacheStreamReader = ev.reader;
        if(preCacheDialog != null){
            preCacheDialog.setMax((int) ev.total);
            preCacheDialog.setProgress(ev.amount);
            if(ev.downloading) {
                preCacheDialog.setMessage(activity.getString(R.string.pre_cache_message_download));
                preCacheDialog.setProgressNumberFormat(null);
            }
            else{
                preCacheDialog.setMessage(activity.getString(R.string.pre_cache_message_saving));
                preCacheDialog.setProgressPercentFormat(null);
                preCacheDialog.setProgressNumberFormat(activity.getString(R.string.pre_cache_saving_format));
            }

            // Enabled only now, when there is a reader that the cancel button can close.
            if(preCacheDialog.getButton(ProgressDialog.BUTTON_NEGATIVE) != null)
                preCacheDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(true);
        }
    }

    /**
     * Ends a successful run: closes the dialog and hands ev.total to onSuccess.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreCacheFinished(PersonService.PreCacheFinished ev){
        if(preCacheDialog != null){
            preCacheDialog.dismiss();
        }
        onPreCacheUpdateListener.onSuccess(ev.total);
    }

    /**
     * Ends a failed run the same way, but with no count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreCacheFailed(PersonService.PreCacheFailed ev){
        if(preCacheDialog != null){
            preCacheDialog.dismiss();
        }
        onPreCacheUpdateListener.onFailure();
    }

    /**
     * onStart comes from doPreCacheData, onCancel from the dialog button, and onSuccess and
     * onFailure from the bus events on the main thread.
     */
    public interface OnPreCacheUpdateListener {
        void onStart();
        void onCancel();
        void onSuccess(int total);
        void onFailure();
    }
}
