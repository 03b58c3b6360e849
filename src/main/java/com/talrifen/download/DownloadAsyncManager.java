/*
 * Runs a resource update on a background thread and reports its progress to an
 * OnDownloadResultListener. The constructor counts the outdated resources and starts the task
 * itself. The background step registers a state listener on the update manager, then runs either
 * install or update. The listener turns download and decompression events into progress values
 * that AsyncTask delivers on the main thread. A failure is recorded in bError and reported as an
 * error once the task finishes.
 */
package com.talrifen.download;

import android.content.Context;
import android.os.AsyncTask;

import com.talrifen.TalrifenUpdateException;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.TalrifenUpdateResource;
import com.talrifen.TalrifenUpdateStateEvent;
import com.talrifen.TalrifenUpdateStateListener;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.Log;

/**
 * The manager passed to execute is not read from params; doInBackground uses the field set in the
 * constructor.
 */
public class DownloadAsyncManager extends AsyncTask<TalrifenUpdateManager, Object, Void> {

    private static final String LOG_TAG = "DownloadAsyncManager";

    private OnDownloadResultListener mListener = null;
    private TalrifenUpdateManager mUpdateManager = null;
    private Context mContext = null;
    /**
     * One-based index of the resource being handled, reported with each progress update; for
     * example with three resources the first is reported as 1 of 3.
     */
    private int count = 1;
    /**
     * Written on the background thread when install or update throws, and read on the main thread
     * to send onError instead of onResult.
     */
    private boolean bError;

    /**
     * Fixed at construction, so the total reported to the listener does not follow later changes
     * to the outdated list.
     */
    private final int resourceCount;

    public DownloadAsyncManager(Context context, TalrifenUpdateManager updateManager, OnDownloadResultListener listener) {
        this.mListener      = listener;
        this.mUpdateManager = updateManager;
        this.mContext       = context;
        this.bError         = false;
        resourceCount       = mUpdateManager.getOutdatedResources().size();

        Log.e(LOG_TAG, "resourceCount : " + resourceCount);
        // Construction starts the task, so an instance must be created where AsyncTask allows
        // execute, and each instance runs only once.
        this.execute(mUpdateManager);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Post Execute
        Log.e(LOG_TAG, "onPostExecute");
        super.onPostExecute(result);
        if(bError) onCancelled();
        else mListener.onResult(0);
    }

    @Override
    protected void onProgressUpdate(Object...values) {
        // Progress Update
        Log.e(LOG_TAG, "onProgressUpdate");
        super.onProgressUpdate(values);
        if(bError) {
            onCancelled();
        }
        else {
            // The order status, index, type must match the publishProgress calls in the state
            // listener below.
            int status      = (Integer)values[0];
            int index       = (Integer)values[1];
            String type     = (String)values[2];
            mListener.onDownloading(0, status, index, resourceCount, type);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mListener.onError(0, 0);
    }

    @Override
    protected void onPreExecute() {
        // Pre Execute
        Log.e(LOG_TAG, "onPreExecute");
        super.onPreExecute();
        mListener.onStart(0, resourceCount);
    }

    @Override
    protected Void doInBackground(TalrifenUpdateManager... params) {
        // Background Run Method
        Log.e(LOG_TAG, "doInBackground");

        mUpdateManager.addUpdateStateListener(new TalrifenUpdateStateListener(){

            @Override
            public void update(TalrifenUpdateStateEvent event) {
                TalrifenUpdateResource resource            = event.getResource();
                TalrifenUpdateStateEvent.StateType type    = event.getType();
                int status                                = event.getStatus();

                switch(type){
                case DOWNLOAD:
                    Log.d(LOG_TAG, "download (" + resource.getURL() + "), status = " + status);

                    publishProgress(status, count, "DOWNLOAD");
                    break;
                case DECOMPRESS:
                    Log.d(LOG_TAG, "decompress (" + resource.getURL() + "), status = " + status);
                    // Only a finished decompression advances the index, so a resource's download
                    // and decompression events share the same number.
                    if(status == 100)
                        publishProgress(status, count++, "DECOMPRESS");
                    break;
                case SYNCHRONIZE:
                    Log.d(LOG_TAG, "synchronize , status = " + status);
                    break;
                case PROCESS:
                    Log.d(LOG_TAG, "progress, status = " + status);
                    break;

                default:
                    break;
                }
            }
        });

        try {
            FirstExecution firstExecution = new FirstExecution(mContext);

            // The && binds tighter than ||, so install runs on a first execution, or when the
            // engine flag is set and the update type is Asset; otherwise update runs.
            if(firstExecution.isFirstExe() || firstExecution.getFirstExe_updateEngine() && mUpdateManager.getUpdatedType() == TalrifenUpdateManager.UpdatedType.Asset) {
                mUpdateManager.install();
            }
            else {
                mUpdateManager.update();
            }

        } catch (TalrifenUpdateException e) {
            e.printStackTrace();
            // The message is kept on the manager with a leading newline before the error flag is
            // raised.
            mUpdateManager.setErrorMsg("\n" + e.getMessage());
            bError = true;
        }

        return null;
    }
}
